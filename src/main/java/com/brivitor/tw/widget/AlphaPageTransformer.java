/*
 * Dims ViewPager pages to half opacity once they lie more than one page width from the centre, and
 * keeps the current page and its immediate neighbours fully opaque.
 */
package com.brivitor.tw.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class AlphaPageTransformer implements ViewPager.PageTransformer
{
    @Override
    public void transformPage(View page, float position)
    {
        if (position < -1.0f) {
            page.setAlpha(0.5f);
        } else if (position <= 1.0f) {
            page.setAlpha(1.0f);
        } else {
            page.setAlpha(0.5f);
        }
    }
}

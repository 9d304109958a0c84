/*
 * Returns false from both touch hooks, so the pager never intercepts a gesture and never consumes
 * one that reaches it.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot swipe: touches go to the page's views, pages change only in code.
 */
public class NoTouchViewPager extends ViewPager {

    public NoTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here also passes a touch on an empty part of the page up to the parent.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}

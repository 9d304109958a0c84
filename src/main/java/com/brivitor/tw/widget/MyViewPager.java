/*
 * One flag gates both touch paths, so with swiping off the pager neither takes touches from its
 * pages nor scrolls on its own.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off (setSwipeEnabled(false)); pages then change only
 * through setCurrentItem.
 */
public class MyViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // && short-circuits: with swiping off, super is never called, so no drag starts and none
        // is left half-finished.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}

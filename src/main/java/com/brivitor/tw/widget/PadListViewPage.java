/*
 * Sees every touch before the pager does, feeds one lazily obtained VelocityTracker, and stores
 * the horizontal speed at finger-up. The pad list reads the value with getSpeed and can overwrite
 * it with setSpeed.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * The pad pager. It measures the horizontal speed of each swipe (px/s, negative towards the next
 * page) so the pad list can jump several pages on a fast fling.
 */
public class PadListViewPage extends ViewPager {
    private VelocityTracker velocityTracker;
    private int speed;

    public PadListViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts from an empty history, so speed reflects only the current
            // swipe.
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Stored before the pager settles, because onPageSelected runs inside this dispatch.
            velocityTracker.computeCurrentVelocity(1000);
            // Units of 1000 give pixels per second: a 300 px leftward drag over the last 0.1 s
            // gives about -3000.
            speed = (int) velocityTracker.getXVelocity();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tracker comes from a pool; recycling it and nulling the field lets a reattached view
        // obtain a fresh one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
}

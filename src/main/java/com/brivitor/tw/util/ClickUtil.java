/*
 * Tells whether a tap comes too soon after the last accepted one, using one shared timestamp
 * across all callers.
 */
package com.brivitor.tw.util;

import android.os.SystemClock;

/**
 * Guards against double taps.
 */
public class ClickUtil {
    private static final long MIN_INTERVAL = 500;
    /**
     * Starting at minus the interval makes the first gap at least 500 ms, so the first call is
     * always let through.
     */
    private static long lastClickTime = -MIN_INTERVAL;

    /** True when called again less than 500 ms after the last call that was let through. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.uptimeMillis();
        long gap = now - lastClickTime;
        if (gap >= 0 && gap < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

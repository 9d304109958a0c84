package com.brivitor.tw.util;

/**
 * Guards against double taps.
 */
public class ClickUtil {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    /** True when called again less than 500 ms after the last call that was let through. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

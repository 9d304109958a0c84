/*
 * Reports whether at least interval milliseconds have passed since the previous call, shared by
 * all callers through one static timestamp.
 */
package com.brivitor.tw.util;

/**
 * 一个节流工具，判断两次时间间隔是否大于给定时长
 */
public class ThrottleUtils {
    private static long lastTime;

    /**
     * Every call resets the timestamp, even a rejected one: with interval 500, calls 300 ms apart
     * keep returning false.
     */
    public static boolean isIntervalElapsed(int interval) {
        long now = System.currentTimeMillis();
        boolean isElapsed = now - lastTime >= interval;
        lastTime = now;
        return isElapsed;
    }
}

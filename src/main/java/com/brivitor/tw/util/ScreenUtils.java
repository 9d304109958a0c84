/*
 * Writes the default display's pixel width and height into an array the caller supplies.
 */
package com.brivitor.tw.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕工具类
 */

public class ScreenUtils {

    public static void getScreenSize(Activity activity , int[] dimension) {
        // Index 0 receives the width and index 1 the height; a null activity leaves the array
        // unchanged.
        if (dimension.length < 2) {
            throw new IllegalStateException("length of dimension array param less than 2");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dimension[0] = metrics.widthPixels;
            dimension[1] = metrics.heightPixels;
        }
    }
}

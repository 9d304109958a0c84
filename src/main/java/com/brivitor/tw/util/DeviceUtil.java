/*
 * Builds two summary strings for statistics. One comes from the package manager's data for this
 * app, the other from Build constants plus the screen size.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Describes the app and the device in one line each, for the usage statistics.
 */
public class DeviceUtil {

    /** "package versionName(versionCode)", or the package alone if it cannot be read. */
    public static String getAppInfo(Context context) {
        // Without a context there is no package to name, so the result is empty rather than null.
        if (context == null) {
            return "";
        }
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // For example "com.example 1.2(12)"; versionName may be null and then prints as
            // "null".
            return packageName + " " + info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** "maker model, Android release (API n), widthxheight". */
    public static String getDeviceInfo(Context context) {
        String info = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
        // The screen size is appended only when a context is given, so a null context yields the
        // text up to the API level.
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info += ", " + metrics.widthPixels + "x" + metrics.heightPixels;
        }
        return info;
    }
}

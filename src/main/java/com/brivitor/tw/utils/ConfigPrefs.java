/*
 * Static getters and setters over one private SharedPreferences file; every call resolves that
 * file through prefs(), so all keys share one store. Writes use apply(), which changes the
 * in-memory values at once and saves to disk in the background.
 */
package com.brivitor.tw.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Host and per-user player settings ("hostUrl", "orderId", "&lt;userId&gt;radioGroupChecked",
 * "&lt;userId&gt;firstResume"), kept in their own preferences file.
 */
public class ConfigPrefs {

    private static final String FILE_NAME = "brivitor_config";

    private static SharedPreferences prefs(Context context) {
        // Prefers the application context and uses the given one only when getApplicationContext()
        // returns null; either way the same named file is opened.
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}

/*
 * Wraps one SharedPreferences file behind two typed methods. putPref picks the typed setter from
 * the value's runtime class, and getPref picks the typed getter from the default's class. A key
 * must therefore be read with a default of the type it was written as. Both fall back to
 * BriviTor.appInstance when no context is given.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitor.tw.BriviTor;

/**
 * The app's settings store: every key lives in one preferences file. A value is read back with
 * the type of the default given (String, Integer, Boolean, Long or Float).
 */
public class SharedPrefUtil {

    private static final String FILE_NAME = "brivitor_prefs";

    /**
     * The application context is preferred; a null context uses appInstance, and if that is null
     * too, the call throws.
     */
    private static SharedPreferences prefs(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        if (app == null) {
            app = context != null ? context : BriviTor.appInstance;
        }
        return app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putPref(String key, Object value) {
        // Writes through appInstance, so it only works after the application has set it.
        putPref(BriviTor.appInstance, key, value);
    }

    public static void putPref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The order matters only for readability; the types are disjoint, so each value matches
        // one branch.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            // Null removes the key, so a later getPref returns the default.
            editor.remove(key);
        } else {
            // Any other object is stored as its toString; for example Double 1.5 is stored as the
            // String "1.5" and must be read with a String default.
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background; reads in this process already see the new value.
        editor.apply();
    }

    public static Object getPref(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Integer) {
            // Reading a key that was stored with another type throws ClassCastException from
            // SharedPreferences.
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null default returns the stored string or null.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }
}

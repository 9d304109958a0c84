/*
 * Loads a native library. It first tries the system's library path, and optionally falls back to
 * pulling the .so out of the installed APK into a private directory and loading it by absolute
 * path. Failures are logged and reported as false; no exception escapes.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.util.Log;

import com.brivitor.tw.BriviTor;

import java.io.File;

/** Loads the native engine libraries ("libredfinger", "libredfinger2.0", "libnetwork_test"). */
public class SoLoader {

    private static final String TAG = "SoLoader";

    /**
     * Loads the library by its file name without ".so"; when the system can't find it and
     * fromApk is set, it is taken out of the installed APK into the app's files and loaded there.
     */
    public static boolean loadSo(String libName, boolean fromApk) {
        // The system path is tried first, so extraction happens only when normal loading fails.
        if (loadLocalSo(libName)) {
            return true;
        }
        if (!fromApk) {
            return false;
        }
        Context context = BriviTor.appInstance;
        // The APK's location comes from the application instance; without it there is nothing to
        // extract from.
        if (context == null) {
            return false;
        }
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            // getDir creates the private directory if it is missing; the extracted file is
            // expected under it as libName plus ".so".
            File dir = context.getDir("libs", Context.MODE_PRIVATE);
            // ZipUtils decides what to extract; a false result falls through to return false
            // without loading.
            if (apk.isFile() && ZipUtils.extractLibrary(apk, dir.getAbsolutePath(), libName)) {
                // For example libName "libredfinger" loads ".../libredfinger.so" by full path,
                // which System.load requires.
                System.load(new File(dir, libName + ".so").getAbsolutePath());
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "load " + libName + " from apk failed: " + e);
        }
        return false;
    }

    /** System.loadLibrary of the name without its "lib" prefix; false when it can't be loaded. */
    public static boolean loadLocalSo(String libName) {
        // loadLibrary adds the "lib" prefix itself, so "libnetwork_test" becomes "network_test".
        String name = libName.startsWith("lib") ? libName.substring(3) : libName;
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary " + name + " failed: " + e);
            return false;
        }
    }
}

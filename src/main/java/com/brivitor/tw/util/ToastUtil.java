/*
 * Shows toasts through the application context and hops to the main thread through a shared
 * Handler when the caller is on another thread.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brivitor.tw.BriviTor;

/** Shows a short toast; callable from any thread (the toast is posted to the main thread). */
public class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so posted toasts always run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, final String message) {
        // The application context is used, so a toast does not keep an activity alive.
        Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) {
            ctx = context != null ? context : BriviTor.appInstance;
        }
        // A null message shows nothing; an empty one still shows an empty toast.
        if (ctx == null || message == null) {
            return;
        }
        final Context appContext = ctx;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

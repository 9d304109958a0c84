/*
 * Process-wide registry of open activities: screens add and remove themselves, and clear or
 * exitApp close all of them.
 */
package com.brivitor.tw.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps the open screens so that leaving the app closes all of them. */
public class AppCleaner {

    private static AppCleaner instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized AppCleaner getInstance() {
        if (instance == null) {
            instance = new AppCleaner();
        }
        return instance;
    }

    public synchronized void register(Activity activity) {
        // The contains check keeps each activity listed only once, even if it registers twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open screen. */
    public synchronized void clear(Context context) {
        // Loops over a copy, so a change to the list during the loop can't break the iteration.
        // Screens that are already finishing are skipped.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /** Finishes every open screen and ends the app's process. */
    public void exitApp(Context context) {
        clear(context);
        // clear runs first, so every listed screen has finish called on it before the process is
        // killed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

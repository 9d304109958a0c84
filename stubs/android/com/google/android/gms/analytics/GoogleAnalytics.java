// Stand-in for Google Analytics (play-services-analytics), which is a remote service not had
// here: only the members the app calls. It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker set up from an XML resource; the stand-in reads nothing from it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

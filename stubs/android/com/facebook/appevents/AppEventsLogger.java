// Facebook SDK stand-in (the Facebook services can't be had here): app events are not sent
// anywhere. Only the member the login screen calls.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    /**
     * Empty in this stub, unlike the Facebook SDK, which logs an app activation event here.
     */
    public static void activateApp(Context context) {
    }
}

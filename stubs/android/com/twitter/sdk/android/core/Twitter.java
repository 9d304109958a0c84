// Stand-in for Twitter Kit (twitter-core), not served here: only the member the app calls. The
// app uses nothing of Twitter beyond starting it.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        // Unlike Twitter Kit, sets nothing up but this flag.
        initialized = true;
    }
}

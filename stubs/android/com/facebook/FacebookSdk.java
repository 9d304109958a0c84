// Facebook SDK stand-in (the Facebook services can't be had here), with only the member the login
// screen calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty in this stub, unlike the Facebook SDK, which initializes itself on this call.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}

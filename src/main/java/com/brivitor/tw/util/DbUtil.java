/*
 * Saves a user id and an already encoded password into the shared preferences.
 */
package com.brivitor.tw.util;

import android.content.Context;

/** Keeps a changed password where the login screen reads it (preference "password"). */
public class DbUtil {

    /** Stores the (encoded) password as given, for the account with that userId. */
    public static void updatePassword(String userId, String password, Context context) {
        // The userId must be decimal digits; otherwise parseInt throws and the password is not
        // stored.
        SharedPrefUtil.putPref(context, "userId", Integer.parseInt(userId));
        SharedPrefUtil.putPref(context, "password", password);
    }
}

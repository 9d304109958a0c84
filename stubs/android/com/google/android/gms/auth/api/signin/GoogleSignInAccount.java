// Google Sign-In stand-in (Play services can't be had here): the signed-in Google account, with
// only the members the login screen calls.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Play services gives the photo address when the profile was requested and one exists; this stub
 * never does.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    /** The device account behind it; null when the email was not asked for or is unknown. */
    public Account getAccount() {
        return TextUtils.isEmpty(email) ? null : new Account(email, "com.google");
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** No profile picture is known here. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** No ID token: the options never ask for one. */
    public String getIdToken() {
        return null;
    }
}

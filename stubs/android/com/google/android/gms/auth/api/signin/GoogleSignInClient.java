// Google Sign-In stand-in (Play services can't be had here): starts the sign-in, with only the
// members the login screen calls. The sign-in intent is what the device's sign-in screen would
// hand back: it carries the device's Google account if a run handed one over
// (GoogleSignIn.setDeviceAccount), else nothing, which reads as "cancelled".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage("com.google.android.gms");
        String[] account = GoogleSignIn.deviceAccount;
        if (account != null) {
            intent.putExtra(GoogleSignIn.EXTRA_ID, account[0]);
            intent.putExtra(GoogleSignIn.EXTRA_NAME, account[1]);
            if (options.email) {
                intent.putExtra(GoogleSignIn.EXTRA_EMAIL, account[2]);
            }
        }
        return intent;
    }

    /** Nothing is kept signed in by the stand-in: signing out always succeeds. */
    public Task<Void> signOut() {
        // Play services returns a task that finishes later, once the account is signed out; this
        // one is already finished when returned.
        return GoogleSignIn.done(null, null);
    }
}

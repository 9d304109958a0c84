// Google Sign-In stand-in (Play services can't be had here), with only the members the login
// screen calls. By default it answers like a device with no Google account: every sign-in ends
// cancelled (status 12501). A run may hand it an account (setDeviceAccount); the sign-in intent
// then carries it, and the result read from that intent is that account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String EXTRA_ID = "standin.googleSignIn.id";
    static final String EXTRA_NAME = "standin.googleSignIn.displayName";
    static final String EXTRA_EMAIL = "standin.googleSignIn.email";
    /** Status of a sign-in the user cancelled (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    static final int SIGN_IN_CANCELLED = 12501;

    /** The device's Google account {id, name, email}, or null for none. */
    static volatile String[] deviceAccount;

    private GoogleSignIn() {
    }

    /** Stand-in only: the Google account on this device; a null id means none. */
    public static void setDeviceAccount(String id, String displayName, String email) {
        deviceAccount = id == null ? null : new String[]{id, displayName, email};
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The account the sign-in screen answered, or a cancelled sign-in when it answered none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return done(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return done(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL)), null);
    }

    static <T> Task<T> done(final T result, final ApiException failure) {
        return new Task<T>() {
            @Override
            public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
                if (failure == null) {
                    return result;
                }
                if (exceptionType.isInstance(failure)) {
                    throw exceptionType.cast(failure);
                }
                // The Play services Task throws RuntimeExecutionException when the failure is not
                // of the asked type; this one throws IllegalStateException instead.
                throw new IllegalStateException(failure);
            }
        };
    }
}

// Google Sign-In stand-in (Play services can't be had here): the options of a sign-in, with only
// the members the login screen calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Play services' default also requests the basic profile; only the email flag is modelled
     * here.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean email;

    private GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static final class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            this.email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}

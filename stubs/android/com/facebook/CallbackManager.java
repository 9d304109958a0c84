// Facebook SDK stand-in (the Facebook services can't be had here): hands the result of the
// Facebook login screen to the callback registered for it. Only the members the login screen
// calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when the result belonged to a Facebook call and was handed on. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Unlike the Facebook SDK's CallbackManager, which passes each result on to whatever
            // callback is registered for its request code, this one handles only the login request
            // code.
            return new com.facebook.login.LoginManager.Callbacks();
        }
    }
}

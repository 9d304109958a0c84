// Facebook SDK stand-in (the Facebook services can't be had here), with only the members the
// login screen calls. The login starts the Facebook login screen for result; what that screen
// answers is the intent itself. By default it answers like a device with no Facebook account
// (the login is cancelled). A run may hand it an account (setDeviceAccount); the intent then
// carries it, and the login succeeds with an access token for that account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** The request code of the Facebook login screen (CallbackManagerImpl's Login offset). */
    static final int LOGIN_REQUEST_CODE = 64206;
    static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    static final String EXTRA_ID = "standin.facebook.id";
    static final String EXTRA_NAME = "standin.facebook.name";
    static final String EXTRA_EMAIL = "standin.facebook.email";
    static final String EXTRA_PERMISSIONS = "standin.facebook.permissions";

    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String[] deviceAccount;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the Facebook account on this device; a null id means none. */
    public static void setDeviceAccount(String id, String name, String email) {
        deviceAccount = id == null ? null : new String[]{id, name, email};
    }

    /** The stand-in keeps no one logged in: nothing to undo. */
    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        String[] account = deviceAccount;
        if (account != null) {
            intent.putExtra(EXTRA_ID, account[0]);
            intent.putExtra(EXTRA_NAME, account[1]);
            intent.putExtra(EXTRA_EMAIL, account[2]);
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).login = callback;
    }

    /** The CallbackManager: hands the login screen's answer to the registered callback. */
    public static class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> login;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || login == null) {
                return false;
            }
            // Unlike the Facebook SDK, which reports a failed login through onError, this stub
            // never calls onError: any answer that is not RESULT_OK or that carries no account
            // ends in onCancel.
            if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ID) == null) {
                login.onCancel();
                return true;
            }
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ID),
                    data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
            login.onSuccess(new LoginResult(token));
            return true;
        }
    }
}

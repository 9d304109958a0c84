// Facebook SDK stand-in (the Facebook services can't be had here): the Graph "me" call, answered
// from the account the access token was given for, on the main thread. Only the members the login
// screen calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers with the asked fields of the token's account that it has (id, name, email). */
    public void executeAsync() {
        // Unlike the Facebook SDK, which sends the request to the Graph API off the main thread
        // and returns a GraphRequestAsyncTask, this returns nothing and builds the answer from the
        // token's account without any network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = accessToken.account();
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        String name = field.trim();
                        if (account.has(name) && !account.isNull(name)) {
                            me.put(name, account.get(name));
                        }
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                callback.onCompleted(me, new GraphResponse(HttpURLConnection.HTTP_OK));
            }
        });
    }
}

// Facebook SDK stand-in (the Facebook services can't be had here): the access token of a login,
// with only the member the login screen calls. The stand-in's token carries the account it was
// given for (what the Graph "me" call, and the stand-in backend, read back from it).
package com.facebook;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public class AccessToken {

    static final String PREFIX = "standin.";

    private final String token;

    public AccessToken(String id, String name, String email) {
        JSONObject account = new JSONObject();
        try {
            account.put("id", id);
            account.put("name", name);
            account.put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.token = PREFIX + Base64.encodeToString(account.toString().getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getToken() {
        return token;
    }

    /** The account the token was given for. */
    JSONObject account() {
        try {
            return new JSONObject(new String(Base64.decode(token.substring(PREFIX.length()), Base64.URL_SAFE),
                    Charset.forName("UTF-8")));
        } catch (JSONException e) {
            throw new FacebookException("bad token");
        }
    }
}

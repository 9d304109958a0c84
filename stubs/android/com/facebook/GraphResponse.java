// Facebook SDK stand-in (the Facebook services can't be had here): the answer of a Graph call,
// with only the member the login screen calls.
package com.facebook;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GraphResponse {

    private final HttpURLConnection connection;

    GraphResponse(final int status) {
        try {
            // Unlike the SDK's connection, this one is never opened: getResponseCode returns the
            // status set here because responseCode is no longer -1.
            connection = new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
                {
                    responseCode = status;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The finished connection (no network is used: only its response code is known). */
    public HttpURLConnection getConnection() {
        return connection;
    }
}

// Facebook SDK stand-in (the Facebook services can't be had here): an error of a Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

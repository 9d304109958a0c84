// Google Sign-In stand-in (Play services can't be had here): a failed call with its status code
// (12501 = the user cancelled sign-in), with only the members the login screen calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * Play services' constructor takes a Status instead.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

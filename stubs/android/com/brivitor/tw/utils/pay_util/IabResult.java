// Part of the in-app billing stand-in (Google Play billing can't be had here): the outcome of a
// billing operation. Response 0 is success; -1005 is a purchase the user cancelled.
package com.brivitor.tw.utils.pay_util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /** Starts with ": " so that callers can append it to their own text. */
    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + response + message;
    }
}

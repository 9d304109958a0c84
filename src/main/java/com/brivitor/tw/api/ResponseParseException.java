/*
 * Unchecked exception ResponseParser throws when an expected response key is absent.
 */
package com.brivitor.tw.api;

public class ResponseParseException extends RuntimeException {
    public ResponseParseException() {
    }

    public ResponseParseException(String msg) {
        super(msg);
    }
}

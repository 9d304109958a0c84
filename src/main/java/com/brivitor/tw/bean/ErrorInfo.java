/*
 * Immutable record of one play failure, set once in the constructor. It exists to be turned into a
 * single readable log line by getErrorDetails.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

/**
 * A play failure as the engine reports it: its code, the engine's text for the code, and the
 * network type at the time (NewPlayer.getErrMessage).
 */
public class ErrorInfo implements Serializable {
    private int errorCode;
    private String errMessage;
    private boolean fromEngine;
    private int networkType;
    private int arg1;
    private int arg2;

    public ErrorInfo(int errorCode, String errMessage, boolean fromEngine, int networkType, int arg1, int arg2) {
        this.errorCode = errorCode;
        this.errMessage = errMessage;
        this.fromEngine = fromEngine;
        this.networkType = networkType;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public String getErrorDetails() {
        // The code is printed in decimal and hex: errorCode 255 gives "errorCode=255 (0xff)", and
        // a negative code prints its 32-bit two's complement, so -1 gives 0xffffffff.
        return "errorCode=" + errorCode + " (0x" + Integer.toHexString(errorCode) + ")"
                + ", message=" + errMessage
                + ", fromEngine=" + fromEngine
                + ", networkType=" + networkType
                + ", arg1=" + arg1 + ", arg2=" + arg2;
    }
}

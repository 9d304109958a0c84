/*
 * Holds the two reply fields that Gson fills by name; only resultInfo is read, through its getter.
 */
package com.brivitor.tw.bean;

/**
 * Reply of checkActivationCode, read with Gson: resultInfo is the server's message for the redeemed
 * code.
 */
public class ExchangeBean {
    private String resultCode;
    private String resultInfo;

    public String getResultInfo() {
        return resultInfo;
    }
}

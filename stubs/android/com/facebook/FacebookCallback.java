// Facebook SDK stand-in (the Facebook services can't be had here): how a Facebook call ends.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

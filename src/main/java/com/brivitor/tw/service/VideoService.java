/*
 * Holds one callback and calls its onStop when released. release then drops both the callback and
 * the context, so a second release calls nothing.
 */
package com.brivitor.tw.service;

import android.content.Context;

/**
 * Holds the play screen's video-service callback for one session. The engine does the streaming
 * itself; PlayFragment creates this on connect and releases it on disconnect.
 */
public class VideoService {

    public interface VideoServiceCallback {
        void onStart();

        void onStop();

        void onError();
    }

    private Context context;
    private VideoServiceCallback callback;

    public VideoService(Context context) {
        this.context = context;
    }

    public void setCallback(VideoServiceCallback callback) {
        this.callback = callback;
    }

    public void release() {
        if (callback != null) {
            callback.onStop();
        }
        callback = null;
        context = null;
    }
}

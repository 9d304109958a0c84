/*
 * Serializable holder for four values: port, context, domain and protocol. Each is read and
 * written through a plain getter and setter. Nothing here checks or combines them, so a new bean
 * holds port 0 and null strings.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

public class VideoInfoBean implements Serializable {
    /**
     * The fields are package-private, so classes in this package can also read them directly
     * without the accessors.
     */
    int videoPort;
    String videoContext;
    String videoDomain;
    String videoProtocol;

    public String getVideoContext() {
        return videoContext;
    }

    public void setVideoContext(String videoContext) {
        this.videoContext = videoContext;
    }

    public String getVideoDomain() {
        return videoDomain;
    }

    public void setVideoDomain(String videoDomain) {
        this.videoDomain = videoDomain;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public String getVideoProtocol() {
        return videoProtocol;
    }

    public void setVideoProtocol(String videoProtocol) {
        this.videoProtocol = videoProtocol;
    }
}

/*
 * Pairs a video code with a list of VideoInfoBean entries. The constructor starts with an empty
 * list, so getVideolist is non-null until setVideolist replaces it, possibly with null.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoBean implements Serializable {

    String videoCode;
    /**
     * The null initializer is always replaced by the constructor's empty ArrayList.
     */
    List<VideoInfoBean> videolist = null;

    public VideoBean() {
        videolist = new ArrayList<VideoInfoBean>();
    }

    public String getVideoCode() {
        return videoCode;
    }

    public void setVideoCode(String videoCode) {
        this.videoCode = videoCode;
    }

    public List<VideoInfoBean> getVideolist() {
        return videolist;
    }

    public void setVideolist(List<VideoInfoBean> videolist) {
        this.videolist = videolist;
    }
}

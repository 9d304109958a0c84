/*
 * Serializable container for the three lists of the pad reply, so the whole reply can travel in an
 * Intent extra, as NetworkSpeedActivity receives it. Each list is null until its setter is called,
 * and each getter returns the stored list itself.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;
import java.util.List;

/** The pad list reply as parsed: the account's pads with their controllers and video sources. */
public class PadControlBean implements Serializable {

    private List<ControlBean> controls;
    private List<Pad> pads;
    private List<VideoBean> videos;

    public List<ControlBean> getControls() {
        return controls;
    }

    public void setControls(List<ControlBean> controls) {
        this.controls = controls;
    }

    public List<Pad> getPads() {
        return pads;
    }

    public void setPads(List<Pad> pads) {
        this.pads = pads;
    }

    public List<VideoBean> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoBean> videos) {
        this.videos = videos;
    }
}

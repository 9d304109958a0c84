/*
 * Holds one splash item: an image address, an int play time and a landing-page link. The no-arg
 * constructor leaves the strings null and playTime 0, and the three-argument constructor sets all
 * three.
 */
package com.brivitor.tw.bean;

public class SplashBean {
    private String urlAddress;//图片地址
    /**
     * A primitive int, so it reads 0 when no value was set.
     */
    private int playTime;//播放时间
    private String webLink;//落地页链接

    public SplashBean() {
    }

    public SplashBean(String urlAddress, int playTime, String webLink) {
        this.urlAddress = urlAddress;
        this.playTime = playTime;
        this.webLink = webLink;
    }

    public String getUrlAddress() {
        return urlAddress;
    }

    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }
}

/*
 * Serializable holder for one rotating advertisement: a play time plus three picture URLs. The
 * constructor fills all four values, and plain getters and setters read or replace them.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

public class AdvertisementImage implements Serializable {
	private Integer playTime;
	private String onePictureUrl;
	private String sevenPictureUrl;
	private String fourPictureUrl;

	/**
	 * The constructor does not fall back to this value for playTime, so a caller that wants the
	 * default rotation time must pass it in.
	 */
	public static final int PLAY_TIME = 4000;//轮转图轮转时间
	
	/**
	 * The parameters come in the order four, seven, one, unlike the field order, so swapped
	 * arguments silently store URLs in the wrong slots.
	 */
	public AdvertisementImage(Integer playTime, String fourPictureUrl, String sevenPictureUrl, String onePictureUrl) {
		super();
		this.playTime = playTime;
		this.fourPictureUrl = fourPictureUrl;
		this.sevenPictureUrl = sevenPictureUrl;
		this.onePictureUrl = onePictureUrl;
	}

	public Integer getPlayTime() {
		return playTime;
	}

	public void setPlayTime(Integer playTime) {
		this.playTime = playTime;
	}

	public String getOnePictureUrl() {
		return onePictureUrl;
	}
	
	public void setOnePictureUrl(String onePictureUrl) {
		this.onePictureUrl = onePictureUrl;
	}
	
	public String getSevenPictureUrl() {
		return sevenPictureUrl;
	}
	
	public void setSevenPictureUrl(String sevenPictureUrl) {
		this.sevenPictureUrl = sevenPictureUrl;
	}
	
	public String getFourPictureUrl() {
		return fourPictureUrl;
	}
	
	public void setFourPictureUrl(String fourPictureUrl) {
		this.fourPictureUrl = fourPictureUrl;
	}
	
}

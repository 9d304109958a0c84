/*
 * Plain holder for the login and profile strings used for video playback; the constructor copies
 * all five as given, and every field stays public and mutable.
 */
package com.brivitor.tw.bean;

/**
 * 播放视频用户类
 */
public class LiveUser {
    //用于播放的用户ID
    public String userId;
    //用于播放的用户名
    public String username;
    //用于播放的密码
    public String password;
    //用于播放的用户头像
    public String iconUrl;
    //用于播放的用户昵称
    public String nickName;

    public LiveUser(String userId, String username, String password, String iconUrl, String nickName){
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.iconUrl = iconUrl;
        this.nickName = nickName;
    }

}

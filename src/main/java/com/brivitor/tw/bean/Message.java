/*
 * Holds one notice record as a Serializable value: title, body, pop flag, read status, creation
 * time and two integer ids, all with plain accessors. Its natural order compares only
 * mUserNoticeId and puts larger ids first, so sorting a list of these gives newest-id-first order.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

public class Message implements Serializable, Comparable<Message> {
    private String mNoticeTitle; // 公告标题
    private String mNoticeContent;  // 公告内容
    private String mPopStatus; // 是否需要弹出
    /**
     * This is the only field that compareTo reads; the other fields play no part in ordering.
     */
    private int mUserNoticeId;  //拆分消息
    private int noticeId;//未拆分消息
    private String mUserNoticeStatus;   //读取状态
    private String mCreateTime; //消息时间

    public Message(String noticeTitle, String noticeContent, String popStatus,
                   int userNoticeId, int noticeId, String userNoticeStatus, String createTime) {
        mNoticeTitle = noticeTitle;
        mNoticeContent = noticeContent;
        mPopStatus = popStatus;
        mUserNoticeId = userNoticeId;
        this.noticeId = noticeId;
        this.mUserNoticeStatus = userNoticeStatus;
        mCreateTime = createTime;
    }

    /**
     * Leaves every String field null and both ids 0 until the setters fill them in.
     */
    public Message() {
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    public int getUserNoticeId() {
        return mUserNoticeId;
    }

    public void setUserNoticeId(int userNoticeId) {
        this.mUserNoticeId = userNoticeId;
    }

    public String getPopStatus() {
        return mPopStatus;
    }

    public void setPopStatus(String popStatus) {
        this.mPopStatus = popStatus;
    }

    public String getUserNoticeStatus() {
        return mUserNoticeStatus;
    }

    public void setUserNoticeStatus(String userNoticeStatus) {
        this.mUserNoticeStatus = userNoticeStatus;
    }

    public String getNoticeTitle() {
        return mNoticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.mNoticeTitle = noticeTitle;
    }

    public String getNoticeContent() {
        return mNoticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.mNoticeContent = noticeContent;
    }


    /**
     * Returns another's id minus this id, so the larger id sorts first. For example, this=5 and
     * another=9 give 9-5=4, which is positive, so 5 sorts after 9. Equal ids return 0 even when
     * the other fields differ.
     */
    @Override
    public int compareTo(Message another) {
        return another.getUserNoticeId() - getUserNoticeId();
    }
}

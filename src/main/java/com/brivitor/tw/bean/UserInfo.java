/*
 * Holds a user's profile and balances: avatar, nickname, email, an R-coin amount, two exchange
 * rates keyed by pad category, a score amount, a grade, and the next-level and current scores.
 * Every numeric field is an Integer, so any of them may be null. getExchangeRate maps a Pad
 * category code to one of the two rates.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String imageUrl;
    private String nickName;
    private String userEmail;
    private Integer rbcAmount;
    /**
     * getExchangeRate returns this for Pad.PAD_CATEGORY_NORMAL.
     */
    private Integer freeRate;//1个r币包时常
    /**
     * getExchangeRate returns this for Pad.PAD_CATEGORY_VIP.
     */
    private Integer vipRate;//1个r币包时常
    private Integer scoreAmount;
    private Integer scoreGrade;
    private Integer nextScoreAmount;  //下一等级
    private Integer currentScoreAmount;  //当前积分

    public UserInfo(String imageUrl, String nickName, String userEmail,
                    Integer rbcAmount, Integer freeRate, Integer vipRate,
                    Integer scoreAmount, Integer scoreGrade,
                    Integer nextScoreAmount, Integer currentScoreAmount) {
        this.imageUrl = imageUrl;
        this.nickName = nickName;
        this.userEmail = userEmail;
        this.rbcAmount = rbcAmount;
        this.freeRate = freeRate;
        this.vipRate = vipRate;
        this.scoreAmount = scoreAmount;
        this.scoreGrade = scoreGrade;
        this.nextScoreAmount = nextScoreAmount;
        this.currentScoreAmount = currentScoreAmount;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public Integer getCurrentScoreAmount() {
        return currentScoreAmount;
    }

    public void setCurrentScoreAmount(Integer currentScoreAmount) {
        this.currentScoreAmount = currentScoreAmount;
    }

    public Integer getNextScoreAmount() {
        return nextScoreAmount;
    }

    public void setNextScoreAmount(Integer nextScoreAmount) {
        this.nextScoreAmount = nextScoreAmount;
    }

    /**
     * Switches on the category string: "0" returns freeRate and "1" returns vipRate. For example,
     * getExchangeRate(Pad.PAD_CATEGORY_VIP) returns vipRate. The result is null if that rate field
     * is null, and a null category makes the String switch throw NullPointerException.
     */
    public Integer getExchangeRate(String padCategory) {
        Integer rate;
        switch (padCategory) {
            // String case labels must be compile-time constants; Pad's static final String
            // literals qualify.
            case Pad.PAD_CATEGORY_NORMAL:
                rate = freeRate;
                break;
            case Pad.PAD_CATEGORY_VIP:
                rate = vipRate;
                break;
            // Any other code, including PAD_CATEGORY_EXPERIENCE "2" and PAD_CATEGORY_SUPER_VIP
            // "3", ends here, so callers must filter categories before calling.
            default:
                throw new IllegalStateException("pad category in illegal state");
        }
        return rate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Integer getRbcAmount() {
        return rbcAmount;
    }

    public void setRbcAmount(Integer rbcAmount) {
        this.rbcAmount = rbcAmount;
    }

    public Integer getVipRate() {
        return vipRate;
    }

    public void setVipRate(Integer vipRate) {
        this.vipRate = vipRate;
    }

    public Integer getFreeRate() {
        return freeRate;
    }

    public void setFreeRate(Integer freeRate) {
        this.freeRate = freeRate;
    }

    public Integer getScoreAmount() {
        return scoreAmount;
    }

    public void setScoreAmount(Integer scoreAmount) {
        this.scoreAmount = scoreAmount;
    }

    public Integer getScoreGrade() {
        return scoreGrade;
    }

    public void setScoreGrade(Integer scoreGrade) {
        this.scoreGrade = scoreGrade;
    }
}

/*
 * Pairs a cloud phone's id and name with its remaining time, kept both as display text and as a
 * millisecond count, plus an isChoice selection flag. The fields are declared after the accessors
 * that use them, which Java allows. The no-arg constructor leaves the strings null, the count 0
 * and the flag false.
 */
package com.brivitor.tw.bean;

public class RenewalData {
    public RenewalData(  ) {
    }

    /**
     * residueTime and leftTimeInMilliSecond are stored as given; nothing here derives one from the
     * other or keeps them consistent.
     */
    public RenewalData(String id, String residueTime, boolean isChoice, long leftTimeInMilliSecond, String padName) {
        this.id = id;
        this.residueTime = residueTime;
        this.isChoice = isChoice;
        this.leftTimeInMilliSecond = leftTimeInMilliSecond;
        this.padName = padName;
    }

    public String getPadName() {
        return padName;
    }

    public void setPadName(String padName) {
        this.padName = padName;
    }

    private String padName;

    public long getLeftTimeInMilliSecond() {
        return leftTimeInMilliSecond;
    }

    public void setLeftTimeInMilliSecond(long leftTimeInMilliSecond) {
        this.leftTimeInMilliSecond = leftTimeInMilliSecond;
    }

    private long leftTimeInMilliSecond;
    private boolean isChoice;

    /**
     * Following bean naming for a field called isChoice, the getter is isChoice() and the setter
     * is setChoice().
     */
    public boolean isChoice() {
        return isChoice;
    }

    public void setChoice(boolean choice) {
        isChoice = choice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResidueTime() {
        return residueTime;
    }

    public void setResidueTime(String residueTime) {
        this.residueTime = residueTime;
    }

    private String id;//云手机编号
    private String residueTime;//云手机剩余时间  天 小时 分钟
}

/*
 * Holds one purchasable package: id, name and code, current and original prices, an online-time
 * amount, two type strings, a show-sale flag, detail and discount texts, and a mutable isChoice
 * selection flag. The only constructor takes all twelve values, so every instance starts fully
 * assigned. Unlike Pad and UserInfo, it does not implement Serializable.
 */
package com.brivitor.tw.bean;

public class PayPackage {
    private String goodsId;
    private String goodsName;
    /**
     * Both prices are ints, and nothing here compares them or derives goodsDiscount from them; the
     * discount is stored text.
     */
    private int goodsPrice;
    private int originalGoodsPrice;
    private int onlineTime;
    /**
     * goodsType and type are separate strings that are set independently; nothing links their
     * values.
     */
    private String goodsType;
    private String type;
    /**
     * This is a String rather than a boolean, so callers compare its text.
     */
    private String isShowSale;
    private String goodCode;
    /**
     * Because the boolean field name starts with "is", the bean accessors are isChoice() and
     * setChoice() rather than getIsChoice().
     */
    private boolean isChoice;
    private String goodsDetail;//套餐详情
    private String goodsDiscount;//折扣
    public PayPackage(String goodsId, String goodsName, int goodsPrice,
                      int originalGoodsPrice, int onlineTime, String goodsType,
                      String type, String isShowSale, String goodCode, boolean isChoice,
                      String goodsDetail, String goodsDiscount) {
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsPrice = goodsPrice;
        this.originalGoodsPrice = originalGoodsPrice;
        this.onlineTime = onlineTime;
        this.goodsType = goodsType;
        this.type = type;
        this.isShowSale = isShowSale;
        this.goodCode = goodCode;
        this.isChoice = isChoice;
        this.goodsDetail = goodsDetail;
        this.goodsDiscount = goodsDiscount;
    }

    public String getGoodsDetail() {
        return goodsDetail;
    }

    public void setGoodsDetail(String goodsDetail) {
        this.goodsDetail = goodsDetail;
    }

    public String getGoodsDiscount() {
        return goodsDiscount;
    }

    public void setGoodsDiscount(String goodsDiscount) {
        this.goodsDiscount = goodsDiscount;
    }

    public boolean isChoice() {
        return isChoice;
    }

    /**
     * This is the only way to change the selection after construction; nothing here clears the
     * flag on other packages.
     */
    public void setChoice(boolean choice) {
        isChoice = choice;
    }

    public String getGoodCode() {
        return goodCode;
    }

    public void setGoodCode(String goodCode) {
        this.goodCode = goodCode;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public int getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(int goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public int getOriginalGoodsPrice() {
        return originalGoodsPrice;
    }

    public void setOriginalGoodsPrice(int originalGoodsPrice) {
        this.originalGoodsPrice = originalGoodsPrice;
    }

    public int getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(int onlineTime) {
        this.onlineTime = onlineTime;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsShowSale() {
        return isShowSale;
    }

    public void setIsShowSale(String isShowSale) {
        this.isShowSale = isShowSale;
    }

    /**
     * isChoice, goodsDetail and goodsDiscount are left out of this string.
     */
    @Override
    public String toString() {
        return "PayPackage{" +
                "goodsId='" + goodsId + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsPrice=" + goodsPrice +
                ", originalGoodsPrice=" + originalGoodsPrice +
                ", onlineTime=" + onlineTime +
                ", goodsType='" + goodsType + '\'' +
                ", type='" + type + '\'' +
                ", isShowSale='" + isShowSale + '\'' +
                ", goodCode='" + goodCode + '\'' +
                '}';
    }
}

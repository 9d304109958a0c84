// Part of the in-app billing stand-in (Google Play billing can't be had here): an owned purchase
// as Play would report it. The stand-in never makes one by itself.
package com.brivitor.tw.utils.pay_util;

public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String token;
    private final int purchaseState;

    public Purchase(String itemType, String orderId, String sku, String token, int purchaseState) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
        this.purchaseState = purchaseState;
    }

    public String getItemType() {
        return itemType;
    }

    /** Play's order id. */
    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /** 0 = purchased. */
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): {orderId:" + orderId + ", sku:" + sku + ", state:" + purchaseState + "}";
    }
}

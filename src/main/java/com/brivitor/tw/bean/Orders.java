/*
 * Immutable order row built by hand from the reply. onlineTime is boxed so that a missing value
 * can be stored as null and read back as 0.
 */
package com.brivitor.tw.bean;

/** One order row of the orders reply. */
public class Orders {

    private final String orderId;
    private final int orderPrice;
    /**
     * Boxed to allow null; read it through getOnlineTime, which turns null into 0.
     */
    private final Integer onlineTime;
    private final String orderCreateTime;
    private final String orderStatus;

    public Orders(String orderId, int orderPrice, Integer onlineTime, String orderCreateTime, String orderStatus) {
        this.orderId = orderId;
        this.orderPrice = orderPrice;
        this.onlineTime = onlineTime;
        this.orderCreateTime = orderCreateTime;
        this.orderStatus = orderStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderPrice() {
        return orderPrice;
    }

    /** Days bought; 0 when the reply left it out. */
    public int getOnlineTime() {
        return onlineTime == null ? 0 : onlineTime;
    }

    public String getOrderCreateTime() {
        return orderCreateTime;
    }

    public String getOrderStatus() {
        return orderStatus;
    }
}

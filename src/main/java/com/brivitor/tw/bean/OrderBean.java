/*
 * Mirrors the getOrders JSON so that Gson can fill it by field name. The top level wraps a
 * ResultInfoBean, which holds the page count and the list of OrderListBean rows. Field names must
 * match the reply's keys exactly, or Gson leaves them unset. Only getters are exposed, so the
 * objects are read-only once parsed.
 */
package com.brivitor.tw.bean;

import java.util.List;

/**
 * The whole getOrders reply, read with Gson: one page of the account's orders and the page count.
 */
public class OrderBean {
    private String resultCode;
    private ResultInfoBean resultInfo;

    public ResultInfoBean getResultInfo() {
        return resultInfo;
    }

    public static class ResultInfoBean {
        private int totalPage;
        private List<OrderListBean> orderList;

        public List<OrderListBean> getOrderList() {
            // Null when the reply has no orderList key, because Gson leaves missing fields unset;
            // callers should check before iterating.
            return orderList;
        }

        public static class OrderListBean {
            /** GOOGLE_PAY, ACTIVATION_CODE or PAYPAL_PAY. */
            private String payModeCode;
            private String orderId;
            private String activationCode;
            /** In cents. */
            private int orderPrice;
            /** In days. */
            private int onlineTime;
            /** "0".."6": awaiting payment, paid, cancelled, pad assigned, assignment failed, top-up done, top-up failed. */
            private String orderStatus;
            private String orderCreateTime;

            public String getPayModeCode() {
                return payModeCode;
            }

            public String getOrderId() {
                return orderId;
            }

            public String getActivationCode() {
                return activationCode;
            }

            public int getOrderPrice() {
                return orderPrice;
            }

            public int getOnlineTime() {
                return onlineTime;
            }

            public String getOrderStatus() {
                return orderStatus;
            }

            public String getOrderCreateTime() {
                return orderCreateTime;
            }
        }
    }
}

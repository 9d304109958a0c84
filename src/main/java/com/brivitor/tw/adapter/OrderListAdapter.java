/*
 * Lists orders in a RecyclerView, with each row bound through its view holder. A row shows the
 * order number or the activation code depending on pay mode, a price given in cents, a day count,
 * a status code mapped to text, and the creation time. The adapter keeps and mutates the very list
 * passed in, so addOrders, clearOrders and getOrders all act on the caller's list. Each change is
 * followed by a full notifyDataSetChanged.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.OrderBean;

import java.sql.Timestamp;
import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderListViewHolder>{

    private Context context;
    private List<OrderBean.ResultInfoBean.OrderListBean> orderList;
    private Timestamp timestamp;

    public OrderListAdapter(Context context, List<OrderBean.ResultInfoBean.OrderListBean> orderList, Timestamp timestamp){
        this.context = context;
        this.orderList = orderList;
        this.timestamp = timestamp;
    }

    /**
     * 添加数据源
     */
    public void addOrders(List<OrderBean.ResultInfoBean.OrderListBean> orderList) {
        // A null argument is ignored; if the held list is null, nothing is appended but the redraw
        // is still issued.
        if (orderList != null) {
            if (this.orderList != null) {
                this.orderList.addAll(orderList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 获取已有的数据源
     */
    public List<OrderBean.ResultInfoBean.OrderListBean> getOrders() {
        // Returns the live list rather than a copy, so a caller's edits change what the adapter
        // shows.
        return orderList;
    }

    /**
     * 清空数据源
     */
    public void clearOrders() {
        // Empties the held list in place; the redraw below runs even when the list is null.
        if (orderList != null) {
            orderList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public OrderListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_orders_list, parent, false);
        return new OrderListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderListViewHolder holder, int position) {
        holder.bindData(position);

    }

    @Override
    public int getItemCount() {
        // The list must be non-null here, whereas addOrders and clearOrders tolerate a null list.
        return orderList.size();
    }

    /**
     * Maps each pay mode to the code that orders carry in getPayModeCode; only the activation-code
     * mode changes what the row's first line shows.
     */
    public enum PayMode {

        GOOGLEPAY("GOOGLE_PAY"),
        EXCHANGECODE("ACTIVATION_CODE"),//卡密充值
        PAYPALPAY("PAYPAL_PAY");

        private String code;

        PayMode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    class OrderListViewHolder extends RecyclerView.ViewHolder {

        TextView orderIdView;
        TextView createTimeView;
        TextView priceView;
        TextView dayView;
        TextView statusView;
        LinearLayout priceLayout;

        public OrderListViewHolder(View itemView) {
            super(itemView);
            orderIdView = (TextView) itemView.findViewById(R.id.tv_order_id);
            createTimeView = (TextView) itemView.findViewById(R.id.tv_order_time);
            priceView = (TextView) itemView.findViewById(R.id.tv_order_price);
            dayView = (TextView) itemView.findViewById(R.id.tv_order_day);
            statusView = (TextView) itemView.findViewById(R.id.tv_order_paystatus);
            priceLayout = (LinearLayout) itemView.findViewById(R.id.layout_price);
        }

        public void bindData(int position) {
            OrderBean.ResultInfoBean.OrderListBean order = orderList.get(position);
            //根据支付类型区分订单号和激活码的显示
            String payModeCode = order.getPayModeCode();
            // payModeCode is dereferenced directly, so every order needs a non-null mode. Google
            // Pay and any unknown mode both show the order id; only the activation-code mode shows
            // the code instead.
            if(payModeCode.equals(PayMode.GOOGLEPAY.getCode())){
                orderIdView.setText(context.getResources().getString(R.string.order_id) + order.getOrderId());
            }else if(payModeCode.equals(PayMode.EXCHANGECODE.getCode())){
                orderIdView.setText(context.getResources().getString(R.string.exchange_tip)+ order.getActivationCode());
            }else{
                orderIdView.setText(context.getResources().getString(R.string.order_id) + order.getOrderId());
            }

            int orderPrice = order.getOrderPrice();
            if (orderPrice > 0) {
                // The price is in cents and divided as a float, e.g. 1999 becomes "$19.99" and 500
                // becomes "$5.0".
                priceView.setText("$" + orderPrice / 100F);
                priceLayout.setVisibility(View.VISIBLE);
            } else {
                // A zero or negative price hides the whole price layout, not just the text.
                priceView.setText("$0.0");
                priceLayout.setVisibility(View.GONE);
            }

            int onlineTime = order.getOnlineTime();
            if (!TextUtils.isEmpty(String.valueOf(onlineTime))) {
                // The count is followed by the localized days text, e.g. 30 gives "30" plus that
                // string.
                dayView.setText(onlineTime + context.getResources().getString(R.string.days));
            } else {
                dayView.setText(context.getResources().getString(R.string.days));
            }


            String orderStatus = order.getOrderStatus();
            // Codes "0" to "6" each map to their own string, and any other non-empty code shows
            // the error text. An empty or null status blanks the field, so a reused row drops the
            // previous order's status.
            if (!TextUtils.isEmpty(orderStatus)) {
                if ("1".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.paid));
                } else if ("2".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.order_canceled));
                } else if ("3".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.cloud_phone_assigned_successfully));
                } else if ("4".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.cloud_phone_assigned_failed));
                } else if ("0".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.payment_pending));
                }else if ("5".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.recharge_success));
                }else if ("6".equals(orderStatus)) {
                    statusView.setText(context.getResources().getString(R.string.recharge_failed));
                } else {
                    statusView.setText(context.getResources().getString(R.string.error));
                }
            } else {
                statusView.setText("");
            }

            // A null creation time is written as an empty string, so a reused view is cleared
            // instead of keeping the old time.
            createTimeView.setText(order.getOrderCreateTime() != null ? order.getOrderCreateTime() : "");

        }
    }
}

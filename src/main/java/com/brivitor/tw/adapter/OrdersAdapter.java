/*
 * Binds a list of Orders into the order-list row layout, one row per order: id, price in cents,
 * day count, creation time, and a status code turned into text. Binding skips a null list, an
 * empty list or a null entry. For a non-null order, each of the five fields falls back to a
 * default text, so a reused row does not keep the previous order's values.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.Orders;

import java.sql.Timestamp;
import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> {

    private Context context;
    private List<Orders> orders;
    private Timestamp timestamp;

    /**
     * Holds the caller's list directly. This adapter has no methods of its own to change that
     * list, so any changes come from outside.
     */
    public OrdersAdapter(Context context, List<Orders> orders, Timestamp timestamp){
        this.context = context;
        this.orders = orders;
        this.timestamp = timestamp;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_orders_list, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        if (orders != null && orders.size() > 0) {
            Orders order = orders.get(position);
            if (order != null) {
                String orderId = order.getOrderId();
                // An empty or null id shows the order-id label alone, without a value.
                if (!TextUtils.isEmpty(orderId)) {
                    holder.orderIdView.setText(context.getResources().getString(R.string.order_id) + orderId);
                } else {
                    holder.orderIdView.setText(context.getResources().getString(R.string.order_id));
                }

                int orderPrice = order.getOrderPrice();
                if (orderPrice > 0) {
                    // Cents are converted to dollars as a float, e.g. 250 gives "$2.5"; a zero or
                    // negative price shows "$0.0", and unlike OrderListAdapter, no layout is
                    // hidden.
                    holder.priceView.setText("$" + orderPrice / 100F);
                } else {
                    holder.priceView.setText("$0.0");
                }

                int onlineTime = order.getOnlineTime();
                // e.g. 7 becomes "7" followed by the localized days string.
                if (!TextUtils.isEmpty(String.valueOf(onlineTime))) {
                    holder.dayView.setText(onlineTime + context.getResources().getString(R.string.days));
                } else {
                    holder.dayView.setText(context.getResources().getString(R.string.days));
                }

                String createTime = order.getOrderCreateTime();
                // An empty or null creation time shows the placeholder "0_0" instead of blanking
                // the field.
                if (!TextUtils.isEmpty(createTime)) {
                    holder.createTimeView.setText(createTime);
                } else {
                    holder.createTimeView.setText("0_0");
                }

                String orderStatus = order.getOrderStatus();
                // Uses the same code table as OrderListAdapter: "0" to "6" have their own strings,
                // other non-empty codes show the error text, and an empty or null status clears
                // the field.
                if (!TextUtils.isEmpty(orderStatus)) {
                    if ("1".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.paid));
                    } else if ("2".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.order_canceled));
                    } else if ("3".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.cloud_phone_assigned_successfully));
                    } else if ("4".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.cloud_phone_assigned_failed));
                    } else if ("0".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.payment_pending));
                    } else if ("5".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.recharge_success));
                    } else if ("6".equals(orderStatus)) {
                        holder.statusView.setText(context.getResources().getString(R.string.recharge_failed));
                    } else {
                        holder.statusView.setText(context.getResources().getString(R.string.error));
                    }
                } else {
                    holder.statusView.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry in the list, including null ones, which bind without touching the
        // row.
        return orders.size();
    }

    /**
     * Caches the five text views of item_orders_list, so binding does not repeat findViewById
     * lookups.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder{

        TextView orderIdView;
        TextView createTimeView;
        TextView priceView;
        TextView dayView;
        TextView statusView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderIdView = (TextView) itemView.findViewById(R.id.tv_order_id);
            createTimeView = (TextView) itemView.findViewById(R.id.tv_order_time);
            priceView = (TextView) itemView.findViewById(R.id.tv_order_price);
            dayView = (TextView) itemView.findViewById(R.id.tv_order_day);
            statusView = (TextView) itemView.findViewById(R.id.tv_order_paystatus);
        }
    }
}

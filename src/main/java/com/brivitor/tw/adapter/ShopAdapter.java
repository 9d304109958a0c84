/*
 * Renders purchasable packages as selectable cards: a name, a discounted price and an original
 * price converted from cents, a discount badge, and styling for free and selected states. The free
 * and selected branches each set back the opposite styling, because holders are reused across
 * packages. A click hands the package and its position to the listener given to the constructor.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.PayPackage;

import java.text.DecimalFormat;
import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {

    private List<PayPackage> packages;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Raw type: clicks pass PayPackage items through the generic interface.
     */
    private ShopClickListener listener = null;

    public interface ShopClickListener<T> {
        void onClick(View view, T item, int position);
    }

    public ShopAdapter(Context context, List<PayPackage> packages, ShopClickListener listener){
        this.packages = packages;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.shop_item, parent, false);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, final int position) {
        // The pattern "#.00" keeps two decimals and forces no leading zero, e.g. 999 cents gives
        // "9.99" and 50 cents gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");

        if(holder.itemView != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener must be non-null.
                    listener.onClick(v, packages.get(position), position);
                }
            });
        }
        //设置商品文案
        String goodsName = packages.get(position).getGoodsName();
        if(!TextUtils.isEmpty(goodsName)){
            holder.nameView.setText(goodsName);
        }
        //设置商品折扣价
        String goodsPrice = String.valueOf(packages.get(position).getGoodsPrice());
        if(!TextUtils.isEmpty(goodsPrice)) {
            // The value is turned into a string, checked, parsed back to a float, and multiplied
            // by 0.01 to turn cents into dollars.
            float price = Float.parseFloat(goodsPrice);
            holder.currentPriceView.setText("$" + df.format(price * 0.01));
        }
        //设置商品原价
        String originPrice = String.valueOf(packages.get(position).getOriginalGoodsPrice());
        if(!TextUtils.isEmpty(originPrice)) {
            float price = Float.parseFloat(originPrice);
            // Formatted the same way as the current price; a free package hides this view instead.
            holder.originalPriceView.setText("$" + df.format(price * 0.01));
        }
        //设置商品指定折扣
        String discount = packages.get(position).getGoodsDiscount();
        // The badge text is "save " followed by the discount string as given, e.g. "20%" shows
        // "save 20%".
        if(!TextUtils.isEmpty(discount)){
            holder.discountView.setText("save "+ discount);
        }
        //商品类型为1时 隐藏名称和原价 只显示FREE字样
        String type = packages.get(position).getGoodsType();
        // Type "1" marks a free package: the name and original price are hidden, and the price is
        // replaced by a bold, size-20 "FREE". Any other type restores their visibility with
        // size-14 normal text.
        if(!TextUtils.isEmpty(type)){
            if(type.equals("1")){
                holder.nameView.setVisibility(View.GONE);
                holder.currentPriceView.setText("FREE");
                holder.currentPriceView.setTextSize(20);
                holder.currentPriceView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.originalPriceView.setVisibility(View.GONE);

            }else{
                holder.nameView.setVisibility(View.VISIBLE);
                holder.currentPriceView.setVisibility(View.VISIBLE);
                holder.currentPriceView.setTextSize(14);
                holder.currentPriceView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.originalPriceView.setVisibility(View.VISIBLE);
            }
        }
        //根据商品是否选中来设置显示样式
        if(packages.get(position).isChoice()){
            // A selected card shows the discount badge unless it is free, and gets the highlight
            // text color and background; an unselected card always hides the badge and uses black
            // text and the plain background.
            if(!TextUtils.isEmpty(type)) {
                if (type.equals("1")) {
                    holder.discountView.setVisibility(View.GONE);
                } else {
                    holder.discountView.setVisibility(View.VISIBLE);
                }
            }
            holder.nameView.setTextColor(context.getResources().getColor(R.color.toolbar_title));
            holder.currentPriceView.setTextColor(context.getResources().getColor(R.color.toolbar_title));

            holder.layout.setBackgroundResource(R.drawable.bg_choice_shoping);
        }else{
            holder.discountView.setVisibility(View.GONE);

            holder.nameView.setTextColor(context.getResources().getColor(R.color.n_black));
            holder.currentPriceView.setTextColor(context.getResources().getColor(R.color.n_black));

            holder.layout.setBackgroundResource(R.drawable.bg_unchoice_shoping);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return packages == null ? 0 : packages.size();
    }

    class ShopViewHolder extends RecyclerView.ViewHolder{

        /**
         * The card background, which is swapped between the selected and unselected drawables.
         */
        private LinearLayout layout;
        private TextView discountView;
        private TextView nameView;
        private TextView currentPriceView;
        private TextView originalPriceView;

        public ShopViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.ll_choice_shops);//item背景布局文件
            discountView = (TextView) itemView.findViewById(R.id.tv_discounts);//折扣
            nameView = (TextView) itemView.findViewById(R.id.tv_shoping_name);//描述
            currentPriceView = (TextView) itemView.findViewById(R.id.tv_current_price);//当前价格
            originalPriceView = (TextView) itemView.findViewById(R.id.tv_original_price);//原价
        }
    }
}

/*
 * Shows devices up for renewal, one row each, with the device name (or its id when the name is
 * empty), the remaining time and a selection dot. The selection area is hidden when the list holds
 * exactly one device. A row click passes the clicked item and its position to the listener given
 * to the constructor. The red or gray dot reflects only each item's isChoice flag at bind time.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.RenewalData;

import java.util.List;

public class RenewalAdapter extends RecyclerView.Adapter<RenewalAdapter.RenewalViewHolder>{

    private List<RenewalData> renewals;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Raw type: the listener receives RenewalData items even though the interface is generic.
     */
    private RenewalClickListener listener = null;

    public interface RenewalClickListener<T> {
        void onClick(View view, T t, int index);
    }

    public RenewalAdapter(Context context, List<RenewalData> renewals, RenewalClickListener listener){
        this.renewals = renewals;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RenewalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_renew_list, parent, false);
        return new RenewalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RenewalViewHolder holder, final int position) {
        //为点击事件设置监听事件
        if(holder.itemView != null){
            // The listener is called on every click, so it must be non-null by then. The position
            // is captured at bind time, so rows must be rebound after the list changes for clicks
            // to report the right item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v, renewals.get(position), position);
                }
            });
        }

        String padName = renewals.get(position).getPadName();
        //设备名或设备id
        if(!TextUtils.isEmpty(padName)) {
            holder.idView.setText(padName);
        } else{
            String id = renewals.get(position).getId();
            if(!TextUtils.isEmpty(id)){
                holder.idView.setText(id);
            }
        }

        //剩余时间
        String residueTime = renewals.get(position).getResidueTime();
        if(!TextUtils.isEmpty(residueTime)){
            holder.timeView.setText(residueTime);
        }

        //判断是否显示“选择框” 有多台设备的时候显示 默认一台设备不显示选择框
        if(renewals.size() == 1){
            // The size of the whole list decides this, so adding or removing items needs every row
            // rebound to update the selection area.
            holder.choiceLayout.setVisibility(View.GONE);
        } else {
            holder.choiceLayout.setVisibility(View.VISIBLE);
        }

        //选中时显示红色图标 未选中时显示灰色图标
        if(renewals.get(position).isChoice()){
            // The dot's background is chosen from isChoice on each bind, so a change of selection
            // needs the item's flag set and the row rebound.
            Drawable drawableRed = context.getResources().getDrawable(R.drawable.bg_circle_in_red);
            holder.choiceView.setBackground(drawableRed);
        }else{
            Drawable drawableGray = context.getResources().getDrawable(R.drawable.bg_circle_in_gray);
            holder.choiceView.setBackground(drawableGray);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return renewals == null ? 0 : renewals.size();
    }

    class RenewalViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout choiceLayout;
        private TextView idView;
        private TextView timeView;
        private TextView choiceView;

        public RenewalViewHolder(View itemView) {
            super(itemView);

            //找到对应的Item中的所有控件id
            choiceLayout = (RelativeLayout) itemView.findViewById(R.id.ll_choice);//item选择框的布局
            idView = (TextView) itemView.findViewById(R.id.tv_renew_id);//设备名或设备id
            timeView = (TextView) itemView.findViewById(R.id.tv_renew_time);//剩余时间
            choiceView = (TextView) itemView.findViewById(R.id.tv_renew_choice);//选择图标小圆点
        }
    }

}

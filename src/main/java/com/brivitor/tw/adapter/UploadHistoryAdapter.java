/*
 * Fills upload history rows with the file name, creation time text and status text of each
 * UpHistoryBean, and passes row taps to the listener given at construction. The adapter keeps the
 * caller's list itself rather than a copy, so the caller must notify the adapter after changing
 * it. A null list yields zero rows.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.UpHistoryBean;

import java.util.List;

public class UploadHistoryAdapter extends RecyclerView.Adapter<UploadHistoryAdapter.HistoryViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<UpHistoryBean> historyList;

    private OnItemClickListener clickListener = null;

    public UploadHistoryAdapter(Context context, List<UpHistoryBean> historyList, OnItemClickListener listener) {
        this.context = context;
        this.historyList = historyList;
        inflater = LayoutInflater.from(context);
        clickListener = listener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use item_upload_history, the same layout that UploadHistoryListAdapter inflates.
        return new HistoryViewHolder(inflater.inflate(R.layout.item_upload_history, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows rather than an exception.
        return historyList == null ? 0 : historyList.size();
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
        if (holder.itemView != null) {
            // A new listener is set on each bind, replacing the one left from the row's earlier
            // position. It reports the bean and index captured at this bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(
                            view, historyList.get(position), position);
                }
            });
        }

        // Null or empty fields show as empty, so a recycled holder keeps no text of an earlier row.
        if (!TextUtils.isEmpty(historyList.get(position).getFileName())) {
            holder.nameView.setText(historyList.get(position).getFileName());
        } else {
            holder.nameView.setText("");
        }
        if (!TextUtils.isEmpty(historyList.get(position).getCreateTimeStr())) {
            holder.timeView.setText(historyList.get(position).getCreateTimeStr());
        } else {
            holder.timeView.setText("");
        }
        if (!TextUtils.isEmpty(historyList.get(position).getUploadStatusStr())) {
            holder.statusView.setText(historyList.get(position).getUploadStatusStr());
        } else {
            holder.statusView.setText("");
        }
    }

    /**
     * Holds the row's views, found once per inflated layout, so binding does no view lookups.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView timeView;
        TextView statusView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.upload_child_icon);
            nameView = (TextView) itemView.findViewById(R.id.upload_apk_name);
            timeView = (TextView) itemView.findViewById(R.id.upload_apk_time);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Generic callback for row taps; the adapter calls it with the view, the UpHistoryBean in that
     * row and the row's index.
     */
    public interface OnItemClickListener<T> {
        void onClick(View v, T bean, int position);
    }
}

/*
 * Binds UpHistoryBean entries to history rows that show the name, creation time and status text,
 * and forwards each tap to the constructor's listener with the tapped bean and its index. It keeps
 * the caller's list rather than a copy, so changes to that list appear only after the caller
 * notifies the adapter. A null list shows nothing. Its behaviour matches UploadHistoryAdapter,
 * with its own holder and listener types.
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

public class UploadHistoryListAdapter extends RecyclerView.Adapter<UploadHistoryListAdapter.HistoryItemViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<UpHistoryBean> historyList;

    private OnHistoryClickListener clickListener = null;

    public UploadHistoryListAdapter(Context context, List<UpHistoryBean> historyList, OnHistoryClickListener listener) {
        this.context = context;
        this.historyList = historyList;
        inflater = LayoutInflater.from(context);
        clickListener = listener;
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent; the RecyclerView adds the row itself.
        return new HistoryItemViewHolder(inflater.inflate(R.layout.item_upload_history, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is bound.
        return historyList == null ? 0 : historyList.size();
    }

    @Override
    public void onBindViewHolder(final HistoryItemViewHolder holder, final int position) {
        if (holder.itemView != null) {
            // Replaced on every bind, so a recycled row reports its current position and bean
            // rather than those of an earlier row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(
                            view, historyList.get(position), position);
                }
            });
        }

        // An empty field clears its text, so a recycled view shows nothing of its previous row.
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
     * Looks up the icon, name, time and status views once when the row is created, so each bind
     * only sets text.
     */
    public class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView timeView;
        TextView statusView;

        public HistoryItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.upload_child_icon);
            nameView = (TextView) itemView.findViewById(R.id.upload_apk_name);
            timeView = (TextView) itemView.findViewById(R.id.upload_apk_time);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Tap callback; it receives the clicked view, the history bean in that row and the row's
     * position.
     */
    public interface OnHistoryClickListener<T> {
        void onClick(View v, T bean, int position);
    }
}

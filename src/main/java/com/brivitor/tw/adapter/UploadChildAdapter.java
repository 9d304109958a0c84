/*
 * Binds a list of upload files to rows that show an icon, the file name, and a progress bar with a
 * percent label. Each row passes taps to the listener given in the constructor, together with the
 * file at that position. setProgress works on one holder and is public; onBindViewHolder calls it
 * with the bean's finished and total byte counts.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivitor.tw.R;
import com.brivitor.tw.bean.download.UpFileBean;

import java.util.ArrayList;
import java.util.List;

public class UploadChildAdapter extends RecyclerView.Adapter<UploadChildAdapter.ChildViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<UpFileBean> fileList;
    private List<ChildViewHolder> viewHolders = new ArrayList<>();

    private OnChildClickListener clickListener = null;

    public UploadChildAdapter(Context context, List<UpFileBean> list, OnChildClickListener listener) {
        this.fileList = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
        clickListener = listener;
    }

    public List<ChildViewHolder> getViewHolders() {
        return this.viewHolders;
    }

    @Override
    public ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChildViewHolder(inflater.inflate(R.layout.item_upload_child, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return fileList == null ? 0 : fileList.size();
    }

    @Override
    public void onBindViewHolder(final ChildViewHolder holder, final int position) {
        if (holder.itemView != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one captured at bind time, and the list is read only when
                    // the tap happens.
                    clickListener.onClick(
                            view, fileList.get(position), position);
                }
            });
        }

        UpFileBean uploadFileBean = fileList.get(position);

        String fileName = fileList.get(position).getFileName();
        String fileIcon = fileList.get(position).getUpFileIcon();
        if (!TextUtils.isEmpty(fileName)) {
            holder.nameView.setText(fileName);
        } else {
            holder.nameView.setText("");
        }
        // A non-empty icon value is treated as a local path and loaded as a file URI. Otherwise
        // the default upload icon is set, which also replaces an image left in a recycled row.
        if (!TextUtils.isEmpty(fileIcon)) {
            Glide.with(context.getApplicationContext())
                    .load("file://" + fileIcon)
                    .into(holder.iconView);
        } else {
            holder.iconView.setImageResource(R.drawable.icon_upload_file);
        }

        setProgress(holder, uploadFileBean.getFinishedSize(), uploadFileBean.getFileLength());
    }

    public class ChildViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        ProgressBar progressBar;
        TextView cancelView;
        TextView progressView;

        public ChildViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.upload_child_icon);
            nameView = (TextView) itemView.findViewById(R.id.upload_apk_name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_uploadscript);
            cancelView = (TextView) itemView.findViewById(R.id.tv_cancel);
            progressView = (TextView) itemView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * The percent is finished over length, truncated: 512 of 2048 bytes gives 0.25, then 25, shown
     * as "25%". A zero length with bytes finished gives infinity, which casts to Integer.MAX_VALUE
     * and is skipped by the check below. Zero of zero gives NaN, which casts to 0.
     */
    public void setProgress(ChildViewHolder holder, long finishedBytes, long fileLength) {
        String currentProgress;
        float progressF = finishedBytes * 1.0f / fileLength;
        int progressInt = (int) (progressF * 100);
        currentProgress = progressInt + "%";

        Log.d("upFile", "setProgress_" + progressInt);
        // Values above 100 leave both the bar and the label unchanged.
        if (progressInt <= 100) {
            if (holder != null && holder.progressBar != null) {
                holder.progressBar.setProgress(progressInt);
                holder.progressView.setText(currentProgress);
            } else {
                Log.d("upFile", "setProgress:holder == null");
            }
        }
    }

    /**
     * Callback for row taps; it receives the tapped view, the bean in that row and the row's
     * index.
     */
    public interface OnChildClickListener<T> {
        void onClick(View v, T bean, int position);
    }
}

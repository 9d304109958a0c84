/*
 * Lists one directory level in a RecyclerView. Directory rows show an arrow and hide the checkbox
 * and size, while file rows show a checkbox. Tapping a file row toggles its checkbox under the
 * UploadActivity limits and updates the static selectedCount and selectedSize. The checkbox's
 * change listener then adds or removes the row's path in the checked set, which getSelectedPaths
 * copies out. Every tap, on a file or a directory, is passed on to OnFileItemClickListener.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.util.FormatUtils;
import com.brivitor.tw.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shows one directory level. Names, sizes, directory flags and paths are parallel lists indexed by
 * position, and checked holds the selected files' paths, from whichever folder they were chosen.
 */
public class FileSelectAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> fileNames, filePaths;
    private List<Long> fileSizes;
    private List<Boolean> directoryFlags;
    /**
     * Insertion-ordered and duplicate-free: a path checked twice is stored once, and
     * getSelectedPaths returns paths in the order they were first checked.
     */
    private LinkedHashSet<String> checked = new LinkedHashSet<>();
    /**
     * Reused buffer: each getSelectedPaths call clears and refills this same list, so a list
     * returned earlier changes too.
     */
    List<String> selectedPaths = new ArrayList<>();
    private OnFileItemClickListener listener;

    public void setListener(OnFileItemClickListener listener){
        this.listener = listener;
    }

    public FileSelectAdapter(Context context, List<String> names, ArrayList<Long> sizes, ArrayList<Boolean> flags, ArrayList<String> paths){
        this.context = context;
        this.fileNames = names;
        this.fileSizes = sizes;
        this.filePaths = paths;
        this.directoryFlags = flags;

        // All four lists must have the same length; they are refilled for each folder.
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType){
        FileViewHolder holder = new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file_name, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFileViewHolder((FileViewHolder) holder,position);
    }

    public void bindFileViewHolder(final FileViewHolder holder, final int position){
        holder.fileName.setText(fileNames.get(position));
        holder.size.setText(FormatUtils.formatFileSize(fileSizes.get(position)));
        if (directoryFlags.get(position).booleanValue()){
            holder.icon.setImageResource(R.drawable.icon_upload_dir);
            holder.arrow.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the size view's space in the layout.
            holder.size.setVisibility(View.INVISIBLE);
        }else {
            holder.icon.setImageResource(R.drawable.icon_upload_file);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
        }
        // The click handler is attached only if setListener ran before this bind; without one,
        // tapping a file row does not toggle it.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks that the captured position still fits the flag list, which may have
                    // been refilled for another folder since this bind.
                    if (directoryFlags.size()>position) {
                        boolean isDir = directoryFlags.get(position);
                        if (!isDir) {
                            // setChecked triggers the change listener set below, which updates the
                            // checked set; this handler only adjusts the counters.
                            if (holder.checkBox.isChecked()){
                                holder.checkBox.setChecked(false);
                                UploadActivity.selectedCount--;
                                UploadActivity.selectedSize -= fileSizes.get(position);
                            } else {
                                // Tested against the total before this file is added. With two
                                // files picked and selectedSize within 1000 MB, a third is
                                // accepted at any size; a fourth is refused by the count.
                                if (UploadActivity.selectedCount < 3 && !FormatUtils.exceedsMegabytes(UploadActivity.selectedSize,1000)){
                                    holder.checkBox.setChecked(true);
                                    UploadActivity.selectedCount++;
                                    UploadActivity.selectedSize += fileSizes.get(position);
                                }else {
                                    ToastUtil.showToast(context,"上传文件数量不能超过3个或大于1G");
                                }
                            }
                        }
                    }
                    // Reports the holder's current layout position rather than the position
                    // captured at bind time.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView,pos);
                }
            });
        }
        // Replaced before the setChecked below, so restoring a recycled row's state adds or
        // removes this position's path, not the path of the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) checked.add(filePaths.get(position)); else checked.remove(filePaths.get(position));
            }
        });
        if (position < filePaths.size()){
            // Restores the checkbox from the path set, so a file checked on an earlier visit to
            // this folder shows checked again.
            holder.checkBox.setChecked(checked.contains(filePaths.get(position)));
        }

    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView fileName,size;
        ImageView icon, arrow;
        CheckBox checkBox;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            icon = (ImageView) itemView.findViewById(R.id.icon_file_img);
            size = (TextView) itemView.findViewById(R.id.file_size);
            arrow = (ImageView) itemView.findViewById(R.id.icon_arrow);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    public interface OnFileItemClickListener{
        void onItemClick(View view,int position);
    }

    public List<String> getSelectedPaths(){
        selectedPaths.clear();
        selectedPaths.addAll(checked);
        return selectedPaths;
    }

    /**
     * Only the path set is emptied. UploadActivity's counters and any checkbox already on screen
     * keep their state until they are changed elsewhere or rebound.
     */
    public void clearSelection(){
        checked.clear();
    }
}

/*
 * Lists one directory level in a RecyclerView from parallel name, size, directory-flag and path
 * lists indexed by position. Tapping a file row toggles its checkbox under the UploadActivityV1
 * limits and updates the static selectedCount and selectedSize. The checkbox's change listener
 * records the state in a boolean array by position, and getSelectedPaths maps checked positions
 * back to filePaths. Directory rows show an arrow instead of a checkbox, and every tap is passed
 * on to OnFileItemClickListener.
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
import com.brivitor.tw.activity.UploadActivityV1;
import com.brivitor.tw.util.FormatUtils;
import com.brivitor.tw.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FileSelectAdapterV1 extends RecyclerView.Adapter {

    private Context context;
    private List<String> fileNames, filePaths;
    private List<Long> fileSizes;
    private List<Boolean> directoryFlags;
    /**
     * Holds one flag per row and is sized once, in the constructor, from fileNames. Selection is
     * therefore tied to a position in the current lists, not to a path.
     */
    private boolean[] checked;
    List<String> selectedPaths = new ArrayList<>();
    private OnFileItemClickListener listener;

    public void setListener(OnFileItemClickListener listener){
        this.listener = listener;
    }

    public FileSelectAdapterV1(Context context, List<String> names, ArrayList<Long> sizes, ArrayList<Boolean> flags, ArrayList<String> paths){
        this.context = context;
        this.fileNames = names;
        this.fileSizes = sizes;
        this.filePaths = paths;
        this.directoryFlags = flags;

        checked = new boolean[fileNames.size()];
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
                    // been refilled since this bind.
                    if (directoryFlags.size()>position) {
                        boolean isDir = directoryFlags.get(position);
                        if (!isDir) {
                            // Toggling updates selectedCount and selectedSize. A file is accepted
                            // only while selectedCount is below 1 and the total with this file
                            // added does not exceed 2000 MB.
                            if (holder.checkBox.isChecked()){
                                holder.checkBox.setChecked(false);
                                UploadActivityV1.selectedCount--;
                                UploadActivityV1.selectedSize -= fileSizes.get(position);
                            } else {
                                // Example: from an empty selection, a 1500 MB file passes, since
                                // 1500 does not exceed 2000, and sets selectedCount to 1. A 2500
                                // MB file, or any file once one is chosen, is refused.
                                if (UploadActivityV1.selectedCount < 1 && !FormatUtils.exceedsMegabytes(UploadActivityV1.selectedSize + fileSizes.get(position),2000)){
                                    holder.checkBox.setChecked(true);
                                    UploadActivityV1.selectedCount++;
                                    UploadActivityV1.selectedSize += fileSizes.get(position);
                                }else {
                                    ToastUtil.showToast(context,context.getString(R.string.upload_more));
                                    // setSelected changes the view's selected state, not its
                                    // checked state, so checked[position] and the counters stay as
                                    // they were.
                                    holder.checkBox.setSelected(false);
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
        // Replaced before the setChecked below, so restoring a recycled row writes to this bind's
        // position rather than the position the row showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[position] = isChecked;
            }
        });
        // Only positions inside the array are restored; at a larger position the checkbox keeps
        // whatever state it already held.
        if (position < checked.length){
            holder.checkBox.setChecked(checked[position]);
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

    public interface OnFileItemClickListener {
        void onItemClick(View view,int position);
    }

    /**
     * Each index of filePaths is read from checked, so paths come back in list order.
     */
    public List<String> getSelectedPaths(){
        selectedPaths.clear();
        for (int i = 0; i<filePaths.size();i++){
            if (checked[i]){
                selectedPaths.add(filePaths.get(i));
            }
        }
        return selectedPaths;
    }

    /**
     * Resets every flag for positions in filePaths. UploadActivityV1's counters and any checkboxes
     * on screen are left unchanged.
     */
    public void clearSelection(){
        for (int i = 0; i<filePaths.size();i++){
            if (checked[i]){
                checked[i] = false;
            }
        }
    }
}

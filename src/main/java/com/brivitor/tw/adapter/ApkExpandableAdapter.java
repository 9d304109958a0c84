/*
 * Drives an expandable list of package files: groupList gives the order of group keys and childMap
 * maps each key to its DownloadInfo items, so every position is resolved key-first. Group rows
 * show the key with its child count. Child rows show an icon, the name, the size text and a
 * checkbox that mirrors the item's selected flag. Tapping a child row toggles that flag and keeps
 * the static UploadActivity.selectedCount and selectedSize in step, refusing a new pick once three
 * files are chosen or the running total is over 1000 MB. After each tap, the optional
 * ApkItemClickListener is told about it.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivitor.tw.R;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.bean.download.DownloadInfo;
import com.brivitor.tw.util.FormatUtils;
import com.brivitor.tw.util.ToastUtil;

import java.util.List;
import java.util.Map;

public class ApkExpandableAdapter extends BaseExpandableListAdapter{

    /**
     * Each key in groupList needs a non-null list here, since the count, item and click lookups
     * below index it without a null check.
     */
    private Map<String,List<DownloadInfo>> childMap;
    private List<String> groupList;
    private Context context;
    private ApkItemClickListener listener;

    public ApkExpandableAdapter(Map<String,List<DownloadInfo>> childMap, List<String> groupList, Context context){
        this.childMap = childMap;
        this.groupList = groupList;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Position goes to key, then key to list: with groupList ["Apps","Games"] and four items
        // under "Games", getChildrenCount(1) returns 4.
        return childMap.get(groupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childMap.get(groupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // getCombinedChildId packs the group and child positions into one long, so an id names a
        // position, not a particular item.
        return getCombinedChildId(groupPosition,childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder ;
        // Only a newly inflated row looks up its title view; a recycled row gets the holder stored
        // in its tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_upload_apk_group,parent,false);
            viewHolder = new GroupViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.upload_group_text);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Shows the key with its child count, for example Games(4).
        viewHolder.title.setText(groupList.get(groupPosition)+"("+ getChildrenCount(groupPosition)+")");
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder ;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_upload_apk_child,parent,false);
            holder = new ChildViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.upload_child_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.upload_child_icon);
            holder.name = (TextView) convertView.findViewById(R.id.upload_apk_name);
            holder.size = (TextView) convertView.findViewById(R.id.upload_apk_size);

            holder.checkBox = (TextView) convertView.findViewById(R.id.check_box);
            convertView.setTag(holder);
        }else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // A fresh listener is set on every bind because rows are recycled. It captures this bind's
        // positions and looks the item up again on each tap.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The DownloadInfo selected flag is the selection state, and the checkbox only
                // mirrors it. Deselecting gives back one slot and this file's size.
                if(childMap.get(groupList.get(groupPosition)).get(childPosition).isSelected()){
                    childMap.get(groupList.get(groupPosition)).get(childPosition).setSelected(false);
                    holder.checkBox.setSelected(false);
                    UploadActivity.selectedCount--;
                    UploadActivity.selectedSize -= childMap.get(groupList.get(groupPosition)).get(childPosition).getSize();
                }else {
                    // The limits are checked against the total before this file is added. With two
                    // files chosen and selectedSize not over 1000 MB, a third is accepted whatever
                    // its size, while a fourth is refused by the count check.
                    if (UploadActivity.selectedCount < 3 && !FormatUtils.exceedsMegabytes(UploadActivity.selectedSize,1000)){
                        childMap.get(groupList.get(groupPosition)).get(childPosition).setSelected(true);
                        holder.checkBox.setSelected(true);
                        UploadActivity.selectedCount++;
                        UploadActivity.selectedSize += childMap.get(groupList.get(groupPosition)).get(childPosition).getSize();
                    }else {
                        // A refused pick leaves the flag, the checkbox and both counters as they
                        // were.
                        ToastUtil.showToast(context,"上传文件数量不能超过3个或大于1G");
                    }
                }
                // Runs after the state change, whether the pick was accepted or refused.
                if (listener != null){
                    listener.onChildClick(view,childPosition,groupPosition);
                }
            }
        });
        // A recycled row may still show another item's checkbox, so the state is reset from this
        // item's flag on every bind.
        if(childMap.get(groupList.get(groupPosition)).get(childPosition).isSelected()){
            holder.checkBox.setSelected(true);
        }else {
            holder.checkBox.setSelected(false);
        }

        List<DownloadInfo> list = childMap.get(groupList.get(groupPosition));
        if (list != null && list.size()>0 && childPosition < list.size()){
            final DownloadInfo info = list.get(childPosition);
            if (info != null){
                String name = info.getName();
                String size = info.getSizeText();
                if (info.getIconPath() != null){
                    // The icon is loaded from the local file path in getIconPath. The application
                    // context ties the request to the app rather than the activity.
                    Glide.with(context.getApplicationContext()).load("file://"+info.getIconPath()).into(holder.icon);
                }else {
                    // Also replaces any icon a recycled row still holds.
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                }
                holder.name.setText(name);
                holder.size.setText(size);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are reported as not selectable; selection here is handled by the row layout's
        // click listener instead.
        return false;
    }

    /**
     * Caches a child row's views in its tag so findViewById runs once per inflated row.
     */
    class ChildViewHolder {
        private RelativeLayout layout;
        private ImageView icon;
        private TextView name;
        private TextView size;
        private TextView checkBox;
    }

    class GroupViewHolder {

        private TextView title;
    }

    /**
     * Called after each child-row tap, with the child position before the group position.
     */
    public interface ApkItemClickListener{
        void onChildClick(View view,int childPosition,int groupPosition);
    }
    public void setListener(ApkItemClickListener listener){
        this.listener = listener;
    }
}

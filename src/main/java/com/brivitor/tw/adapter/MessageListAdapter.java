/*
 * Binds a list of Message notices to rows, putting the notice text in the content view and the
 * creation time string in the title. Binding a row whose user-notice status is "0" also asks the
 * server, through ServerApi.updateUserNotice, to mark that notice read. Scrolling an unread notice
 * into view is therefore what marks it read. Each request carries the createTime timestamp given
 * to the constructor.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.Message;
import com.brivitor.tw.widget.AutoAlignTextView;

import java.sql.Timestamp;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter {

    private List<Message> messages;
    private Context context;
    /**
     * Handed to every ApiRequest that markNoticeRead builds.
     */
    private Timestamp createTime;
    private String defaultStatus = "1";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessageViewHolder((MessageViewHolder) holder,position);
    }

    public MessageListAdapter(Context context, List messages, Timestamp createTime){
        this.context = context;
        this.messages = messages;
        this.createTime = createTime;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType){
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message_list, parent,  false));
    }

    public void bindMessageViewHolder(final MessageViewHolder holder, final int position){
        // Row content is set only when the list is non-empty and the item is non-null.
        if (messages != null && messages.size()>0){
            Message message = messages.get(position);
            if (message != null){

                String notice = message.getNoticeContent();
                if (!TextUtils.isEmpty(notice)){
                    holder.content.setText(notice);
                } else {
                    // Clears text that a recycled row may still hold.
                    holder.content.setText("");
                }

                String noticeTime = message.getCreateTime();
                if (!TextUtils.isEmpty(noticeTime)){
                    holder.title.setText(noticeTime);
                }
                String status = message.getUserNoticeStatus();

                // "0" marks an unread notice
                if (status.equals("0")){
                    // The position is logged only while BriviTor.verboseLog is set.
                    if (BriviTor.verboseLog){
                        Log.d("message", "当前："+position);
                    }
                    // Nothing in this adapter changes the message's status, so each later bind of
                    // the same row sends the request again.
                    markNoticeRead(message.getUserNoticeId(),message.getNoticeId());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        AutoAlignTextView content;
        TextView time;

        public MessageViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.notice_title);
            content = (AutoAlignTextView) itemView.findViewById(R.id.notice_text);
            time = (TextView) itemView.findViewById(R.id.notice_time);
        }
    }

    /**
     * Sends the update only while the list is non-empty. Error replies go to ApiRequest's default
     * onErrorCode handling, and a success needs nothing extra here.
     */
    public void markNoticeRead(int userNoticeId,int noticeId){
        if (messages.size() != 0){
            ServerApi.getInstance().updateUserNotice(context, userNoticeId, noticeId, new ApiRequest(createTime) {
                @Override
                public void onErrorCode(JSONObject jsonResult) {
                    super.onErrorCode(jsonResult);
                }
            });
        }
    }
}

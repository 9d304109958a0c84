/*
 * Fetches the signed-in user's notices once, when the screen opens, and shows them in a
 * RecyclerView. The messages list is shared by reference with MessageListAdapter, so the request
 * callback fills it in place and then notifies the adapter. An empty result shows the empty label
 * instead of rows. A server error that NetworkUtil treats as a session problem sends the user to
 * LoginActivity and closes this screen. Any other error, or a failed connection, only shows a
 * toast.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.R;
import com.brivitor.tw.adapter.MessageListAdapter;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.bean.Message;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The notice list of the drawer's Messages row. Binding an unread notice marks it read on the
 * server (MessageListAdapter); MainActivity refreshes the unread badge when this screen returns.
 */
public class MessageListActivity extends BaseActivity {
    /**
     * The same list object is passed to the adapter and filled in place by parseMessages, so it is
     * refilled rather than replaced.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessageListAdapter adapter;
    private TextView emptyView;
    /**
     * Creation time of the screen, the base for the runTime sent with the request.
     */
    private String startTime;

    public static Intent createIntent(Context context) {
        return new Intent(context, MessageListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        setTitleText(R.id.title_text, getString(R.string.main_messages));
        startTime = TimeUtil.getCurrentTime();
        emptyView = (TextView) findViewById(R.id.message_empty);
        RecyclerView list = (RecyclerView) findViewById(R.id.message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new MessageListAdapter(this, messages, createTime);
        list.setAdapter(adapter);
        requestMessages();
    }

    private void requestMessages() {
        // Seconds between onCreate and now. The only call comes straight from onCreate, so this is
        // normally about 0: created at 10:00:00 and requested in the same second gives "0".
        String runTime = String.valueOf(TimeUtil.elapsedSeconds(TimeUtil.getCurrentTime(), startTime));
        ServerApi.getInstance().getUserNoticePage(this, FileUtil.readUuid(BriviTor.hiddenFilePath), FileUtil.getSession(this),
                runTime, "messageListActivity", new ApiRequest(createTime, "get message list") {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        // Every callback checks isResponseValid first and returns when it fails,
                        // so no view is touched for an answer the check rejects.
                        if (!isResponseValid(this)) {
                            return;
                        }
                        ResponseParser.getInstance().parseMessages(response, messages);
                        // The empty label is switched before the adapter is notified, so label and
                        // rows change in the same pass.
                        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorCode(JSONObject response) {
                        super.onErrorCode(response);
                        if (!isResponseValid(this)) {
                            return;
                        }
                        // A session error replaces this screen with the login screen, and finish
                        // keeps it out of the back stack.
                        if (NetworkUtil.handleSessionResult(MessageListActivity.this, response)) {
                            launchActivity(LoginActivity.newIntent(MessageListActivity.this));
                            finish();
                        } else {
                            ToastUtil.showToast(MessageListActivity.this, response.getString("resultInfo"));
                        }
                    }

                    @Override
                    public void onFailure(String errorStr) {
                        super.onFailure(errorStr);
                        if (isResponseValid(this)) {
                            ToastUtil.showToast(MessageListActivity.this, getString(R.string.connect_to_server_fail));
                        }
                    }
                });
    }
}

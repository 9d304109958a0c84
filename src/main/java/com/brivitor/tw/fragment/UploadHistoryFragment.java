/*
 * Fetches the upload history for the pad code held by UploadActivity and shows it as a one-column
 * list, or shows a message in the loading panel when there is nothing to show. createView binds
 * the views and then calls loadUploadHistory. The request callback passes resultInfo to
 * parseUploadHistory, which rebuilds the shared uploadHistory list and then calls showLoadingState
 * and showHistoryList. Every failure path, network or parse, ends in showLoadingState(false, ...),
 * so the message panel replaces any earlier list.
 */
package com.brivitor.tw.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.adapter.UploadHistoryAdapter;
import com.brivitor.tw.api.ResponseParseException;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.UpHistoryBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传历史记录
 */
public class UploadHistoryFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private UploadHistoryAdapter adapter;
    /**
     * Reused across loads; parseUploadHistory clears it before refilling, so a second load does
     * not append duplicates.
     */
    private List<UpHistoryBean> uploadHistory = new ArrayList<UpHistoryBean>();
    private String padCode;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_history, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_upfile_history);
        loadingText = (TextView) view.findViewById(R.id.load_tv);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);

        // Read from a static field at view creation, so UploadActivity must have set it before
        // this view is built; later changes are not seen until the view is recreated.
        padCode = UploadActivity.padCode;

        // Runs after the view lookups because every callback path ends in showLoadingState, which
        // touches those views.
        loadUploadHistory();

        return view;
    }

    /**
     * 上传历史记录
     */
    public void loadUploadHistory(){
        ServerApi.getInstance().getUploadFileList(context, padCode, new ApiRequest(createdAt, "getUpHistory") {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // A missing resultInfo gives null here, and parseUploadHistory then throws inside
                // its try and shows the error text.
                JSONObject jsonObject = response.getJSONObject("resultInfo");
                parseUploadHistory(jsonObject);

            }

            @Override
            public void onErrorCode(JSONObject jsonObject) {
                super.onErrorCode(jsonObject);
                showLoadingState(false,"eerrot data");
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                showLoadingState(false, msg);
            }
        });
    }

    /**
     * 解析
     */
    private void parseUploadHistory(JSONObject jsonObject) {
        try {
            JSONArray uploadList = jsonObject.getJSONArray("uploadList");

            // getJSONArray gives null when the key is absent; throwing sends this case to the same
            // catch that handles malformed items.
            if (uploadList == null ) {
                throw new ResponseParseException("parse message error with KEY resultInfo");
            }

            uploadHistory.clear();
            if (uploadList.size()>0) {
                for (int i = 0; i < uploadList.size(); i++) {
                    JSONObject upFile =  uploadList.getJSONObject(i);
                    String createTimeStr = upFile.getString("createTimeStr");
                    String fileName = upFile.getString("fileName");
                    // getInteger returns a boxed value, so a missing fileSize or uploadId unboxes
                    // null and throws; one bad item fails the whole list instead of being skipped.
                    int fileSize = upFile.getInteger("fileSize");
                    int uploadId = upFile.getInteger("uploadId");
                    String uploadStatus = upFile.getString("uploadStatus");
                    String uploadStatusStr = upFile.getString("uploadStatusStr");

                    UpHistoryBean historyItem = new UpHistoryBean(createTimeStr, fileName, fileSize, uploadId, uploadStatus, uploadStatusStr);

                    uploadHistory.add(historyItem);
                }

                // An empty array takes the else branch instead and keeps the list hidden behind
                // "no data".
                showLoadingState(true,"");
                showHistoryList(uploadHistory);
            }else{
                showLoadingState(false,"no data");
            }

        } catch (Exception e) {
            Log.d("brivitorParser", "UpHistoryBean json error" + e.getMessage());
            showLoadingState(false,"eerrot data");
        }
    }

    /**
     * 显示历史列表
     */
    private void showHistoryList(List<UpHistoryBean> history) {
        // A new adapter is built on each successful load over the same list instance; item clicks
        // do nothing.
        adapter = new UploadHistoryAdapter(context, history, new UploadHistoryAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, Object data, int position) {

            }
        });
        // A single vertical span makes the staggered grid lay items out as a plain list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 显示刷新控件
     *
     * @param hasData 是否有数据
     * @param tip    提示数据
     */
    private void showLoadingState(boolean hasData, String tip) {
        // Only the false branch sets text, so with true the previous tip stays in the hidden
        // TextView.
        if (hasData) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);//显示文子信息

            loadingText.setText(tip);
        }
    }
}

/*
 * Runs an upload screen for one pad, whose code arrives in the "mPadCode" intent extra. Three tab
 * pages let the user pick apps or files, and a list above them shows uploads in progress. A pick
 * calls uploadSelection, which merges the records already stored for the pad with the new picks on
 * a worker thread and hands the list back through uiHandler. The handler accepts at most one file,
 * checks its size, saves it to UploadFileStore and starts ResumeUploader. The uploader's listener
 * updates row progress and posts success or failure codes back to the same handler, and the public
 * static selection counters are reset to zero on destroy.
 */
package com.brivitor.tw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.FragmentListPagerAdapter;
import com.brivitor.tw.adapter.UploadChildAdapter;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.bean.download.DownloadInfo;
import com.brivitor.tw.bean.download.ResumeUploader;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.bean.download.UpFileBean;
import com.brivitor.tw.bean.download.UploadFailureStore;
import com.brivitor.tw.bean.download.UploadFileQuery;
import com.brivitor.tw.bean.download.UploadFileStore;
import com.brivitor.tw.fragment.UploadAppFragment;
import com.brivitor.tw.fragment.UploadFileFragmentV1;
import com.brivitor.tw.fragment.UploadHistoryFragmentV1;
import com.brivitor.tw.util.FormatUtils;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class UploadActivityV1 extends BaseActivity {

    /**
     * Public and static, so it outlives this screen; onCreate sets it from the intent, and it keys
     * the stored records and every upload.
     */
    public static String padCode;

    private static int placeholderFlag = 1793;
    /**
     * Marker total that getTotalUploadSize returns when any file has length zero; the handler
     * compares against it to show the file-not-found toast.
     */
    private static int invalidSize = 2049;

    private ImageView backButton;
    private TextView uploadingText;
    private LinearLayout uploadingLayout;
    private RecyclerView uploadRecyclerView;
    private MyViewPager viewPager;
    private UploadChildAdapter uploadAdapter;
    private List<Fragment> fragments;
    private UploadAppFragment appFragment;
    private UploadFileFragmentV1 fileFragment;
    private UploadHistoryFragmentV1 historyFragment;
    private Intent intent;
    /**
     * Rows shown in the uploading list; the adapter is built on this exact list object, so
     * replacing the reference needs initUploadAdapter again.
     */
    public List<UpFileBean> uploadingList;

    private String appsTitle;
    private String filesTitle;
    private String historyTitle;
    /**
     * Passed into each new UpFileBean; uploadSelection sets it to "1" before every load.
     */
    private String autoInstall;

    /**
     * Static, so it survives the screen; cleared after a pick is accepted and again in onDestroy.
     */
    public static long selectedSize = 0;

    public static long selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three fragments are created before initViews because it adds them to the pager list
        // and the upload listener calls historyFragment.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_activity);
        intent = getIntent();
        padCode = intent.getStringExtra("mPadCode");
        // These titles are the ones initViews copies into tabNames.
        appsTitle = context.getResources().getString(R.string.apps);
        filesTitle = context.getResources().getString(R.string.files);
        historyTitle = context.getResources().getString(R.string.history);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appFragment = new UploadAppFragment();
        fileFragment = new UploadFileFragmentV1();
        historyFragment = new UploadHistoryFragmentV1();
        initViews();
    }

    private View[] tabViews;
    private String[] tabNames = {appsTitle, filesTitle, historyTitle};
    /**
     * 初始化视图.
     */
    private void initViews() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        uploadRecyclerView = (RecyclerView) findViewById(R.id.expandable_uplist_view);
        uploadingLayout = (LinearLayout) findViewById(R.id.ll_uploading);
        uploadingText = (TextView) findViewById(R.id.tv_upload);
        // Swiping is off, so the tab clicks below are the only way to change page.
        viewPager.setSwipeEnabled(false);
        fragments = new ArrayList<>();
        // Rebuilt here because the field initializer ran before onCreate read the three titles.
        tabNames = new String[]{appsTitle, filesTitle, historyTitle};
        fragments.add(appFragment);
        fragments.add(fileFragment);
        fragments.add(historyFragment);
        // A limit of 3 keeps every page built while another tab is shown, so the fragment
        // references held here stay live.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
        tabViews = new View[3];
        tabViews[0] = findViewById(R.id.tab_app);
        tabViews[1] = findViewById(R.id.tab_file);
        tabViews[2] = findViewById(R.id.tab_history);
        for (int i = 0; i < tabViews.length; i++) {
            TextView textView = (TextView) tabViews[i].findViewById(R.id.indicator_text);
            textView.setTextSize(15);
            TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
            textView.setText(tabNames[i]);
            // Only the first tab starts selected, matching the pager's initial page 0.
            if (i == 0) {
                textView.setSelected(true);
                tabUnderline.setSelected(true);
                setTabUnderline(tabUnderline);
            }
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(tab);
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabViews.length; i++) {
                    TextView textView = (TextView) tabViews[i].findViewById(R.id.indicator_text);
                    TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
                    // Selecting page 2, for example, marks tab 2's text and underline selected and
                    // clears tabs 0 and 1.
                    textView.setSelected(i == position);
                    tabUnderline.setSelected(i == position);
                    setTabUnderline(tabUnderline);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Records already stored for this pad are loaded at start, so unfinished uploads reappear
        // in the list.
        uploadingList = UploadFileQuery.getInstance(context).query(padCode);
        initUploadAdapter();
        if (uploadingList.size() > 0) {
            if (uploadingList != null && uploadingList.size() > 0) {
                uploadingLayout.setVisibility(View.VISIBLE);
                uploadingText.setText(context.getResources().getString(R.string.uploading));
            } else {
                uploadingLayout.setVisibility(View.GONE);
            }

        }


        ResumeUploader.setListener(new ResumeUploader.UploadListener() {
            @Override
            public void onUploadProgress(UpFileBean upFile, long uploadedBytes, long totalBytes) {
                Log.d("upFile", "onProgress");
                if (uploadAdapter == null || uploadAdapter.getViewHolders() == null) {
                    Log.d("upFile", "mAdapter == null||mAdapter.getListHolder() == null");
                    return;
                }
                // Progress is matched to a row by file path; a path not in uploadingList leaves
                // position at -1 and nothing is refreshed.
                String path = upFile.getUpFile().getPath();
                int position = -1;
                for (int i = 0; i < uploadingList.size(); i++) {
                    if (uploadingList.get(i).getUpFile().getPath().equals(path)) {
                        position = i;
                        break;
                    }
                }
                Log.d("upFile", "position:" + position);
                if (position != -1) {
                    // A row beyond the adapter's holder list gets no direct progress update, but
                    // the list is still refreshed.
                    if (position < uploadAdapter.getViewHolders().size()) {
                        Log.d("upFile", "mAdapter.setProgress");
                        uploadAdapter.setProgress(uploadAdapter.getViewHolders().get(position), uploadedBytes, totalBytes);
                    }
                    UploadActivityV1.this.refreshAdapter(uploadAdapter);
                }
            }

            @Override
            public void onUploadComplete(final UpFileBean upFile) {
                // History is reloaded before the success is handed to the handler or, with the
                // screen gone, deleted from the store.
                historyFragment.loadUploadHistory();
                if (uiHandler != null) {
                    Message message = uiHandler.obtainMessage();
                    // upload succeeded
                    message.what = 4370;
                    message.obj = upFile;
                    uiHandler.sendMessage(message);
                } else {
                    // The screen is gone: the finished record leaves the store here, so it can't
                    // block this pad's later uploads.
                    UploadFileStore.getInstance(BriviTor.appInstance).delete(upFile);
                }
            }

            @Override
            public void onUploadError(String errorMsg, UpFileBean upFile) {
                // uiHandler is null after onDestroy, so a late error posts nothing.
                if (uiHandler != null) {
                    Message message = uiHandler.obtainMessage();
                    // upload failed
                    message.what = 4371;
                    message.obj = upFile;
                    uiHandler.sendMessage(message);
                }
                historyFragment.loadUploadHistory();

            }
        });
    }
    /**
     *  选择好了文件.
     */
    public void uploadSelection() {
        // Every pick goes through the full load, merge and check path; autoInstall is fixed to "1"
        // first so the new records carry it.
        autoInstall = "1";
        loadUploadList();
    }

    /**
     * Created with no Looper, so it is bound to the thread that builds the activity. Codes: 9239
     * carries the merged list, 92398 follows selection clearing, 82398 means nothing to upload,
     * 4370 and 4371 carry a finished or failed UpFileBean, 4369 does nothing.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 9239){
                // The list loadUploadList built on its worker becomes uploadingList here.
                uploadingList = (List<UpFileBean>) msg.obj;
                // The count includes records already stored for the pad, so a pick made while an
                // earlier record remains is refused: one stored plus one new gives 2.
                if (uploadingList.size() > 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.upload_more_one), Toast.LENGTH_SHORT).show();
                } else {
                    // The checks run in order: over 2000 MB, then zero, then the zero-length
                    // marker. For one file of 0 bytes, getTotalUploadSize returns 2049 and the
                    // file-not-exist toast shows.
                    if (FormatUtils.exceedsMegabytes(getTotalUploadSize(), 2000)) {
                        Toast.makeText(context, context.getResources().getString(R.string.upload__more_large), Toast.LENGTH_SHORT).show();
                    } else if (getTotalUploadSize() == 0L) {
                        Toast.makeText(context, context.getResources().getString(R.string.chose_empty), Toast.LENGTH_SHORT).show();
                    } else if (getTotalUploadSize() == invalidSize) {
                        Toast.makeText(context, context.getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
                    } else {
                        // The fragments' selections are cleared on a worker, and the display
                        // refresh for that comes back as 92398.
                        ThreadOperator.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (fileFragment != null) {
                                    fileFragment.clearSelection();
                                }
                                if (appFragment != null) {
                                    appFragment.clearSelection();
                                }

                                UploadActivityV1.selectedCount = 0;
                                UploadActivityV1.selectedSize = 0;

                                if (uiHandler != null) {
                                    uiHandler.sendEmptyMessage(92398);
                                }
                            }
                        });

                        if (uploadingList.size() > 1) {
                            Toast.makeText(context, context.getResources().getString(R.string.upload_more_one), Toast.LENGTH_SHORT).show();
                        } else {
                            // Each accepted record is saved before its upload starts, so it is in
                            // the store when onUploadSuccess or onUploadFailed deletes it.
                            for (UpFileBean bean : uploadingList) {
                                UploadFileStore.getInstance(context).save(bean);
                            }
                            // Rebuilt because uploadingList is now the new list object that
                            // loadUploadList built.
                            initUploadAdapter();
                            if (uploadingList.size() > 0) {
                                if (uploadingList != null && uploadingList.size() > 0) {
                                    uploadingLayout.setVisibility(View.VISIBLE);
                                } else {
                                    uploadingLayout.setVisibility(View.GONE);
                                }
                                startUploads();
                            }
                        }
                    }
                }
            } else if (msg.what == 92398) {
                // Both fragments show an empty selection again once their selections are cleared.
                if (fileFragment != null) {
                    fileFragment.notifyAdapterChanged();
                    fileFragment.showSelection(0L, null);
                }
                if (appFragment != null) {
                    appFragment.notifyAdapterChanged();
                    appFragment.showSelection(0L, null);
                }
            } else if (msg.what == 82398) {
                // Reached when the merged list is empty: nothing stored for the pad and nothing
                // picked.
                ToastUtil.showToast(UploadActivityV1.this, context.getResources().getString(R.string.please_upload));
            }else if (msg.what == 4370) {
                UpFileBean upFile = (UpFileBean) msg.obj;
                // Both upload outcomes are handled on the handler's thread, since the listener
                // posts them here.
                onUploadSuccess(upFile);
            } else if (msg.what == 4371) {
                Log.d("upFile", "上传失败");
                UpFileBean upFile = (UpFileBean) msg.obj;
                onUploadFailed(upFile);
            } else if (msg.what == 4369) {

            }
        }
    };

    /**
     * A one-column vertical staggered grid acts as a plain list. Each call replaces the adapter,
     * so the view holders that progress updates use are rebuilt.
     */
    private void initUploadAdapter() {
        uploadAdapter = new UploadChildAdapter(context, uploadingList, new UploadChildAdapter.OnChildClickListener() {
            @Override
            public void onClick(View view, Object data, int position) {
            }
        });
        uploadRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        uploadRecyclerView.setAdapter(uploadAdapter);
    }


    /**
     * 同时上传多个文件
     */
    private void startUploads() {
        // Each eligible record gets its own ResumeUploader, so several can run at once, and
        // uiHandler is passed to each one.
        String uploadUrl = ServerConfig.mainUrl + "/osfingerupload";
        for (UpFileBean uploadFile : uploadingList) {
            // New records get state 7 in loadUploadList, so they pass this test; the state is set
            // to 9 before the upload is handed off.
            if (uploadFile.getUpFileState() >= 7) {//带开始状态
                Log.d("upFile", "start：" + "return:::" + uploadFile.getFileName());
                uploadFile.setUpFileState(9);
                ResumeUploader
                        .create(context, uploadUrl, uiHandler).upload(padCode, uploadFile);
            }
        }
    }

    /**
     * Each time the task list changes, need to query the database.
     */
    public void loadUploadList() {
        // The store query runs on the calling thread; the worker then extends the returned list,
        // which becomes the new uploadingList. One stored record plus two new paths gives three
        // entries.
        final List<UpFileBean> collected = UploadFileStore.getInstance(context).queryByPadCode(padCode);
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                if (appFragment != null) {
                    List<DownloadInfo> apps = appFragment.getSelectedApps();
                    // A null selection from either fragment ends the task without posting any
                    // message.
                    if (apps == null) return;
                    for (DownloadInfo app : apps) {
                        UpFileBean upFileBean = new UpFileBean(app.getFile().getPath(), app.getName(), app.getIconPath(), padCode, autoInstall);//创建UpFileBean对象
                        upFileBean.setUpFileState(7);
                        // Paths already in the list are skipped, so picking a file that is stored
                        // or already picked adds nothing.
                        if (!ResumeUploader.containsPath(upFileBean.getUpFile().getPath(), collected)) {
                            collected.add(upFileBean);
                            Log.d("upFile", "添加" + upFileBean.getFileName() + "到上传列表");
                        }
                    }
                }
                if (fileFragment != null) {
                    List<DownloadInfo> files = fileFragment.getSelectedFiles();
                    if (files == null) return;
                    for (DownloadInfo file : files) {
                        UpFileBean upFileBean = new UpFileBean(file.getFile().getPath(), file.getName(), file.getIconPath(), padCode, autoInstall);//创建UpFileBean对象
                        upFileBean.setUpFileState(7);
                        if (!ResumeUploader.containsPath(upFileBean.getUpFile().getPath(), collected)) {
                            collected.add(upFileBean);
                            Log.d("upFile", "添加" + upFileBean.getFileName() + "到上传列表");
                        }
                    }
                }
                // A non-empty list goes back as 9239; an empty one posts 82398 for the
                // please-upload toast.
                if (collected.size() > 0) {
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(9239, collected).sendToTarget();
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(82398);
                    }
                }
            }
        });
    }

    /**
     * 当前所有上传文件的大小.
     */
    public long getTotalUploadSize() {
        // Lengths are summed in bytes, and the first zero-length entry replaces the total with
        // invalidSize and stops the loop. Lengths 100 and 200 give 300; lengths 100 and 0 give
        // 2049.
        long totalSize = 0;
        for (int i = 0; i < uploadingList.size(); i++) {
            if (uploadingList.get(i).getFileLength() == 0) {
                totalSize = invalidSize;
                break;
            }
            totalSize = totalSize + uploadingList.get(i).getFileLength();
        }
        return totalSize;
    }

    private void setTabUnderline(TextView tabUnderline) {
        tabUnderline.setBackgroundResource(R.drawable.selector_tab_underline);
        ViewGroup.LayoutParams params = tabUnderline.getLayoutParams();
        // These sizes are in pixels, the unit layout params take.
        params.width = 70;
        params.height = 7;
        tabUnderline.setLayoutParams(params);
    }


    /**
     * Branches on UploadActivity.selectedCount. Zero or less clears the buttons. Exactly 1, with a
     * total of at most 2000 MB, enables them. Anything else shows selectedCount beside the formatted
     * total.
     */
    public void updateUploadButtons() {

        if (UploadActivity.selectedCount <= 0L) {
            if (appFragment != null) {
                appFragment.showSelection(0L, null);
            }
            if (fileFragment != null) {
                fileFragment.showSelection(0L, null);
            }
        } else if (UploadActivity.selectedCount <= 1L && !FormatUtils.exceedsMegabytes(UploadActivity.selectedSize, 2000)) {
            // Formatter.formatFileSize turns the byte count into a short locale-aware string such
            // as "1.5 MB".
            String formattedSize = Formatter.formatFileSize(UploadActivityV1.this, UploadActivity.selectedSize);
            if (appFragment != null) {
                appFragment.showSelectionReady(selectedCount, formattedSize);
            }
            if (fileFragment != null) {
                fileFragment.showSelectionReady(selectedCount, formattedSize);
            }
        } else {
            String formattedSize = Formatter.formatFileSize(UploadActivityV1.this, UploadActivity.selectedSize);
            if (appFragment != null) {
                appFragment.showSelection(selectedCount, formattedSize);
            }
            if (fileFragment != null) {
                fileFragment.showSelection(selectedCount, formattedSize);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Without this reset, the static counters would carry this screen's selection into the
        // next one.
        selectedCount = 0L;
        selectedSize = 0L;
        if (uiHandler != null) {
            // Queued messages are dropped and the handler is nulled, so worker tasks that check
            // it stop posting after destroy.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        super.onDestroy();
    }

    /**
     * The record leaves the pending store, the failure store and the list. When the last one goes,
     * the finished toast shows and the uploading area hides.
     */
    private void onUploadSuccess(final UpFileBean upFile) {
        Log.d("upFile", "upBug_上传成功_uploadingList.size()" + uploadingList.size());
        UploadFileStore.getInstance(BriviTor.appInstance).delete(upFile);
        UploadFailureStore.getInstance(BriviTor.appInstance).remove(upFile);
        if (uploadingList.contains(upFile)) {
            uploadingList.remove(upFile);
        }
        if (uploadingList.size() <= 0) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.upload_finish));
            uploadingLayout.setVisibility(View.GONE);
            uploadingList.clear();
        }
        refreshAdapter(uploadAdapter);
    }

    /**
     * A failed record is dropped from the pending store and the list, and the uploading area hides
     * even if other records remain; the history tab is reloaded to show the failure.
     */
    private void onUploadFailed(UpFileBean upFile) {
        UploadFileStore.getInstance(BriviTor.appInstance).delete(upFile);
        if (uploadingList.contains(upFile)) {
            uploadingList.remove(upFile);
        }
        historyFragment.loadUploadHistory();
        refreshAdapter(uploadAdapter);
        uploadingLayout.setVisibility(View.GONE);
        uiHandler.sendEmptyMessage(4369);
    }

    /**
     * 刷新列表.
     */
    private void refreshAdapter(UploadChildAdapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Log.d("adapter", adapter.toString());
        }
    }
}

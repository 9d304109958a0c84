/*
 * Runs the upload screen for one pad, whose code arrives as the "mPadCode" extra: three pager
 * pages (apps, files, history) with tab headers, and a list of uploads in progress.
 * collectUploadFiles gathers selected items on a worker thread and hands them to the handler. The
 * handler checks count and size, stores the beans, rebuilds the list and starts ResumeUploader
 * tasks. Uploader callbacks arrive through a static listener: progress updates rows directly,
 * while completion and errors become handler messages that edit the list and views. The static
 * selectedCount and selectedSize drive updateUploadButtons and are reset after a submission and in
 * onDestroy.
 */
package com.brivitor.tw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.OrientationHelper;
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
import com.brivitor.tw.fragment.AppUploadFragment;
import com.brivitor.tw.fragment.UploadFileFragment;
import com.brivitor.tw.fragment.UploadHistoryFragment;
import com.brivitor.tw.util.FormatUtils;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class UploadActivity extends BaseActivity {

    private ImageView backButton;
    private Intent intent;
    /**
     * Static: holds the pad code set by the latest onCreate, and the worker runnables, stores and
     * uploads read it.
     */
    public static String padCode;
    /**
     * Static selection totals read by updateUploadButtons; a successful submission and onDestroy
     * both set them back to 0.
     */
    public static long selectedCount = 0;
    public static long selectedSize = 0;
    private List<Fragment> fragments;
    private String appsTitle;
    private AppUploadFragment appFragment;
    private String filesTitle;
    private UploadFileFragment fileFragment;
    private String historyTitle;
    private UploadHistoryFragment historyFragment;
    private MyViewPager viewPager;
    private String[] tabTitles = new String[]{appsTitle, filesTitle, historyTitle};
    private View[] tabViews;

    private String autoInstall;
    private RecyclerView uploadRecyclerView;
    /**
     * The pad's uploads, in adapter order. A 9239 message replaces it with a new list object, and
     * success or failure handling removes entries. Progress rows are matched to adapter holders by
     * index, so the order matters.
     */
    public List<UpFileBean> uploadingList;
    private UploadChildAdapter uploadAdapter;
    private LinearLayout uploadingLayout;
    private TextView uploadingTip;
    private static int reservedStateCode = 0x701;
    /**
     * Sentinel that getTotalSize returns when a listed file has length 0; the handler compares the
     * total against it to show the file-missing message.
     */
    private static int invalidSizeCode = 0x801;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_activity);

        intent = getIntent();
        padCode = intent.getStringExtra("mPadCode");

        appsTitle = context.getResources().getString(R.string.apps);
        filesTitle = context.getResources().getString(R.string.files);
        historyTitle = context.getResources().getString(R.string.history);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadActivity.this.finish();
            }
        });

        // Created before initViewPager because the pager, the uploader listener and
        // collectUploadFiles all use these references.
        appFragment = new AppUploadFragment();
        fileFragment = new UploadFileFragment();
        historyFragment = new UploadHistoryFragment();

        initViewPager();
    }

    /**
     * Sets up the pages so that tabTitles, fragments and tabViews share indices: 0 apps, 1 files,
     * 2 history. It then loads this pad's stored uploads, builds the list adapter and registers
     * the uploader listener.
     */
    private void initViewPager() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        uploadRecyclerView = findViewById(R.id.expandable_uplist_view);
        uploadingLayout = findViewById(R.id.ll_uploading);
        uploadingTip = findViewById(R.id.tv_upload);

        viewPager.setSwipeEnabled(false);
        fragments = new ArrayList<>();
        tabTitles = new String[]{appsTitle, filesTitle, historyTitle};
        fragments.add(appFragment);
        fragments.add(fileFragment);
        fragments.add(historyFragment);
        // The limit equals the page count, so no fragment is destroyed when the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
        tabViews = new View[3];
        tabViews[0] = findViewById(R.id.tab_app);
        tabViews[1] = findViewById(R.id.tab_file);
        tabViews[2] = findViewById(R.id.tab_history);



        // Header i gets its label, a 15 sp text size and a tap listener for page i. Only header 0
        // starts selected, matching the pager's first page.
        for (int i = 0; i < tabViews.length; i++) {
            TextView indicatorText = (TextView) tabViews[i].findViewById(R.id.indicator_text);
            indicatorText.setTextSize(15f);
            TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
            indicatorText.setText(tabTitles[i]);
            if (i == 0) {
                indicatorText.setSelected(true);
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
                // All three headers are reset on each change, so only the header at position stays
                // selected.
                for (int i = 0; i < tabViews.length; i++) {
                    TextView indicatorText = (TextView) tabViews[i].findViewById(R.id.indicator_text);
                    TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
                    indicatorText.setSelected(i == position);
                    tabUnderline.setSelected(i == position);
                    setTabUnderline(tabUnderline);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Restores uploads already recorded for this pad. The in-progress area becomes visible
        // only when at least one exists. The tip text stays hidden until refreshUploadingView
        // shows it.
        uploadingList = UploadFileQuery.getInstance(context).query(padCode);
        setupUploadList();
        if (uploadingList.size() > 0) {
            if (uploadingList != null && uploadingList.size() > 0) {
                uploadingLayout.setVisibility(View.VISIBLE);
                uploadingTip.setText(context.getResources().getString(R.string.uploading));
                uploadingTip.setVisibility(View.GONE);
            } else {
                uploadingLayout.setVisibility(View.GONE);
            }
        }

        ResumeUploader.setListener(new ResumeUploader.UploadListener() {
            @Override
            public void onUploadProgress(UpFileBean upFileBean, long bytesWritten, long totalSize) {

                Log.d("upFile", "onProgress");
                // A row is found by comparing file paths, not bean identity, and its index then
                // picks the view holder. The bound check skips an index beyond the holders the
                // adapter currently keeps. With no adapter or holders, the update is only logged.
                if (uploadAdapter != null && uploadAdapter.getViewHolders() != null) {
                    String upFilePath = upFileBean.getUpFile().getPath();

                    int position = -1;
                    for (int i = 0; i < uploadingList.size(); i++) {
                        if (uploadingList.get(i).getUpFile().getPath().equals(upFilePath)) {
                            position = i;
                            break;
                        }
                    }
                    Log.d("upFile", "position:" + position);
                    if (position != -1) {

                        if (position < uploadAdapter.getViewHolders().size()){
                            Log.d("upFile", "mAdapter.setProgress");
                            uploadAdapter.setProgress(uploadAdapter.getViewHolders().get(position), bytesWritten, totalSize);
                        }

                        refreshUploadingView(uploadAdapter);
                    }

                }else {
                    Log.d("upFile", "mAdapter == null||mAdapter.getListHolder() == null");
                }

            }

            @Override
            public void onUploadComplete(final UpFileBean upFileBean) {

                // History is reloaded on every completion, whether or not the handler still
                // exists.
                historyFragment.loadUploadHistory();

                if (handler != null) {
                    final Message message = handler.obtainMessage();
                    message.what = 0x1112;
                    message.obj = upFileBean;
                    handler.sendMessage(message);
                } else {
                    // The screen is gone: the finished row leaves the store here, so it can't
                    // block this pad's later uploads.
                    UploadFileStore.getInstance(BriviTor.appInstance).delete(upFileBean);
                }


            }

            @Override
            public void onUploadError(String errorMessage, UpFileBean upFileBean) {

                // With no handler the error is only dropped: the store row stays and history is
                // not reloaded.
                if (handler != null) {
                    final Message message = handler.obtainMessage();
                    message.what = 0x1113;
                    message.obj = upFileBean;
                    handler.sendMessage(message);

                    historyFragment.loadUploadHistory();
                }
            }
        });
    }

    public void uploadSelection() {
        // Every bean built by collectUploadFiles is stamped with this autoInstall value.
        autoInstall = "1";

        collectUploadFiles();
    }

    /**
     * Creates a new adapter over the current uploadingList object on each call. It must run again
     * whenever uploadingList is replaced, because the old adapter keeps the old list.
     */
    private void setupUploadList() {

        Log.i("info", "所上传的apk:" + uploadingList.toString());

        uploadAdapter = new UploadChildAdapter(context, uploadingList, new UploadChildAdapter.OnChildClickListener() {
            @Override
            public void onClick(View v, Object object, int position) {

            }
        });

        uploadRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, OrientationHelper.VERTICAL));
        uploadRecyclerView.setAdapter(uploadAdapter);
    }

    private void startUploadTasks() {
        // Every upload goes to the same endpoint, built from the configured base URL.
        final String uploadUrl = ServerConfig.mainUrl + "/osfingerupload";

        for (UpFileBean bean : uploadingList) {
            // Only beans at state 7 or above are started, and each is set to 9 before its upload
            // call.
            if (bean.getUpFileState() >= 7) {
                Log.d("upFile", "start：return:::" + bean.getFileName());
                bean.setUpFileState(9);
                ResumeUploader.create(context, uploadUrl,handler).upload(padCode, bean);
            }
        }
    }

    /**
     * Reloads the stored list for the pad, then on a worker thread appends the selected apps and
     * files whose paths are not already listed. It then posts 9239 with a non-empty list, which
     * becomes uploadingList on the main thread, or 82398 for an empty one. A null selection list
     * returns early and posts nothing; a null app list also skips the files.
     */
    public void collectUploadFiles() {
        final List<UpFileBean> collected = UploadFileStore.getInstance(context).queryByPadCode(padCode);
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                if (appFragment != null) {
                    // UPLOAD APPS
                    List<DownloadInfo> apps = appFragment.getSelectedApps();
                    if (apps == null) {
                        return;
                    }
                    for (DownloadInfo info : apps) {
                        UpFileBean bean = new UpFileBean(info.getFile().getPath(),
                                info.getName(), info.getIconPath(), padCode, autoInstall);
                        // 7 is the lowest state that startUploadTasks picks up, so every newly
                        // built bean qualifies.
                        bean.setUpFileState(7);

                        // Matching is by path, so a file selected on both the apps and the files
                        // page is added only once.
                        if (!ResumeUploader.containsPath(bean.getUpFile().getPath(), collected)) {
                            collected.add(bean);
                            Log.d("upFile", "添加" + bean.getFileName() + "到上传列表");
                        }

                    }
                }
                if (fileFragment != null) {
                    // UPLOAD FILES
                    List<DownloadInfo> files = fileFragment.getSelectedFiles();
                    if (files == null) {
                        return;
                    }
                    for (DownloadInfo info : files) {
                        UpFileBean bean = new UpFileBean(info.getFile().getPath(),
                                info.getName(), info.getIconPath(), padCode, autoInstall);
                        bean.setUpFileState(7);
                        if (!ResumeUploader.containsPath(bean.getUpFile().getPath(), collected)) {
                            collected.add(bean);
                            Log.d("upFile", "添加" + bean.getFileName() + "到上传列表");
                        }


                    }
                }
                if (collected.size() > 0) {
                    if (handler != null) {
                        handler.obtainMessage(9239, collected).sendToTarget();
                    }
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(82398);
                    }
                }
            }
        });

    }

    /**
     * Sums the file lengths, but any length of 0 ends the loop and returns invalidSizeCode
     * instead. Example: lengths 300 and 200 return 500, while lengths 300 and 0 return
     * invalidSizeCode. An empty list returns 0.
     */
    public long getTotalSize() {
        long totalSize = 0l;
        for (int i = 0; i < uploadingList.size(); i++) {

            if(uploadingList.get(i).getFileLength()==0l){
                totalSize = invalidSizeCode;
                break;
            }

            totalSize += uploadingList.get(i).getFileLength();

        }
        return totalSize;
    }

    /**
     * Sets the underline to 70 by 7 raw layout pixels and applies the selector background, whose
     * look follows the selected state set by the caller.
     */
    private void setTabUnderline(TextView tabUnderline) {
        tabUnderline.setBackgroundResource(R.drawable.selector_tab_underline);

        ViewGroup.LayoutParams lp = tabUnderline.getLayoutParams();
        lp.width = 70;
        lp.height = 7;
        tabUnderline.setLayoutParams(lp);
    }

    public void updateUploadButtons() {

        // selectedCount at 0 or below resets both upload buttons. A value of 1 or less with a
        // total not above 2000 MB enables them. Everything else shows the count with the
        // formatted total.
        if (selectedCount <= 0) {
            // Both fragments are always given the same state, and a null fragment is skipped.
            if (appFragment != null) {
                appFragment.showSelection(0, null);
            }
            if (fileFragment != null) {
                fileFragment.showSelection(0, null);
            }

        } else if (selectedCount <= 1 && !FormatUtils.exceedsMegabytes(selectedSize, 2000)) {
            String formattedSize = Formatter.formatFileSize(this,
                    selectedSize);
            if (appFragment != null) {
                appFragment.showSelectionReady(selectedCount,
                        formattedSize);
            }
            if (fileFragment != null) {
                fileFragment.showSelectionReady(selectedCount,
                        formattedSize);
            }

        } else {
            String formattedSize = Formatter.formatFileSize(this,
                    selectedSize);
            if (appFragment != null) {
                appFragment.showSelection(selectedCount,
                        formattedSize);
            }
            if (fileFragment != null) {
                fileFragment.showSelection(selectedCount,
                        formattedSize);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The static totals outlive this instance, so they are cleared here. Removing queued
        // messages and nulling the handler makes later worker runnables and uploader callbacks
        // skip their messages, because each checks for null first.
        selectedCount = 0;
        selectedSize = 0;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there. Codes: 9239 a
     * new list to submit, 92398 refresh the cleared selections, 82398 nothing selected, 0x1112
     * upload finished, 0x1113 upload failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 9239) {
                // The new list replaces uploadingList before the checks run.
                uploadingList = (List<UpFileBean>) msg.obj;
                // The checks run in order: more than one item, a total above 2000 MB, a total of
                // 0, then a missing file. The first match shows a message, and nothing is saved or
                // started. Example: a list of two beans stops at the first check.
                if (uploadingList.size() > 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.upload_more_one), Toast.LENGTH_SHORT).show();
                } else if (FormatUtils.exceedsMegabytes(getTotalSize(), 2000)) {
                    Toast.makeText(context, context.getResources().getString(R.string.upload__more_large), Toast.LENGTH_SHORT).show();
                } else if (getTotalSize() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.chose_empty), Toast.LENGTH_SHORT).show();
                } else if (getTotalSize() == invalidSizeCode) {
                    Toast.makeText(context, context.getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
                } else {

                    // The selections are cleared on a worker thread, and 92398 is posted
                    // afterwards so the fragments refresh their adapters on the main thread.
                    ThreadOperator.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (fileFragment != null) {
                                fileFragment.clearSelection();
                            }
                            if (appFragment != null) {
                                appFragment.clearSelection();
                            }
                            selectedCount = 0;
                            selectedSize = 0;
                            if (handler != null) {
                                handler.sendEmptyMessage(92398);
                            }
                        }
                    });
                    if (uploadingList.size() > 1) {
                        Toast.makeText(context, context.getResources().getString(R.string.upload_more_one), Toast.LENGTH_SHORT).show();
                    } else {
                        // Each bean is saved before startUploadTasks runs, so its store row exists
                        // while the upload is under way; success or failure deletes it again.
                        for (UpFileBean upFileBean : uploadingList) {
                            UploadFileStore.getInstance(context).save(upFileBean);
                        }
                        // Rebuilt because uploadingList now refers to the new list object.
                        setupUploadList();
                        if (uploadingList.size()>0){
                            if (uploadingList != null && uploadingList.size() > 0) {
                                uploadingLayout.setVisibility(View.VISIBLE);
                            } else {
                                uploadingLayout.setVisibility(View.GONE);
                            }
                            startUploadTasks();
                        }
                    }
                }
            } else if (msg.what == 92398) { //清空选择
                if (fileFragment != null) {
                    fileFragment.notifyAdapterChanged();
                    fileFragment.showSelection(0, null);
                }
                if (appFragment != null) {
                    appFragment.notifyAdapter();
                    appFragment.showSelection(0, null);
                }
            } else if (msg.what == 82398) {
                ToastUtil.showToast(UploadActivity.this, context.getResources().getString(R.string.please_upload));
            } else if (msg.what == 0x1112) {
                UpFileBean bean = (UpFileBean) msg.obj;
                onUploadSuccess(bean);
            } else if (msg.what == 0x1113) {
                Log.d("upFile", "上传失败");
                UpFileBean bean = (UpFileBean) msg.obj;
                onUploadFailed(bean);
            } else if(msg.what == 0x1111) {
                //暂时没用的一个状态码，先留着
            }
        }
    };

    /**
     * Deletes the bean from both stores and from the list. List.remove matches by equals, so the
     * entry is dropped only if the callback's bean equals one held here. Once the list is empty, a
     * finish toast shows and the in-progress area hides.
     */
    private void onUploadSuccess(UpFileBean bean) {
        Log.d("upFile", "upBug_上传成功_uploadingList.size()" + uploadingList.size());
        UploadFileStore.getInstance(BriviTor.appInstance).delete(bean);
        UploadFailureStore.getInstance(BriviTor.appInstance).remove(bean);

        if (uploadingList.contains(bean)) {
            uploadingList.remove(bean);
        }

        if (uploadingList.size() <= 0) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.upload_finish));
            uploadingLayout.setVisibility(View.GONE);
            uploadingList.clear();
        }

        refreshUploadingView(uploadAdapter);
    }

    /**
     * Deletes the store row and removes the bean from the list, leaving UploadFailureStore as it
     * is. It then reloads history, redraws the rows and hides the in-progress area.
     */
    private void onUploadFailed(UpFileBean bean) {
        UploadFileStore.getInstance(BriviTor.appInstance).delete(bean);
        if (uploadingList.contains(bean)) {
            uploadingList.remove(bean);
        }

        //调用一下这个方法，来更新“已上传”fragment的列表
        historyFragment.loadUploadHistory();

        refreshUploadingView(uploadAdapter);

        uploadingLayout.setVisibility(View.GONE);
        handler.sendEmptyMessage(0x1111);
    }

    /**
     * Shows the tip only while uploads remain, then redraws all rows from the current list; a null
     * adapter skips both.
     */
    private void refreshUploadingView(UploadChildAdapter adapter) {

        if (adapter != null) {
            if (uploadingList.size()>0){
                uploadingTip.setVisibility(View.VISIBLE);
            }else{
                uploadingTip.setVisibility(View.GONE);
            }
            Log.i("info", "所上传的apk222:" + uploadingList.toString());

            adapter.notifyDataSetChanged();
        }
    }
}

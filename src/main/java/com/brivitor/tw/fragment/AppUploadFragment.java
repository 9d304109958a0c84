/*
 * Lists the APKs recorded in the upload database as children of one expandable group, so the user
 * can tick them for upload through the hosting UploadActivity. createView builds the group title,
 * then loadApps resets the shared selection counters, shows an empty list and reads the rows on a
 * ThreadOperator worker. The sorted rows come back to the handler as message 1023. appItems is the
 * one list shared by groupMap, the adapter, getSelectedApps and clearSelection, and its contents
 * change only in loadApps and the handler. UploadActivity sets the button through showSelection
 * and showSelectionReady, and the button calls its uploadSelection.
 */
package com.brivitor.tw.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.adapter.ApkExpandableAdapter;
import com.brivitor.tw.bean.download.DownloadInfo;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.bean.download.UploadApk;
import com.brivitor.tw.bean.download.UploadApkDao;
import com.brivitor.tw.util.PinyinUtil;
import com.brivitor.tw.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUploadFragment extends BaseFragment {
    private ExpandableListView listView;
    private TextView uploadButton;
    PackageManager packageManager;
    private ApkExpandableAdapter adapter;
    /**
     * Maps the group title to its child list; the adapter reads this map together with groupNames.
     */
    private Map<String, List<DownloadInfo>> groupMap = new HashMap<>();
    private List<String> groupNames = new ArrayList<>();
    /**
     * The same list object is stored in groupMap, so adding to it changes what the adapter shows
     * after notifyDataSetChanged.
     */
    private List<DownloadInfo> appItems = new ArrayList<>();
    /**
     * Set true when loadApps starts and false once message 1023 has delivered the rows.
     */
    private boolean loading = false;
    private File storageDir;
    private UploadActivity uploadActivity;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and
     * message 1023 needs that to be the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1020) {

            } else if (msg.what == 1022) {

                // Message 1022 only redraws the current items.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 1023) {
                // The loader's rows join the adapter's list here, on the main thread.
                appItems.addAll((List<DownloadInfo>) msg.obj);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loading = false;
            }
        }
    };
    /**
     * Read when the fragment is constructed; createView wraps it in storageDir.
     */
    String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_apps, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
        listView.setDivider(null);
        listView.setChildDivider(null);
        uploadButton = (TextView) view.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uploadActivity != null) {
                    Log.i("info", "上传....");
                    uploadActivity.uploadSelection();
                }
            }
        });
        // The button stays unclickable while UploadActivity.selectedCount is zero or less.
        if (UploadActivity.selectedCount <= 0)
            uploadButton.setClickable(false);
        listView.setGroupIndicator(null);
        // Group index 0 is the only group; loadApps and expandGroup(0) rely on it. A recreated
        // view gets a new adapter over the same group.
        groupNames.clear();
        groupNames.add(getResources().getString(R.string.not_upload));
        adapter = null;
        // The host must be an UploadActivity, or this cast throws ClassCastException.
        uploadActivity = (UploadActivity) getActivity();
        packageManager = context.getPackageManager();
        storageDir = new File(externalPath);
        loadApps();
        return view;
    }

    private void loadApps() { // 加载app
        loading = true;
        appItems.clear();
        // Registering appItems under the title before refreshAdapter lets a new adapter start from
        // the (empty) list.
        groupMap.put(groupNames.get(0), appItems);
        refreshAdapter();
        // Clearing appItems leaves nothing selected, so the shared counters drop to zero before
        // updateUploadButtons reads them.
        UploadActivity.selectedCount = 0;
        UploadActivity.selectedSize = 0;
        if (null != uploadActivity)
            uploadActivity.updateUploadButtons();
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                UploadApkDao apkDao = new UploadApkDao(getActivity());
                List<UploadApk> files = apkDao.queryAll();
                // A null result shows a toast and ends the load without posting message 1023.
                if (files == null) {
                    ToastUtil.showToast(context, "读取数据异常");
                    return;
                }
                // Items are collected on the worker thread into their own list, re-sorted after
                // each insertion once it holds two or more entries.
                List<DownloadInfo> loaded = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    UploadApk uploadApk = files.get(i);
                    DownloadInfo downloadItem = new DownloadInfo();
                    downloadItem.setName(uploadApk.getApkName());
                    downloadItem.setSizeText(uploadApk.getApkSize());
                    downloadItem.setSelected(uploadApk.isChecked());
                    String iconPath = uploadApk.getIconDrawable();
                    if (iconPath != null) {
                        downloadItem.setIconPath(iconPath);
                    }
                    downloadItem.setSize(uploadApk.getSize());
                    // The path field holds the APK path; getSelectedApps builds the File from it.
                    downloadItem.setPath(uploadApk.getApkPath());
                    // 添加到应用列表中
                    loaded.add(downloadItem);
                    // With three rows, a sort runs after the second and again after the third
                    // insertion.
                    if (loaded.size() >= 2)
                        Collections.sort(loaded, new AppNameComparator());
                }
                if (handler != null) {
                    // The list travels as msg.obj; once onDestroy has nulled handler, the result
                    // is dropped.
                    handler.obtainMessage(1023, loaded).sendToTarget();
                }
            }
        });
    }

    private void refreshAdapter() {
        // The first call builds the adapter and expands group 0, and later calls only redraw.
        if (adapter == null) {
            adapter = new ApkExpandableAdapter(groupMap, groupNames, context);
            adapter.setListener(new ApkExpandableAdapter.ApkItemClickListener() {
                @Override
                public void onChildClick(View view, int childPosition, int groupPosition) {
                    if (uploadActivity != null) {
                        uploadActivity.updateUploadButtons();
                    }
                }
            });
            listView.setAdapter(adapter);
            // expandGroup needs the adapter set first, because the group comes from it.
            listView.expandGroup(0);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Returning true consumes every group click, so the single group can never collapse.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return true;
            }
        });
    }

    /**
     * Returns the selected items themselves rather than copies, and attaches a File built from
     * each item's path as it collects them.
     */
    public List<DownloadInfo> getSelectedApps() {
        List<DownloadInfo> uploadApks = new ArrayList<>();
        for (DownloadInfo appItem : appItems) {
            if (appItem.isSelected()) {
                appItem.setFile(new File(appItem.getPath()));
                uploadApks.add(appItem);
            }
        }
        return uploadApks;
    }

    /**
     * Neither redraws the list nor resets UploadActivity's counters; notifyAdapter does the
     * redraw.
     */
    public void clearSelection() {
        for (DownloadInfo appItem : appItems) {
            if (appItem.isSelected()) {
                appItem.setSelected(false);
            }
        }
    }

    public void notifyAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Orders by the first character alone. Names starting with a Chinese character sort after all
     * others. Between two such names, the first pinyin letter decides. Otherwise the lowercased
     * first characters decide. Example: "bob" against "Alice" compares 'b' with 'a' and returns 1,
     * so Alice comes first. Ties return 0, and Collections.sort is stable, so tied items keep
     * their insertion order.
     */
    private class AppNameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            DownloadInfo f1 = (DownloadInfo) lhs;
            DownloadInfo f2 = (DownloadInfo) rhs;
            return compareNames(f1, f2);
        }

        public int compareNames(DownloadInfo f1, DownloadInfo f2) {
            int result = 1;
            String name1 = f1.getName().trim();
            String name2 = f2.getName().trim();
            // Only the first character after trimming takes part in the comparison.
            char a = name1.charAt(0);
            char b = name2.charAt(0);
            if (isChineseChar(a) && isChineseChar(b)
                    ) {// 两个字符都是汉字
                // The whole name goes through toPinyin, and only the first letter of the
                // lowercased result is used.
                a = PinyinUtil.toPinyin(name1)
                        .toLowerCase(Locale.CHINA).charAt(0);
                b = PinyinUtil.toPinyin(name2)
                        .toLowerCase(Locale.CHINA).charAt(0);
                if (a > b) {
                    result = 1;
                } else if (a < b) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else if (isChineseChar(a)
                    && !isChineseChar(b)
                    ) {// a是汉字
                result = 1;
            } else if (!isChineseChar(a)
                    && isChineseChar(b)
                    ) {// b是汉字
                result = -1;
            } else {// 两个都不是汉字
                a = f1.getName().trim().toLowerCase(Locale.CHINA)
                        .charAt(0);
                b = f2.getName().trim().toLowerCase(Locale.CHINA)
                        .charAt(0);
                if (a > b) {
                    result = 1;
                } else if (a < b) {
                    result = -1;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    }

    /**
     * 0x4E00 to 0x9FA5 is the basic CJK Unified Ideographs range; characters outside it count as
     * non-Chinese.
     */
    private boolean isChineseChar(char a) {
        if (a >= 0x4e00 && a <= 0x9fa5) {
            return true;
        } else
            return false;
    }

    /**
     * Disables the button. The count and size appear only when the size is present
     * and the count is positive, e.g. "上传文件 (3) (12MB)".
     */
    public void showSelection(long selectedCount, String selectedSize) {
        if (uploadButton != null) {
            uploadButton.setClickable(false);
            if (selectedSize != null && selectedCount > 0) {
                uploadButton.setText("上传文件 (" + selectedCount + ") (" + selectedSize + ")");
            } else {
                uploadButton.setText("上传文件");
            }
        }
    }

    /**
     * Unlike showSelection, this enables the button and always appends both values, e.g. "上传文件 (2)
     * (5MB)".
     */
    public void showSelectionReady(long selectedCount, String selectedSize) {
        uploadButton.setClickable(true);
        uploadButton.setText("上传文件 (" + selectedCount + ") (" + selectedSize + ")");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing queued messages and nulling the field make the null check in the worker skip
        // posting after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }
}

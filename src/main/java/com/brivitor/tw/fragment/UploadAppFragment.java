/*
 * Shows the stored APK records as one expandable group and reports which of them the user picked
 * for upload. createView builds the list and resets shared state, then loadApps clears the rows,
 * zeroes the selection counters and reads every record from UploadApkDao on a ThreadOperator
 * thread. That thread turns each record into a DownloadInfo, keeps the batch ordered with
 * AppNameComparator and posts it as message 1023, and the handler appends it to apps on its own
 * looper and redraws the adapter. The public methods read or reset the selection flags on those
 * same DownloadInfo objects and set the upload button's state.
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
import com.brivitor.tw.activity.UploadActivityV1;
import com.brivitor.tw.adapter.ApkExpandableAdapterV1;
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

public class UploadAppFragment extends BaseFragment {
    /**
     * Maps the single group name to the apps list object itself, so the adapter and the handler's
     * appends share one row list.
     */
    private Map<String , List<DownloadInfo>> groupedApps = new HashMap<>() ;
    /**
     * Holds exactly one name, set in createView; loadApps and the adapter both rely on index 0.
     */
    private List<String> groupNames = new ArrayList<>() ;
    private ExpandableListView appListView ;

    /**
     * Rows of the only group: cleared by loadApps, filled on message 1023, read by getSelectedApps
     * and clearSelection.
     */
    private List<DownloadInfo> apps = new ArrayList<>() ;

    private File storageDir ;
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() ;

    /**
     * Set at the start of each load and set back to false only when message 1023 is handled.
     */
    private boolean loading = false ;
    private TextView uploadButton ;
    private UploadActivityV1 uploadActivity ;
    private ApkExpandableAdapterV1 appAdapter ;
    PackageManager packageManager ;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * loader's messages run there rather than on the worker.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // 1022 only redraws the current rows; 1023 also brings a batch of new rows in msg.obj.
            if(msg.what == 1022){
                //數據集更新
                if(appAdapter != null){
                    appAdapter.notifyDataSetChanged();
                }
            }else if(msg.what == 1023){
                // The loader's rows join the adapter's list here, on the main thread.
                apps.addAll((List<DownloadInfo>) msg.obj);
                if(appAdapter != null){
                    appAdapter.notifyDataSetChanged();
                }
                loading = false ;
            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upload_apps, container, false) ;
        appListView = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view) ;
        appListView.setDivider(null) ;
        appListView.setChildDivider(null);
        uploadButton = (TextView)rootView.findViewById(R.id.btn_upload) ;
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uploadActivity != null){
                    uploadActivity.uploadSelection();
                }
            }
        });

        // This is read before loadApps() resets selectedCount to 0.
        if(UploadActivityV1.selectedCount<=0){
            // With nothing selected the button ignores clicks until showSelectionReady makes it
            // clickable again.
            uploadButton.setClickable(false);
        }

        appListView.setGroupIndicator(null);
        // A recreated view gets a new adapter over the same single group.
        groupNames.clear();
        groupNames.add(getResources().getString(R.string.not_upload));
        // Dropping the old adapter makes refreshAppList build a new one bound to this view's
        // appListView instead of only notifying.
        appAdapter = null;
        // Set before loadApps so its updateUploadButtons call reaches the activity; a host that is
        // not UploadActivityV1 makes this cast throw ClassCastException.
        uploadActivity = (UploadActivityV1)getActivity() ;
        packageManager = context.getPackageManager() ;
        storageDir = new File(storageRoot) ;
        loadApps();
        return rootView;
    }
    //启动加载App列表的线程
    private void loadApps(){
        loading = true ;

        //初始化属性
        apps.clear();
        // groupedApps holds this same list object, so rows added to it on 1023 show up once the
        // adapter is notified.
        groupedApps.put(groupNames.get(0) , apps) ;
        refreshAppList();

        // These counters are static fields of UploadActivityV1, so a reload zeroes them before any
        // new row exists.
        UploadActivityV1.selectedCount = 0 ;
        UploadActivityV1.selectedSize = 0 ;
        if(uploadActivity != null){
            uploadActivity.updateUploadButtons();
        }
        // The worker only reads the DAO and builds its own list; apps itself is touched only back
        // in the handler.
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                //加载处理
                UploadApkDao uploadApkDao = new UploadApkDao(getActivity()) ;
                List<UploadApk> uploadApks = uploadApkDao.queryAll() ;
                // A null result posts no message, so apps stays empty and loading stays true.
                if(null == uploadApks){
                    ToastUtil.showToast(context ,context.getResources().getString(R.string.read_data_error));
                }else{
                    // Rows are collected in the loader's own list and handed over with 1023.
                    List<DownloadInfo> loaded = new ArrayList<>() ;
                    for(int i = 0 ; i < uploadApks.size() ; i++){
                        UploadApk uploadApk = uploadApks.get(i) ;
                        DownloadInfo apkInfo = new DownloadInfo() ;
                        apkInfo.setName(uploadApk.getApkName());
                        apkInfo.setSizeText(uploadApk.getApkSize());
                        // The stored checked state becomes the row's selection, so rows reload
                        // with the same picks.
                        apkInfo.setSelected(uploadApk.isChecked());
                        String iconPath = uploadApk.getIconDrawable();
                        // A null icon path is not passed on, and the row keeps whatever icon path
                        // a new DownloadInfo starts with.
                        if(iconPath != null){
                            apkInfo.setIconPath(iconPath);
                        }
                        apkInfo.setSize(uploadApk.getSize());
                        // The path field carries the APK path, and getSelectedApps() builds the File
                        // from it.
                        apkInfo.setPath(uploadApk.getApkPath());
                        loaded.add(apkInfo) ;

                        // The list is re-sorted after each add once it has two rows, so with 3
                        // records it is sorted after the 2nd and 3rd adds and a single record is
                        // never sorted.
                        if(loaded.size()>=2){
                            Collections.sort(loaded ,new AppNameComparator());
                        }

                    }
                    // onDestroy sets handler to null, so a load that finishes after that drops its
                    // rows instead of posting them.
                    if(handler!=null){
                        handler.obtainMessage(1023, loaded).sendToTarget();
                    }
                }
            }
        });

    }

    /**
     * 刷新App列表
     */
    private void refreshAppList(){
        // The adapter is built once per view from groupedApps and groupNames, and later calls only
        // notify it.
        if(appAdapter == null){
            appAdapter = new ApkExpandableAdapterV1(groupedApps , groupNames , context) ;
            Log.i("info", "App數據:" + groupNames.toString()) ;
            appAdapter.setListener(new ApkExpandableAdapterV1.ApkItemClickListener() {
                @Override
                public void onChildClick(View view, int childPosition, int groupPosition) {
                    if(uploadActivity != null){
                        uploadActivity.updateUploadButtons();
                    }
                }
            });
            appListView.setAdapter(appAdapter);
            // Group 0 is opened at once, since it is the only group and holds every row.
            appListView.expandGroup(0) ;
        }else{
            appAdapter.notifyDataSetChanged();
        }
        // Set on every call, replacing the earlier listener on the same view.
        appListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the group click, so the single group cannot be collapsed
                // by tapping its header.
                return true ;
            }
        });
    }

    /**
     * Orders apps by the first character of the trimmed name only. Equal first characters compare
     * as 0, and Collections.sort is stable, so those entries keep their earlier order. A name that
     * trims to empty makes charAt(0) throw.
     */
    private class AppNameComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            // Raw Comparator: anything other than DownloadInfo makes these casts throw
            // ClassCastException.
            DownloadInfo app0 = (DownloadInfo) lhs ;
            DownloadInfo app1 = (DownloadInfo) rhs ;
            return compareAppNames(app0 , app1) ;
        }

        //App名称比较器
        public int compareAppNames(DownloadInfo lhs , DownloadInfo rhs){
            String name0 = lhs.getName().trim() ;
            String name1 = rhs.getName().trim() ;
            char char0 = name0.charAt(0) ;
            char char1 = name1.charAt(0) ;

            // When both names start with a character in 0x4E00 to 0x9FA5, they compare by the
            // lowercased first letter of PinyinUtil.toPinyin on the whole trimmed name; an empty
            // pinyin string makes charAt(0) throw.
            if(isChineseChar(char0) && isChineseChar(char1)){
                String pinyin0 = PinyinUtil.toPinyin(name0) ;
                String pinyin1 = PinyinUtil.toPinyin(name1) ;
                char first0 = pinyin0.toLowerCase(Locale.CHINA).charAt(0) ;
                char first1 = pinyin1.toLowerCase(Locale.CHINA).charAt(0) ;

                if(first0 > first1){
                    return 1 ;
                }else if(first0 < first1){
                    return -1 ;
                }else{
                    return 0 ;
                }
            }else if(isChineseChar(char0) && !isChineseChar(char1)){
                return 1 ;
            }else if(!isChineseChar(char0) && isChineseChar(char1)){
                return -1 ;
            }else{
                // Otherwise the first characters are lowercased and compared by char value:
                // "alarm" against "Browser" gives 'a' below 'b', so -1, and "2048" sorts before
                // both since '2' is below 'a'.
                char first0 = lhs.getName().trim().toLowerCase(Locale.CHINA).charAt(0) ;
                char first1 = rhs.getName().trim().toLowerCase(Locale.CHINA).charAt(0) ;
                if(first0 > first1){
                    return 1 ;
                }else if(first0 < first1){
                    return -1 ;
                }else{
                    return 0 ;
                }
            }
        }
    }

    //獲取用戶選中要上傳的App
    public List<DownloadInfo> getSelectedApps(){
        // Returns a new list, but its entries are the same DownloadInfo objects held in apps, each
        // now carrying a File built from its stored path.
        List<DownloadInfo> apkList = new ArrayList<>() ;
        for (DownloadInfo app : apps) {
            if (app.isSelected()) {
                // new File(null) throws NullPointerException, so each selected row needs a
                // non-null path.
                File apkFile = new File(app.getPath()) ;
                app.setFile(apkFile);
                apkList.add(app);
            }
        }
        return apkList ;
    }

    //清空用戶選中的App
    public void clearSelection(){
        // Only the flags change; the list is not redrawn until notifyAdapterChanged or a handler
        // message runs.
        for(DownloadInfo app : apps){
            if(app.isSelected()){
                app.setSelected(false);
            }
        }
    }

    public void notifyAdapterChanged(){
        // Does nothing before refreshAppList has built the adapter.
        if(appAdapter != null){
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only for code points 0x4E00 to 0x9FA5 of the CJK Unified Ideographs block; characters
     * from other CJK ranges count as non-Chinese here.
     */
    private boolean isChineseChar(char c){
        return c >= 0x4E00 &&  c <= 0x9FA5 ;
    }

    /**
     * Disables the button. Both branches set the same label, so selectedCount and selectedSize are
     * not shown.
     */
    public void showSelection(long selectedCount, String selectedSize){
        if(uploadButton != null){
            uploadButton.setClickable(false);
            if(selectedSize != null && selectedCount>0){
                uploadButton.setText(context.getString(R.string.upload_file));
            }else{
                uploadButton.setText(context.getString(R.string.upload_file));
            }
        }
    }

    /**
     * Makes the button clickable and ignores both arguments; uploadButton must already be set by
     * createView, as there is no null check.
     */
    public void showSelectionReady(long selectedCount ,String selectedSize){
        uploadButton.setClickable(true);
        uploadButton.setText(context.getString(R.string.upload_file));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler!= null){
            // Removing queued messages before nulling the handler keeps an already posted 1023
            // from adding rows after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null ;
        }
    }
}

/*
 * Lets the user walk external storage from its root and see the folders and non-APK files in each
 * directory, with labels taken from string resources. loadDirectory lists one directory, orders
 * the entries with FileNameComparator and fills four parallel lists (name, size, directory flag,
 * path) behind FileSelectAdapterV1; the adapter is made on the first successful scan and only
 * notified on later ones. Directory taps and the back button both go through loadDirectory.
 * getSelectedFiles builds DownloadInfo entries from the adapter's selected paths, and the
 * showSelection methods put a selection count and size into the upload button's label.
 */
package com.brivitor.tw.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitor.tw.R;
import com.brivitor.tw.activity.UploadActivityV1;
import com.brivitor.tw.adapter.FileSelectAdapterV1;
import com.brivitor.tw.bean.download.DownloadInfo;
import com.brivitor.tw.util.PinyinUtil;
import com.brivitor.tw.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class UploadFileFragmentV1 extends BaseFragment {
    private RecyclerView fileList ;
    /**
     * The four lists grow together, one entry per listed item, so the same index in each refers to
     * the same row.
     */
    private ArrayList<String> fileNames = new ArrayList<>() ;
    private ArrayList<String> filePaths = new ArrayList<>() ;
    private ArrayList<Long> fileSizes = new ArrayList<>() ;
    private ArrayList<Boolean> dirFlags = new ArrayList<>() ;
    private TextView uploadButton ;
    private FileSelectAdapterV1 fileAdapter ;
    private RelativeLayout backButton ;
    private RelativeLayout uploadingTitle ;
    /**
     * Directory currently shown; it is set by every loadDirectory call, even when the listing
     * fails, and the back button goes to its parent.
     */
    private File currentDir ;

    private List<File> files = new ArrayList<>() ;

    /**
     * Browsing root: back stops here, and the title row is hidden only while this directory is
     * shown.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() ;

    /**
     * Held true only during a loadDirectory call; a call arriving then shows the scanning toast
     * and leaves the lists alone.
     */
    private boolean scanning = false ;

    private UploadActivityV1 uploadActivity ;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_script_management , null);
        uploadButton = (TextView) rootView.findViewById(R.id.btn_upload) ;
        fileList = (RecyclerView) rootView.findViewById(R.id.rv_file_management_list);
        fileList.setLayoutManager(new LinearLayoutManager(context));
        // A recreated view shows the adapter kept from the earlier one (none before the first scan).
        fileList.setAdapter(fileAdapter);
        backButton = (RelativeLayout)rootView.findViewById(R.id.back_to) ;
        uploadingTitle = (RelativeLayout)rootView.findViewById(R.id.uploading_title);
        // Starts hidden; each scan shows it first.
        uploadingTitle.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths are compared as strings: at rootPath back only shows a toast, otherwise
                // the parent directory is listed.
                if(!currentDir.getPath().equals(rootPath)){
                    loadDirectory(currentDir.getParent());
                }else{
                    Toast.makeText(context,  context.getString(R.string.is_room_dir), Toast.LENGTH_SHORT).show();
                }
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uploadActivity != null){
                    uploadActivity.uploadSelection();
                }
            }
        });
        //获取uploadActivity 对象
        uploadActivity = (UploadActivityV1)getActivity() ;
        loadDirectory(rootPath);
        return rootView;
    }

    public void loadDirectory(String path){
        if(!scanning){
            scanning = true ;
            // Each scan shows the title, and it is hidden again at the end only for rootPath.
            uploadingTitle.setVisibility(View.VISIBLE);
            dirFlags.clear();
            fileSizes.clear();
            fileNames.clear();
            filePaths.clear();
            // Clearing every list first means a failed listing shows no leftover rows from the
            // previous directory.
            files.clear() ;
            // Assigned before listing, so after a failed listing back leads to this path's parent.
            currentDir = new File(path) ;
            File[] fs = currentDir.listFiles() ;
            // listFiles() returns null when the path cannot be listed. The cleared lists stay
            // empty, the adapter is told so, and the title stays visible.
            if(fs == null){
                if(fileAdapter != null){
                    fileAdapter.notifyDataSetChanged();
                }
                scanning = false ;
                return;
            }else{
                Collections.addAll(files , fs) ;
                // Folders and files share one ordering by first character; "Pictures" and
                // "photo.jpg" compare as 0 and stay in listFiles order.
                if(files.size() > 0 && files.size() >= 2){
                    Collections.sort(files , new FileNameComparator());
                }
                for(File file:files){
                    // Every directory is listed, even one whose name ends in ".apk".
                    if(file.isDirectory()){
                        dirFlags.add(true);
                        fileSizes.add(file.length());
                        fileNames.add(file.getName());
                        filePaths.add(file.getPath());
                        continue;
                    }
                    // The ".apk" test is case-sensitive, so "tool.apk" is skipped while "TOOL.APK"
                    // is shown.
                    if(!file.getName().endsWith(".apk")){
                        dirFlags.add(false);
                        fileSizes.add(file.length());
                        fileNames.add(file.getName());
                        filePaths.add(file.getPath());
                    }
                }

                // The first successful scan creates the adapter over these list objects and binds
                // its listener; later scans refill the same lists and only notify.
                if(fileAdapter == null){
                    fileAdapter = new FileSelectAdapterV1(context , fileNames , fileSizes , dirFlags, filePaths);
                    fileList.setAdapter(fileAdapter);
                    bindAdapterListener();
                }else{
                    fileAdapter.notifyDataSetChanged();
                }
                // Below the root the title stays visible after the scan.
                if(currentDir.getPath().equals(rootPath)){
                    uploadingTitle.setVisibility(View.GONE);
                }
                scanning = false ;
            }
        }else{
            ToastUtil.showToast(context , context.getString(R.string.scanning));
        }
    }

    private void bindAdapterListener(){
        fileAdapter.setListener(new FileSelectAdapterV1.OnFileItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked index is looked up in filePaths; only directory rows react, and file
                // rows do nothing here.
                File file = new File(filePaths.get(position));
                if(file.isDirectory()){
                    // Unreadable directories are not entered; a toast is shown instead.
                    if(file.canRead()){
                        loadDirectory(filePaths.get(position));
                    }else{
                        Toast.makeText(context,  context.getString(R.string.room_file_is_not_read), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Runs once, right after the first adapter is created and its listener bound.
        if(uploadActivity != null){
            uploadActivity.updateUploadButtons();
        }
    }

    private class FileNameComparator implements Comparator{

        @Override
        public int compare(Object obj1, Object obj2) {
            // Raw Comparator: non-File entries make these casts throw ClassCastException.
            File file1 = (File) obj1 ;
            File file2 = (File) obj2 ;
            return compareFiles(file1 , file2) ;
        }
        public int compareFiles(File file1 , File file2){
            String name0 = file1.getName().trim() ;
            String name1 = file2.getName().trim() ;

            // A name that is empty after trim makes charAt(0) throw
            // StringIndexOutOfBoundsException and stops the sort.
            char chr0 = name0.charAt(0) ;
            char chr1 = name1.charAt(0) ;

            // Two names starting with a character in 0x4E00 to 0x9FA5 compare by the lowercased
            // first letter of PinyinUtil.toPinyin on the trimmed name.
            if (isChineseChar(chr0) && isChineseChar(chr1)) {
                String pinyin0 = PinyinUtil.toPinyin(name0);
                String pinyin1 = PinyinUtil.toPinyin(name1);
                char first0 = pinyin0.toLowerCase(Locale.CHINA).charAt(0);
                char first1 = pinyin1.toLowerCase(Locale.CHINA).charAt(0);
                if (first0 > first1) {
                    return 1;
                } else if (first0 < first1) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (isChineseChar(chr0) && !isChineseChar(chr1)) {
                return 1;
            } else if (!isChineseChar(chr0) && isChineseChar(chr1)) {
                return -1;
            } else {
                // Otherwise lowercased first characters are compared by char value: "Music"
                // against "books" gives 'm' above 'b', so 1 and books comes first; equal initials
                // give 0, and the stable Collections.sort keeps their listing order.
                char first0 = file1.getName().trim().toLowerCase(Locale.CHINA).charAt(0);
                char first1 = file2.getName().trim().toLowerCase(Locale.CHINA).charAt(0);
                if (first0 > first1) {
                    return 1;
                } else if (first0 < first1) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
    /**
     * Shared result list that getSelectedFiles clears and refills on each call.
     */
    List<DownloadInfo> selectedFiles = new ArrayList<>() ;

    /**
     * Returns null until the first scan has built the adapter. The same selectedFiles list is
     * cleared and refilled on each call, so a list kept from an earlier call changes too.
     */
    public List<DownloadInfo> getSelectedFiles(){
        if(fileAdapter == null){
            return null ;
        }
        List<String> paths = fileAdapter.getSelectedPaths();
        selectedFiles.clear();
        for(String path:paths){
            File file = new File(path) ;
            // Only the file and its name are set on each entry; other fields keep their defaults.
            DownloadInfo fileReference = new DownloadInfo() ;
            fileReference.setFile(file);
            fileReference.setName(file.getName());
            selectedFiles.add(fileReference);
        }
        return selectedFiles ;
    }

    public void clearSelection(){
        // No-op until the first successful scan has created the adapter.
        if(fileAdapter != null){
            fileAdapter.clearSelection();
        }
    }

    public void notifyAdapterChanged(){
        if(fileAdapter != null){
            fileAdapter.notifyDataSetChanged();
        }
    }

    public void showSelection(long selectedCount, String selectedSize){
        // Changes only the label, never whether the button is clickable.
        if(uploadButton != null){
            //根據進度顯示已上傳的內容大小
            if(selectedSize != null && selectedCount>0){
                // For count 1 and size "2.00 KB", the label is followed directly by "(1)
                // (2.00 KB)", with no space before the first bracket.
                uploadButton.setText(context.getString(R.string.upload_file) + "("  + selectedCount + ") (" + selectedSize + ")");
            }else{
                uploadButton.setText(context.getString(R.string.upload_file));
            }
        }
    }

    /**
     * Enables clicks on the button; null selectedSize appears as "(null)", and uploadButton must
     * already exist from createView.
     */
    public void showSelectionReady(long selectedCount ,String selectedSize){
        uploadButton.setClickable(true);
        uploadButton.setText(context.getString(R.string.upload_file) + "(" + selectedCount + ") (" + selectedSize + ")");
    }

    /**
     * True only for code points 0x4E00 to 0x9FA5 of the CJK Unified Ideographs block; characters
     * outside it count as non-Chinese.
     */
    private boolean isChineseChar(char c){
        return c >= 0x4E00 &&  c <= 0x9FA5 ;
    }
}

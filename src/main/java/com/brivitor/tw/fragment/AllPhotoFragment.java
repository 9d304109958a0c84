/*
 * Shows the images of one album in a three-column grid and starts a crop when one is tapped.
 * setFolderName picks the album. loadPhotos runs from onActivityCreated, after createView has
 * found the RecyclerView it fills. It asks GalleryUtil to load images, takes this album's list
 * from it, and gives the adapter a click listener that records the crop output path returned by
 * getSelectedPath.
 */
package com.brivitor.tw.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitor.tw.R;
import com.brivitor.tw.adapter.SimpleListAdapter;
import com.brivitor.tw.util.GalleryUtil;
import com.brivitor.tw.util.PhotoUtils;
import com.brivitor.tw.widget.ListDividerDecoration;

import java.io.File;
import java.util.List;

/**
 * Grid of the images in one album. setFolderName must be called before onActivityCreated, because
 * loadPhotos reads folderName there.
 */
public class AllPhotoFragment extends BaseFragment {

    private GalleryUtil galleryUtil = GalleryUtil.getInstance();
    private RecyclerView recyclerView;
    private SimpleListAdapter adapter;
    private String folderName;
    private String selectedPath;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent; BaseFragment.onCreateView keeps the returned view
        // as rootView and hands it to the fragment machinery.
        View view = inflater.inflate(R.layout.fragment_all_photo_layout, null);
        Log.d("test", "inflateView--");
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        Log.d("test", "inflateView-1-");
        return view;
    }

    private void loadPhotos() {
        Log.d("test", "inflateView-2-");
        // In this method the album lookup comes after loadImages; the adapter gets whatever
        // getAlbumImages returns for folderName at that point.
        galleryUtil.loadImages();
        Log.d("test", "inflateView-3-");
        List<GalleryUtil.ImageInfo> list = galleryUtil.getAlbumImages(folderName);
        adapter = new SimpleListAdapter(context, list);
        recyclerView.addItemDecoration(new ListDividerDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter.setListener(new SimpleListAdapter.SimpleItemClickListener() {
            @Override
            public void onItemClick(View item, int pos, String path) {
                Uri uri = Uri.fromFile(new File(path));
                // selectedPath stores the path of the crop output, not the tapped file; it stays
                // as it was when no crop could be started.
                Uri cropUri = PhotoUtils.cropImage(uri, getActivity(), 1);
                if (cropUri != null) {
                    selectedPath = cropUri.getPath();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPhotos();
    }

    public void setFolderName(String folderName) {
        this.folderName =folderName;
    }

    public String getSelectedPath() {
        // Null until a tap has produced a crop output path.
        return selectedPath;
    }
}

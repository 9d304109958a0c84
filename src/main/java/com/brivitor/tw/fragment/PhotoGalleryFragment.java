package com.brivitor.tw.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitor.tw.R;
import com.brivitor.tw.adapter.AlbumFolderAdapter;
import com.brivitor.tw.util.GalleryUtil;
import com.brivitor.tw.widget.ListDividerDecoration;

/**
 * Shows the album folders from a GalleryUtil and passes the chosen folder's name to the
 * hosting activity.
 */
public class PhotoGalleryFragment extends BaseFragment{

	private RecyclerView recyclerView;
	private AlbumFolderAdapter folderAdapter;
	private GalleryUtil photoSource;//资源构造器
	private FolderSelectListener selectListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement FolderSelectListener, or this cast throws
		// ClassCastException.
		selectListener= (FolderSelectListener) getActivity();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_photogallery_layout,null);
		recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		recyclerView.addItemDecoration(new ListDividerDecoration(context, LinearLayoutManager.VERTICAL));
		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Images load off the UI thread, and the adapter is built back on the UI thread only after
		// loadImages returns. The activity is taken now: once left, getActivity() is null.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// setPhotoSource must be called before the view is created, or nothing is ever
				// loaded.
				if(photoSource!=null){
					photoSource.loadImages();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips building the adapter once destroyed is set.
							if(!destroyed){
								showFolders();
							}
						}
					});
				}
			}
		}).start();
		return view;

	}
	public void setPhotoSource(GalleryUtil photoSource) {
		this.photoSource = photoSource;
	}
	private void showFolders(){
		folderAdapter = new AlbumFolderAdapter(context, photoSource.getAlbums(), photoSource);
		folderAdapter.setListener(new AlbumFolderAdapter.AlbumItemClickListener() {
			@Override
			public void onItemClick(View view, int position, String folderName) {
				selectListener.onFolderSelected(folderName);
			}
		});
		recyclerView.setAdapter(folderAdapter);
	}
	public interface FolderSelectListener{
		public void onFolderSelected(String folderName);
	}
}

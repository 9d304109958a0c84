/*
 * Lets the user choose a photo folder and then a photo. When a request with code 1 returns
 * RESULT_OK, it hands the resulting bitmap and the chosen file path back to the caller with result
 * code 321. The folder list is added first; choosing a folder builds a new grid fragment that
 * replaces it. The back control returns from the grid to the folder list, or leaves the screen
 * when the list is visible. The chosen path is kept in the saved state so it can still be returned
 * after re-creation.
 */
package com.brivitor.tw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivitor.tw.R;
import com.brivitor.tw.fragment.AllPhotoFragment;
import com.brivitor.tw.fragment.PhotoGalleryFragment;
import com.brivitor.tw.util.GalleryUtil;

public class PhotoAlbumActivity extends BaseActivity implements PhotoGalleryFragment.FolderSelectListener{

	PhotoGalleryFragment folderListFragment;
	AllPhotoFragment photoGridFragment;
	GalleryUtil galleryUtil;
	/**
	 * The crop's path from the saved state, for a crop answered after the screen was re-created.
	 */
	String keptPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_chose);
		if (savedInstanceState != null) {
			keptPath = savedInstanceState.getString("filePath");
		}
		
		galleryUtil = GalleryUtil.getInstance();
		folderListFragment = new PhotoGalleryFragment();
		folderListFragment.setPhotoSource(galleryUtil);
		
		setTitleText(R.id.title, getResources().getString(R.string.photo_album));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(folderListFragment.isVisible()){
					onBackPressed();
				} else{
					replaceFragment(folderListFragment);
				}
			}
		});
		addFragment(folderListFragment);
	}

	/**
	 * For request 1, the bitmap comes from the "data" extra when the reply has no Uri; otherwise
	 * it is decoded from the Uri's path. The activity's own intent carries the result back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					Uri uri = data.getData();
					Bitmap bitmap = null;
					if (uri == null) {
						Bundle bundle = data.getExtras();
						bitmap = bundle.getParcelable("data");
					} else {
						bitmap = BitmapFactory.decodeFile(uri.getPath());
					}
					Intent intent = getIntent();
					Bundle bundle = new Bundle();
					bundle.putParcelable("bitmap", bitmap);
					intent.putExtra("data", bundle);
					// After re-creation there is no grid (BaseActivity drops the saved fragments):
					// the path kept in the saved state is returned.
					intent.putExtra("filePath", photoGridFragment != null ? photoGridFragment.getSelectedPath() : keptPath);
					setResult(321, intent);

					finish();
					break;
				default:
					break;
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the grid's current path, or passes on the one restored earlier when no grid
		// exists.
		outState.putString("filePath", photoGridFragment != null ? photoGridFragment.getSelectedPath() : keptPath);
	}

	@Override
	public void onFolderSelected(String folderName) {
		photoGridFragment = new AllPhotoFragment();
		photoGridFragment.setFolderName(folderName);
		replaceFragment(photoGridFragment);
	}
	/**
	 * commitAllowingStateLoss lets a fragment be swapped after state has been saved without an
	 * exception, at the cost of that change not being kept.
	 */
	@Override
	protected void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment);
		transaction.commitAllowingStateLoss();
	}
}

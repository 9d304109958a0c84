/*
 * Shows one row per photo album in a RecyclerView. The constructor copies the album names out of
 * the map and sorts them by image count, largest first. Each bind looks the name up again in the
 * map to label the row with its count and to load the album's first image as a thumbnail. Clicks
 * go to an optional listener with the row position and album name; the listener must be set before
 * rows are bound for it to take effect.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.util.GalleryUtil;
import com.brivitor.tw.util.GalleryUtil.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AlbumFolderAdapter extends RecyclerView.Adapter<AlbumFolderAdapter.AlbumFolderViewHolder> {

    private Context context;
    /**
     * Album name mapped to its images; this same map supplies the titles, thumbnails and item
     * count.
     */
    Map<String, List<ImageInfo>> albums;
    com.nostra13.universalimageloader.core.DisplayImageOptions albumsOptions;

    /**
     * Album names in display order, fixed once the constructor has sorted them, so adapter
     * positions index straight into this list.
     */
    List<String> folderNames;
    GalleryUtil folderSource;
    private AlbumItemClickListener listener;

    public void setListener(AlbumItemClickListener listener) {
        this.listener = listener;
    }

    public AlbumFolderAdapter(Context context, Map<String, List<ImageInfo>> albums,GalleryUtil galleryUtil) {
        this.context = context;
        this.albums = albums;
        folderNames = new ArrayList<>();
        this.folderSource = galleryUtil;
        // Thumbnail options shared by every row: memory cache only, the placeholder icon for
        // loading, empty and failed loads, and RGB_565, which uses half the bitmap memory of
        // ARGB_8888.
        albumsOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(false)
                .showImageOnLoading(R.drawable.icon_user_image)
                .showImageForEmptyUri(R.drawable.icon_user_image)
                .showImageOnFail(R.drawable.icon_user_image)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        for (Map.Entry<String, List<ImageInfo>> entry : albums.entrySet()) {
            String key = entry.getKey();
            folderNames.add(key);
        }
        // 按相册内图片数量从多到少排序
        Collections.sort(folderNames,new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return compareByImageCount(lhs,rhs);
            }
            // Sizes come from folderSource rather than the albums map, and the operands are
            // swapped to get descending order; e.g. counts 3 and 7 give 7.compareTo(3) = 1, so the
            // 3-image album sorts after the 7-image one.
            public int compareByImageCount(String a,String b) {
                Integer aInt = folderSource.getAlbumImages(a).size();
                Integer bInt = folderSource.getAlbumImages(b).size();
                return bInt.compareTo(aInt);
            }
        });
    }

    @Override
    public AlbumFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_albumfoler, parent, false);
        return new AlbumFolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumFolderViewHolder holder, final int position) {
        final String folderName = this.folderNames.get(position);
        List<ImageInfo> imageList = this.albums.get(folderName);
        holder.titleView.setText(folderName + "(" + imageList.size() + ")");
        // Only a non-empty album has a first image to load; the loader is given the application's
        // quarter width as the target width.
        if (imageList.size() > 0) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageList.get(0).getUri(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.imageView), albumsOptions, new com.nostra13.universalimageloader.core.assist.ImageSize(((BriviTor) context.getApplicationContext()).getQuarterWidth(), 0), null, null);
        }
        // The click closure captures this bind's position and name; when no listener is set, no
        // click handler is attached.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.itemView, position, folderName);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Equals the size of folderNames, because that list holds one entry per map key.
        return albums.size();
    }

    class AlbumFolderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;

        public AlbumFolderViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.textview);
        }
    }

    /**
     * 相册的点击事件
     */
    public interface AlbumItemClickListener {
        void onItemClick(View view, int position, String folderName);
    }
}

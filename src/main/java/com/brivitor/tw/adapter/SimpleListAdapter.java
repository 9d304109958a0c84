/*
 * Shows gallery images in a RecyclerView. Each bind asks the shared image loader to load the image
 * into the row's FilterImageView, using the application's quarter width as the target width. When
 * loading finishes, a single shared listener tints the drawable. Taps on the image go to an
 * optional listener with the position and the image path.
 */
package com.brivitor.tw.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.util.GalleryUtil.ImageInfo;
import com.brivitor.tw.widget.FilterImageView;

import java.util.List;

public class SimpleListAdapter extends RecyclerView.Adapter<SimpleListAdapter.SimpleListViewHolder> {

    private Context context;
    /**
     * Public and held directly, so outside code may replace or edit it; the adapter shows such
     * changes only after a notify call.
     */
    public List<ImageInfo> items;
    private SimpleItemClickListener listener;
    /**
     * Same settings as the album list: memory cache only, the placeholder icon for loading, empty
     * and failed loads, and RGB_565 bitmaps.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public void setListener(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public SimpleListAdapter(Context context, List<ImageInfo> items) {
        this.context = context;
        this.items = items;

        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(false)
                .showImageOnLoading(R.drawable.icon_user_image)
                .showImageForEmptyUri(R.drawable.icon_user_image)
                .showImageOnFail(R.drawable.icon_user_image)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public SimpleListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_simple_list, parent, false);

        return new SimpleListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleListViewHolder holder, final int position) {
        final ImageInfo image = this.items.get(position);
        // Each load passes loadListener, so the finished image gets the tint below; the options
        // turn the image as its EXIF orientation says.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(image.getUri(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.imageView), displayOptions, new com.nostra13.universalimageloader.core.assist.ImageSize(((BriviTor) context.getApplicationContext()).getQuarterWidth(), 0), loadListener, null);
        // With no listener at bind time, no click handler is attached. The closure captures the
        // bind-time position and image; the handler sits on the image view but reports the whole
        // item view.
        if (listener != null) {
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.itemView, position, image.getPath());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // items must be non-null.
        return items.size();
    }

    class SimpleListViewHolder extends RecyclerView.ViewHolder {
        FilterImageView imageView;

        public SimpleListViewHolder(View itemView) {
            super(itemView);
            imageView = (FilterImageView) itemView.findViewById(R.id.imageView);
        }
    }


    /**
     * 图片的点击事件
     */
    public interface SimpleItemClickListener {
        void onItemClick(View view, int position, String imagePath);
    }

    /**
     * One listener instance serves all rows. As a field initializer, it exists before the
     * constructor body runs, so every bind can pass it.
     */
    com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // MULTIPLY by 238 on each color channel scales every channel to 238/255, about 93%,
            // and keeps alpha at full. Any exception from the cast or the drawable call is caught
            // and only printed.
            if (!TextUtils.isEmpty(imageUri)) {
                try {
                    ((ImageView) view).getDrawable().
                            setColorFilter(Color.argb(255, 238, 238, 238), PorterDuff.Mode.MULTIPLY);//调背景颜色

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
}

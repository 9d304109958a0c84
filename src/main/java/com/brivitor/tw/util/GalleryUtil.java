/*
 * Keeps one shared index of the device's pictures, grouped by folder. loadImages must run before
 * getAlbums or getAlbumImages return anything; it queries MediaStore newest first and swaps in a
 * new map. downloadBitmap is a standalone blocking HTTP fetch that shares no state with the index.
 */
package com.brivitor.tw.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brivitor.tw.BriviTor;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures (MediaStore) grouped by folder, newest first, for the photo album; and the
 * download of a pad's screenshot.
 */
public class GalleryUtil {

    /**
     * Built lazily by getInstance; the synchronized getter ensures only one instance is created.
     */
    private static GalleryUtil instance;

    /**
     * Insertion order is kept, so the folder holding the newest picture comes first and each
     * folder lists its pictures newest first.
     */
    private Map<String, List<ImageInfo>> albums = new LinkedHashMap<>();

    public static synchronized GalleryUtil getInstance() {
        if (instance == null) {
            instance = new GalleryUtil();
        }
        return instance;
    }

    /**
     * Reads the pictures again and replaces the folders, so a second call does not add them twice.
     * Without access to the pictures the folders are left empty.
     */
    public synchronized void loadImages() {
        // The folders are filled into a new map and assigned only at the end, so the old folders
        // stay in place until the new set is complete.
        Map<String, List<ImageInfo>> loaded = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            // Uses the application instance, so this needs no context but depends on
            // BriviTor.appInstance already being set.
            cursor = BriviTor.appInstance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // query may return null when no provider answers; the loop then reads nothing.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no file path are skipped because they cannot be shown from a file uri.
                if (TextUtils.isEmpty(path)) continue;
                String folder = cursor.getString(1);
                if (TextUtils.isEmpty(folder)) {
                    // Without a bucket name the parent directory's name is used; a path with no
                    // parent falls into the "" folder.
                    folder = new File(path).getParentFile() == null ? "" : new File(path).getParentFile().getName();
                }
                List<ImageInfo> images = loaded.get(folder);
                if (images == null) {
                    images = new ArrayList<>();
                    loaded.put(folder, images);
                }
                images.add(new ImageInfo(path));
            }
        } catch (RuntimeException e) {
            // For example, a SecurityException when picture access is denied is logged; the rows
            // read so far are kept.
            Log.w("GalleryUtil", "pictures not readable: " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        albums = loaded;
    }

    public Map<String, List<ImageInfo>> getAlbums() {
        return albums;
    }

    public List<ImageInfo> getAlbumImages(String folderName) {
        List<ImageInfo> images = albums.get(folderName);
        // A folder that is not there gives a new empty list that is not stored. A folder that is
        // found returns the live list held in the map.
        return images == null ? new ArrayList<ImageInfo>() : images;
    }

    /**
     * Downloads a picture; null for no url or on any failure. Not on the main thread.
     */
    public static Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("GalleryUtil", "download " + url + ": " + e);
            return null;
        } finally {
            // Runs on both success and failure, after the stream has been closed.
            if (connection != null) connection.disconnect();
        }
    }

    /** One picture on the device. */
    public static class ImageInfo {
        private final String path;

        public ImageInfo(String path) {
            this.path = path;
        }

        /** A uri the image loader reads. */
        public String getUri() {
            return "file://" + path;
        }

        public String getPath() {
            return path;
        }
    }
}

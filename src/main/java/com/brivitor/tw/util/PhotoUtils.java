/*
 * Builds timestamped image file locations in a BriviTor/image folder on external storage and
 * launches the system crop activity, which writes into one of them. preparePictureUri fills the
 * shared static pictureDir, cropPath, cropFile and imageUri, and each call overwrites them.
 * cropImage calls it first so that cropFile points at a fresh path.
 */
package com.brivitor.tw.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoUtils {


    private static Uri imageUri;
    private static String pictureDir = "";

    private static String cropPath;


    private static File cropFile;

    /**
     * Null, and no crop started, when external storage is not mounted (preparePictureUri then
     * shows why): there is no file to crop to.
     */
    public static  Uri cropImage( Uri uri, Context context, int requestCode) {

        // This call also replaces cropFile with a new timestamped path, so each crop writes to a
        // new file.
        if (preparePictureUri(context) == null) {
            return null;
        }
        Uri cropUri = Uri.fromFile(cropFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        // Asks for a square crop box scaled to a 200 by 200 output written to cropUri; the context
        // must be an Activity because of the cast below.
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);// 输出图片大小
        intent.putExtra("outputY", 200);

        intent.putExtra("output", cropUri);// 输出到文件
        intent.putExtra("file", cropUri);
        intent.putExtra("return-data", true);
        ((Activity)context).startActivityForResult(intent, requestCode);
        Log.d("test","startActionCrop002");
        return cropUri;
    }


    public static  Uri preparePictureUri(Context context) {

        // The folder path is rebuilt on every call, even when storage turns out not to be mounted.
        pictureDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/BriviTor/image/";
        Uri sourceUri = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(pictureDir);

            // 目录不存在则创建
            if (!file.exists()) {
                file.mkdirs();
            }

            sourceUri = createPictureUri();
        } else {
            Toast.makeText(context, "无法保存头像，请检查SD卡是否挂载",
                    Toast.LENGTH_SHORT).show();
        }

        return sourceUri;
    }

    private static Uri createPictureUri() {
        String photoName;//原始文件的名称
        String photoCropName;//裁剪后文件名称

        // The names use one-second resolution, so two calls within the same second produce the
        // same original and crop names.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.CHINA);
        Date currentTime = new Date();
        String time = format.format(currentTime);


        photoName = "pic_origin_" + time + ".jpg";
        photoCropName = "pic_after_crop_" + time + ".jpg";
        cropPath = pictureDir + photoCropName;
        cropFile = new File(cropPath);
        if(cropFile.exists()==true){

        }
        // Only the original-image Uri is returned; the crop location stays in cropFile for
        // cropImage.
        imageUri = Uri.fromFile(new File(pictureDir, photoName));
        return imageUri;
    }
}

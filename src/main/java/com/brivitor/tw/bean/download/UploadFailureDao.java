/*
 * Creates the uploadFailure table, which holds one row per file path because filepath is unique,
 * and deletes rows by path. Each call opens the database, does its work and closes it, so no
 * connection is held between calls.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class UploadFailureDao {
    private Context context;
    public UploadFailureDao(Context context, String dbName){
        this.context = context;
        //构建数据库
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);     // 构建存放上传失败文件信息的数据库

        /*执行建表操作*/
        db.execSQL(" CREATE TABLE IF NOT EXISTS uploadFailure"
                + "(_id integer primary key autoincrement, "
                + "filepath text unique, filename text, fileIcon text, padCode text, autoInstall text)");
        db.close();
    }

    private SQLiteDatabase openDatabase(Context context) {
        // Always opens uploadFailure.db, whatever dbName the constructor used; UploadFailureStore
        // passes that same name.
        return context.openOrCreateDatabase("uploadFailure.db", Context.MODE_PRIVATE, null);
    }

    public void delete(UpFileBean upFileBean){
        SQLiteDatabase database = openDatabase(context);
        String where = "filepath=?";
        // Matches the exact path string, so a path spelled differently leaves the row in place.
        String[] whereArgs = {upFileBean.getUpFile().getPath()};
        database.delete("uploadFailure", where, whereArgs);
        database.close();
    }

}

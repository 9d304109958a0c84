/*
 * Stores UpFileBean upload records in the uploadfile table, one row per file path, using plain
 * SQLite calls. Each method after the constructor opens uploadfile.db, runs one statement or query
 * and closes the database again, so state lives only in the file. Rows are written from the bean's
 * getters and rebuilt by column position in queryByPadCode. Adding a field therefore means
 * changing toContentValues, the columns array and the constructor call together.
 */
package com.brivitor.tw.bean.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UploadFileDao {
    private Context context;

    public UploadFileDao(Context context, String dbName) {
        this.context = context;
        //构建数据库
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);     // 构建存放上传文件信息的数据库

        /*执行建表操作*/
        db.execSQL(" CREATE TABLE IF NOT EXISTS uploadfile"
                + "(_id integer primary key autoincrement, upLoadFileState text,"
                + "filepath text unique, filename text, fileIcon text, finishedSize integer, padCode text, autoInstall text,uploadId text) ");
                // The constructor only makes sure the table exists; the handle is closed at once
                // and each method reopens the database.
                db.close();
    }

    private SQLiteDatabase openDatabase(Context context) {
        // This ignores the constructor's dbName; both callers pass uploadfile.db, so the table and
        // these calls use the same file.
        return context.openOrCreateDatabase("uploadfile.db", Context.MODE_PRIVATE, null);
    }

    public void insert(UpFileBean upFileBean) {
        SQLiteDatabase database = openDatabase(context);
        // filepath is unique, so a second insert for the same path fails (insert returns -1)
        // instead of replacing the row. Use update to change a row.
        database.insert("uploadfile", "", toContentValues(upFileBean));
        database.close();
    }

    public List<UpFileBean> queryByPadCode(String padCode) {
        List<UpFileBean> list = new ArrayList<UpFileBean>();
        SQLiteDatabase database = openDatabase(context);
        String selection = "padCode=?";
        String[] selectionArgs = {padCode};
        String[] columns = {"upLoadFileState", "filepath", "filename", "fileIcon", "finishedSize", "padCode", "autoInstall","uploadId"};
        // Rows are ordered by _id, which is the order the records were inserted.
        Cursor cursor = database.query("uploadfile", columns, selection, selectionArgs, null, null, "_id asc");
        if (cursor == null)
            return list;
        try {
            while (cursor.moveToNext()) {
                // Indexes follow the columns array: 1 path, 2 name, 3 icon, 5 padCode and 6
                // autoInstall, matching the constructor's parameter order.
                UpFileBean bean = new UpFileBean(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(6));
               // The state was written as a number into a text column and is parsed back to an int
               // here.
               bean.setUpFileState(Integer.valueOf(cursor.getString(0)));
                bean.setFinishedSize(cursor.getInt(4));
                bean.setUploadId(cursor.getString(7));
                list.add(bean);
            }
        } finally {
            // Closing in finally frees the cursor and the database even if building a row throws.
            cursor.close();
            database.close();
        }

        return list;
    }

    public void update(UpFileBean bean) {
        SQLiteDatabase database = openDatabase(context);
        String where = "filepath=?";
        // update and delete match on the exact path string of the file.
        String[] whereArgs = {bean.getUpFile().getPath()};
        // Rewrites every column, filepath included, from the bean; when no row has that path,
        // nothing changes and no row is added.
        database.update("uploadfile", toContentValues(bean), where, whereArgs);
        database.close();
    }

    public void delete(UpFileBean upFileBean){
        SQLiteDatabase database = openDatabase(context);
        String where = "filepath=?";
        String[] whereArgs = {upFileBean.getUpFile().getPath()};
        database.delete("uploadfile", where, whereArgs);
        database.close();
    }

    private ContentValues toContentValues(UpFileBean bean) {
        ContentValues values = new ContentValues();
        values.put("upLoadFileState", bean.getUpFileState());
        // filepath is also the key that update and delete match on.
        values.put("filepath", bean.getUpFile().getPath());
        values.put("filename", bean.getFileName());
        values.put("fileIcon", bean.getUpFileIcon());
        values.put("finishedSize", bean.getFinishedSize());
        values.put("padCode", bean.getPadCode());
        values.put("autoInstall", bean.getAutoInstall());
        values.put("uploadId", bean.getUploadId());
        return values;
    }
}

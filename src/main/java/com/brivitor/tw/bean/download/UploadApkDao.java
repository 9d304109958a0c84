/*
 * Reads and writes UploadApk rows through an ORMLite Dao from the shared ApkDatabaseHelper,
 * matching rows by the ApkName column. Every public method is synchronized on this instance, so
 * save's query, delete and create run as one step for callers sharing one UploadApkDao, but not
 * across separate instances. SQL errors are printed and swallowed: queries then return null, and
 * writes stop at the failing step.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class UploadApkDao {
    private Dao<UploadApk, ?> dao;
    private ApkDatabaseHelper helper;
    private Context context;

    public UploadApkDao(Context context) {
        this.context = context;
        try {
            // The helper is the process-wide singleton, so every UploadApkDao works on the same
            // database.
            helper = ApkDatabaseHelper.getInstance(context);
            dao = helper.getDao(UploadApk.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * save an apk, replacing an existing one with the same name
     */
    public synchronized void save(UploadApk apk) {
        try {
            // Example: saving "Game" when two "Game" rows exist deletes both, then inserts the new
            // one, leaving one row.
            List<UploadApk> list = queryByName(apk.getApkName());
            if (list != null && list.size() > 0) {
                // UploadApk has no id field, so the row is deleted by its name.
                DeleteBuilder<UploadApk, ?> deleteBuilder = dao.deleteBuilder();
                // SelectArg binds the name as a query parameter rather than placing it in the SQL
                // text.
                deleteBuilder.where().eq("ApkName", new SelectArg(apk.getApkName()));
                deleteBuilder.delete();
            }
            dao.create(apk);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    public synchronized List<UploadApk> queryByName(String name) {
        List<UploadApk> list = null;
        try {
            QueryBuilder<UploadApk, ?>  qb = dao.queryBuilder();
            // "ApkName" is the column name from UploadApk's annotation, not the field name
            // apkName.
            Where<UploadApk, ?> where = qb.where();
            where.eq("ApkName", name);
            // Gives an empty list when no row matches, and null only after an SQLException.
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }



    public synchronized List<UploadApk> queryAll() {
        List<UploadApk> list = null;
        try {
            // Returns null when the Dao could not be created or the query fails, so callers must
            // check for null as well as for an empty list.
            if (dao != null)
                list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return list;
    }



    /**
     * 根据名字删除
     * @param name
     */
    public synchronized void deleteByName(String name) {
        // Every row with that name is removed.
        List<UploadApk> list = queryByName(name);
        if (list != null && list.size() > 0) {
            UploadApk apk = list.get(0);
            try {
                DeleteBuilder<UploadApk, ?> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().eq("ApkName", new SelectArg(apk.getApkName()));
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }


}

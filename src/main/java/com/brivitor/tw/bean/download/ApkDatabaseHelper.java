/*
 * ORMLite open helper for the brivitorClient.db database, which owns the tables for AppInfoBean
 * and UploadApk, shared as one process-wide instance. The Android framework calls onCreate on the
 * first open and onUpgrade when DATABASE_VERSION rises. The upgrade drops both tables and
 * recreates them, so all stored rows are lost. SQL errors in either method are printed and not
 * rethrown.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ApkDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static ApkDatabaseHelper instance;
    private static final String DATABASE_NAME = "brivitorClient.db";
    /**
     * Raising this number makes the next open of the database run onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    private ApkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //此处并没改进，依然是对象在第一次获得时被创建，只不过加了sync同步
    public synchronized static ApkDatabaseHelper getInstance(Context context){
        // Only the first caller's context builds the helper; the context passed on later calls is
        // ignored.
        if (instance == null){
            instance = new ApkDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            //创建表
            TableUtils.createTable(connectionSource, AppInfoBean.class);
            TableUtils.createTable(connectionSource, UploadApk.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true argument tells ORMLite to ignore errors, so the upgrade still proceeds when
            // one of the tables does not exist.
            TableUtils.dropTable(connectionSource, AppInfoBean.class, true);
            TableUtils.dropTable(connectionSource, UploadApk.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}

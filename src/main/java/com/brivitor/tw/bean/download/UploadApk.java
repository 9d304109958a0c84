/*
 * ORMLite entity for table tb_uploadApk, one row per APK entry with a name, path, size as text and
 * as a number, an icon string, and checked and installed flags. It has no id column, so
 * UploadApkDao finds and deletes rows by the ApkName column.
 */
package com.brivitor.tw.bean.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_uploadApk")
public class UploadApk {
    @DatabaseField(columnName = "ApkName")
    private String apkName;
    @DatabaseField(columnName = "ApkPath")
    private String apkPath;
    /**
     * apkSize is kept as text and size as a long; each setter changes only its own field, so the
     * two can disagree.
     */
    @DatabaseField(columnName = "ApkSize")
    private String apkSize;
    @DatabaseField(columnName = "iconDrawable")
    private String iconDrawable;
    /**
     * The column name isChecked differs from the field name checked; queries must use the column
     * names given in these annotations.
     */
    @DatabaseField(columnName = "isChecked")
    private boolean checked;
    @DatabaseField(columnName = "size")
    private long size;
    /**
     * Likewise the column is isInstall, while the accessors are isInstall and setInstall.
     */
    @DatabaseField(columnName = "isInstall")
    private boolean isInstall;

    public boolean isInstall() {
        return isInstall;
    }

    public void setInstall(boolean install) {
        isInstall = install;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getApkSize() {
        return apkSize;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(String iconDrawable) {
        this.iconDrawable = iconDrawable;
    }
}

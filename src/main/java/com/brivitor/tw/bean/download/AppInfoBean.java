/*
 * ORMLite entity for table AppBean describing an app entry, keyed by id. Only fields marked
 * @DatabaseField are stored. The download count, scores, image list and developer exist only in
 * memory and in toString.
 */
package com.brivitor.tw.bean.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "AppBean")
public class AppInfoBean implements Serializable {
    /**
     * id = true makes id the primary key, so no two stored rows can share an id.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    private int countDownload;
    @DatabaseField
    private String apkSize;
    @DatabaseField
    private String iconUrl;

    private int commentScore;
    private int countComment;
    @DatabaseField
    private String downloadUrl;
    @DatabaseField
    private String apkVersion;
    private List<String> images;
    private String developer;
    /**
     * This is a Long rather than a long, so a missing update time can stay null in the row.
     */
    @DatabaseField
    private Long updateTime;
    @DatabaseField
    private String content;
    @DatabaseField
    private String packageName;

    @Override
    public String toString() {
        return " id:" + id + " name:" + name + " countDownload:" + countDownload
                + " apkSize:" + apkSize + " icon:" + iconUrl
                + " commentscore:" + commentScore + " countcomment:" + countComment
                + " downloadurl:" + downloadUrl + " apkversion:" + apkVersion + " images:" + images
                + " developer:" + developer + " updatetime:" + updateTime + " content:" + content + " packageName" + packageName;
    }
}

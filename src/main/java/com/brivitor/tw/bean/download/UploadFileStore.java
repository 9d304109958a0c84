/*
 * Singleton front for UploadFileDao that ResumeUploader uses to save, update and delete the upload
 * records of beans. Each write first locks the bean object, so two threads writing the same bean
 * take turns. Beans that are different objects for the same path are not serialised.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;
import android.os.Environment;

import java.util.List;

public class UploadFileStore {
    private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/download/";

    private static int downloadCount = 0;
    private UploadFileDao dao;

    private static UploadFileStore instance;

    private UploadFileStore(Context context) {
        this.dao = new UploadFileDao(context, "uploadfile.db");
    }

    public synchronized static UploadFileStore getInstance(Context context) {
        if (instance == null) {
            instance = new UploadFileStore(context);
        }

        return instance;
    }

    /**
     * 获取数据库中指定padCode的上传记录
     */
    public List<UpFileBean> queryByPadCode(String padCode) {
        // Unlike the writes, reads take no lock.
        return dao.queryByPadCode(padCode);
    }

    /**
     * 存储记录到数据库
     */
    public void save(UpFileBean bean) {
        synchronized (bean) {
            dao.insert(bean);
        }
    }

    /**
     * 更新文件信息
     */
    public void update(UpFileBean bean) {
        synchronized (bean) {
            // The row is found by the bean's file path; all other columns are overwritten from the
            // bean.
            dao.update(bean);
        }
    }

    /**
     * 移除文件记录
     */
    public void delete(UpFileBean bean) {
        synchronized (bean) {
            dao.delete(bean);
        }
    }
}

/*
 * Read-only singleton that lists the stored upload records for one pad code. It builds its own
 * UploadFileDao on the same uploadfile.db as UploadFileStore, so both see the same rows.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;

import java.util.List;

/**
 * 文件查询
 */
public class UploadFileQuery {
    private UploadFileDao dao;

    private static UploadFileQuery instance;

    private UploadFileQuery(Context context) {
        this.dao = new UploadFileDao(context, "uploadfile.db");
    }

    public synchronized static UploadFileQuery getInstance(Context context) {
        if (instance == null) {
            instance = new UploadFileQuery(context);
        }

        return instance;
    }

    /**
     * 获取指定padCode的上传记录
     */
    public List<UpFileBean> query(String padCode){
        // Rows come back oldest first; an unknown padCode gives an empty list.
        return dao.queryByPadCode(padCode);
    }
}

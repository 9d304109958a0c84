/*
 * Process-wide singleton over UploadFailureDao; the first caller's context builds it and later
 * contexts are ignored.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;

public class UploadFailureStore {
    private UploadFailureDao dao;

    private static UploadFailureStore instance;

    private UploadFailureStore(Context context) {
        this.dao = new UploadFailureDao(context, "uploadFailure.db");
    }

    public synchronized static UploadFailureStore getInstance(Context context) {
        if (instance == null) {
            instance = new UploadFailureStore(context);
        }

        return instance;
    }

    /**
     * 删除记录
     *
     * @param bean
     */
    public void remove(UpFileBean bean) {
        // Locks on the bean, so only removals of the same bean object are serialised.
        synchronized (bean) {
            dao.delete(bean);
        }
    }
}

/*
 * One upload history row, filled once through the constructor and never changed. Only the creation
 * time, file name and status text have getters; the size, id and raw status stay inside.
 */
package com.brivitor.tw.bean;

/**
 * One row of a pad's upload history, as the server lists it (getUploadFileList).
 */
public class UpHistoryBean {
    private String createTimeStr;
    private String fileName;
    private int fileSize;
    private int uploadId;
    /**
     * The raw status is kept next to its display text uploadStatusStr, and only the display text
     * is exposed.
     */
    private String uploadStatus;
    private String uploadStatusStr;

    public UpHistoryBean(String createTimeStr, String fileName, int fileSize, int uploadId,
                         String uploadStatus, String uploadStatusStr) {
        this.createTimeStr = createTimeStr;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.uploadId = uploadId;
        this.uploadStatus = uploadStatus;
        this.uploadStatusStr = uploadStatusStr;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUploadStatusStr() {
        return uploadStatusStr;
    }
}

/*
 * Holds the state of one file upload: the file's location, the pad and name it goes up under, its
 * state code and how many bytes the server has accepted. ResumeUploader advances finishedSize and
 * the state, and UploadFileDao persists them, so a bean rebuilt from the database resumes at its
 * stored offset.
 */
package com.brivitor.tw.bean.download;

import com.brivitor.tw.bean.FileAccessI;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class UpFileBean implements Serializable {
    private File upFile;
    private String fileName, padCode, upFileIcon;               // 配置信息
    /**
     * Initial code for a new bean; ResumeUploader treats 8 as paused and sets 0 on completion.
     */
    private int upFileState = 0x07;      // 文件状态
    /**
     * finishedSize is the byte offset of the next chunk to send.
     */
    private long finishedSize = 0, totalSize = 0;
    private String autoInstall, createTime, uploadId;
    private boolean checkState = false;

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    // 由地址信息初始化
    public UpFileBean(String filePath, String fileName, String upFileIcon, String padCode, String autoInstall) {
        this.fileName = fileName;
        upFile = new File(filePath);
        this.upFileIcon = upFileIcon;
        this.padCode = padCode;
        this.autoInstall = autoInstall;
    }

    public String getAutoInstall() {
        // Any path containing ".apk" keeps the flag; other paths return the empty string, and that
        // is also what gets stored, since the DAO saves this getter's value. Example:
        // "/sdcard/a.apk" gives the flag, "/sdcard/a.zip" gives "".
        return getUpFile().getPath().contains(".apk") ? autoInstall : "";               // 非apk文件无需安装
    }

    public String getUpFileIcon() {
        return upFileIcon;
    }

    public String getPadCode() {
        return padCode;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUpFile() {
        return upFile;
    }

    public int getUpFileState() {
        return upFileState;
    }

    public void setUpFileState(int upFileState) {
        this.upFileState = upFileState;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    public void setFinishedSize(long finishedSize) {
        this.finishedSize = finishedSize;
    }

    /**
     * 返回文件总大小
     *
     * @return 文件总大小，0表示出错
     */
    public long getFileLength() {
        // The file is opened on every call, so the length is current. An open failure also returns
        // 0, which callers cannot tell apart from an empty file.
        FileAccessI file = null;
        try {
            file = new FileAccessI(getUpFile().getPath(), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file == null ? 0 : file.getFileLength();
    }

    @Override
    public String toString() {
        return "UpFileBean{" +
                "upFile=" + upFile +
                ", fileName='" + fileName + '\'' +
                ", padCode='" + padCode + '\'' +
                ", upFileState=" + upFileState +
                ", upFileIcon='" + upFileIcon + '\'' +
                ", finishedSize=" + finishedSize +
                ", totalSize=" + totalSize +
                ", autoInstall='" + autoInstall + '\'' +
                ", createTime='" + createTime + '\'' +
                ", uploadId='" + uploadId + '\'' +
                ", checkState=" + checkState +
                '}';
    }
}

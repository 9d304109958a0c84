package com.brivitor.tw.bean.download;

import java.io.File;

/**
 * Mutable holder for one download's file, byte size and string fields. Nothing is checked here, so
 * each field stays null, zero or false until its setter runs.
 */
public class DownloadInfo {

    private File file;
    private long size;
    private String key;
    private String token;
    private String sign;
    private String alias;
    private boolean enabled;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

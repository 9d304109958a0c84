/*
 * Immutable pair of MD5 and SHA-1 digest strings; the constructor takes md5 first, then sha1.
 */
package com.brivitor.tw.bean.download;

public class FileHashes {
    private String sha1;
    private String md5;

    public FileHashes(String md5, String sha1){
        this.md5 = md5;
        this.sha1 = sha1;
    }

    public String getSha1() {
        return sha1;
    }

    public String getMd5() {
        return md5;
    }
}

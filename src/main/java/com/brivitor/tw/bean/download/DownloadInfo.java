/*
 * Plain mutable holder for one downloaded file's details: the File itself, its byte size, name,
 * path, a display text for the size, an icon path and a selection flag, each read and written
 * through a getter and setter pair.
 */
package com.brivitor.tw.bean.download;

import java.io.File;

public class DownloadInfo {

    private File file;
    private long size;
    private String name;
    private String path;
    /**
     * Kept apart from size and never derived from it here, so callers must set both to keep them
     * in step.
     */
    private String sizeText;
    private String iconPath;
    private boolean selected;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}

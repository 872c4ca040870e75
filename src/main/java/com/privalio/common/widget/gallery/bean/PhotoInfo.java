package com.privalio.common.widget.gallery.bean;

import java.io.Serializable;

/**
 * One photo of the gallery pickers: its MediaStore id, its absolute path and "file://" path, its
 * file name, whether it is chosen, and the width and height read when the selection is returned.
 * com.velrotra.entity.PhotoInfo is this class under the app's package.
 */
public class PhotoInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int imageId;
    private String pathAbsolute;
    private String pathFile;
    private String fileName;
    private boolean choose = false;
    private int[] widthAndHeight;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getPathAbsolute() {
        return pathAbsolute;
    }

    public void setPathAbsolute(String pathAbsolute) {
        this.pathAbsolute = pathAbsolute;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public int[] getWidthAndHeight() {
        return widthAndHeight;
    }

    public void setWidthAndHeight(int[] widthAndHeight) {
        this.widthAndHeight = widthAndHeight;
    }
}

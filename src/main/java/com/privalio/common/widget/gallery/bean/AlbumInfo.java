/*
 * Serializable holder for one photo album: an image id, the absolute path of an original image,
 * the folder path, the album name and its PhotoInfo list, with plain getters and setters that do
 * no checks.
 */
package com.privalio.common.widget.gallery.bean;

import java.io.Serializable;
import java.util.List;

public class AlbumInfo implements Serializable {

    /**
     * A fixed value keeps previously serialized albums readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private int imageId;

    private String pathAbsolute; // 原图的绝对路径
    private String pathFile;    // 文件夹路径
    private String nameAlbum;   // 相册名称
    private List<PhotoInfo> list;   // 该相册内，图片列表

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

    public String getNameAlbum() {
        return nameAlbum;
    }

    public void setNameAlbum(String nameAlbum) {
        this.nameAlbum = nameAlbum;
    }

    public List<PhotoInfo> getList() {
        return list;
    }

    public void setList(List<PhotoInfo> list) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through getList().
        this.list = list;
    }

}

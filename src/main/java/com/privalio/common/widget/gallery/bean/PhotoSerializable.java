package com.privalio.common.widget.gallery.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Carries one album's photos to the photo grid fragment in its arguments. The type parameter lets
 * com.velrotra.entity.PhotoSerializable carry the app package's PhotoInfo.
 */
public class PhotoSerializable<T extends PhotoInfo> implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<T> list;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}

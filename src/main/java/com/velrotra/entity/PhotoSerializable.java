package com.velrotra.entity;

/**
 * The album hand-over of the app's head-photo picker: the chat picker's
 * com.privalio.common.widget.gallery.bean.PhotoSerializable for this package's PhotoInfo.
 */
public class PhotoSerializable extends com.privalio.common.widget.gallery.bean.PhotoSerializable<PhotoInfo> {
    private static final long serialVersionUID = 1L;
}

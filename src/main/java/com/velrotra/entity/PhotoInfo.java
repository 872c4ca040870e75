package com.velrotra.entity;

/**
 * The gallery photo of the app's head-photo picker: the chat picker's
 * com.privalio.common.widget.gallery.bean.PhotoInfo under this package.
 */
public class PhotoInfo extends com.privalio.common.widget.gallery.bean.PhotoInfo {
    private static final long serialVersionUID = 1L;
}

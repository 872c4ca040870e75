/*
 * Holds one module as two int resource ids, for its name and icon, plus a jump url and a tag
 * string; the ints are stored as given and never resolved here, so lookup in the app's resources
 * happens elsewhere.
 */
package com.velrotra.entity;

/**
 * 企业页的一个功能块：名称和图标（资源 id）、跳转地址、标识。
 */
public class EtpModule {
    private int nameId;
    private int imageId;
    private String jumpUrl;
    private String tag;

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

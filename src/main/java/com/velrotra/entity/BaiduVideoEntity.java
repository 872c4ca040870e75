package com.velrotra.entity;

import java.io.Serializable;

/**
 * 百度转码后的一个视频地址（BaiduParse 的 datas 中的一项）。
 */
public class BaiduVideoEntity implements Serializable {
    private String convertedFileUrl;

    public String getConvertedFileUrl() {
        return convertedFileUrl;
    }

    public void setConvertedFileUrl(String convertedFileUrl) {
        this.convertedFileUrl = convertedFileUrl;
    }
}

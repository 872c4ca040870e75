/*
 * Plain data holder for one converted file: its URL, a resolution label and a flag marking whether
 * it is the current choice, each read and written through a getter and setter.
 */
package com.baidu.Controller;

public class BaiduEntity {


    private String convertedFileUrl;
    private String resolution;
    private boolean isCurrent;

    public String getConvertedFileUrl() {
        return convertedFileUrl;
    }

    public void setConvertedFileUrl(String convertedFileUrl) {
        this.convertedFileUrl = convertedFileUrl;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }
}

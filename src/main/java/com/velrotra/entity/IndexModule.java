package com.velrotra.entity;

/**
 * 首页入口信息
 */
public class IndexModule {

    /** 图件图片. */
    public String imgUrl;

    /** 图件标题或功能名称. */
    public String iconTitle;

    /** 跳转路径. */
    public String linkUrl;

}

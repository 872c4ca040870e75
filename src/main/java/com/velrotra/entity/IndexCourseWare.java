/*
 * Courseware entry with an image URL, title, link, content and an extra subContent string.
 */
package com.velrotra.entity;

/**
 * 课件信息
 */
public class IndexCourseWare {

    /** 课程图片路径. */
    public String imgUrl;

    /** 标题. */
    public String title;

    /** 跳转路径. */
    public String linkUrl;

    /** 课程简介. */
    public String content;

    public String subContent;
}

package com.velrotra.entity;

import java.io.Serializable;

/**
 * 课程信息
 */
public class IndexCourse implements Serializable {

    /** 课程图片路径. */
    public String imgUrl;

    /** 标题. */
    public String title;

    /** 跳转路径. */
    public String linkUrl;

    /** 课程简介. */
    public String content;
}

/*
 * Public-field bean holding an image URL, a title and content text.
 */
package com.velrotra.entity;

/**
 * 企业学习页视频列表元素bean
 *
 */
public class Enterprise {
    public String imgUrl;
    public String title;
    public String content;
}

/*
 * Adds only Serializable and a fixed serialVersionUID to BaiduEntity, declaring no fields or
 * methods of its own.
 */
package com.velrotra.entity;

import com.baidu.Controller.BaiduEntity;

import java.io.Serializable;

/**
 * 百度转码后的一个视频地址（convertItem/knowledge/{id} 返回的 datas 中的一项）
 */
public class BaiduVideoEntity extends BaiduEntity implements Serializable {

	private static final long serialVersionUID = 1L;
}

/*
 * Plain data holder for one chapter: a title, several ID and type strings, its list of CourseWare
 * items and a status flag.
 */
package com.velrotra.download.entity;

import java.util.List;

/**
 * 视频课件下载的对象信息.
 */
public class Chapter {
	/** 章节 */
	public String title;
	public String scwID;
	public String coursewareID;
	public String chapterCoursewareID;
	public String routingNumber;
	public String coursewaretype;
	public String courswareitemtype;
	/** 课件列表 */
	public List<CourseWare> items;
	/** 下载状态0：未下载1：下载完成 */
	public int status;
}

/*
 * Lifecycle contract (create, play, pause, destroy) implemented by the study timer and its helper.
 */
package com.velrotra.play.studyprocess;

public interface Controller {

	/**
	 * 创建
	 */
	void create();

	/**
	 * 播放
	 */
	void play();

	/**
	 * 暂停
	 */
	void pause();


	/**
	 * 销毁
	 */
	 void destroy(int pageSize);


}

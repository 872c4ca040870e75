package com.velrotra.download.entity;

/**
 * One download thread of a file: which file (id, url), which thread, and how many bytes it has
 * finished.
 */
public class ThreadInfo {

	public String id;

	public int threadId;

	public String url;

	public int finished;

	public ThreadInfo() {
		super();
	}

	public ThreadInfo(String id, int threadId, String url, int finished) {
		super();
		this.id = id;
		this.threadId = threadId;
		this.url = url;
		this.finished = finished;
	}
}

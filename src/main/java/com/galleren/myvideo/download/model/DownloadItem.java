package com.galleren.myvideo.download.model;

import java.io.Serializable;

/**
 * One download task as DownloadListManager keeps it and the downloadItem table stores it.
 * Status: 11 waiting, 12 downloading, 13 paused, 14 failed, 15 finished (0 = not in the list).
 * flag_id groups the tasks of one course.
 */
public class DownloadItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String downloadUrl;
	private long downloadedSize;
	private long totalSize;
	private int downloadStatus;
	private String flag_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getFlag_id() {
		return flag_id;
	}

	public void setFlag_id(String flag_id) {
		this.flag_id = flag_id;
	}
}

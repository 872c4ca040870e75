/*
 * Holds one version-check answer as a plain bean: isUpdate plus a description, download url and
 * version number for the app, and the same three for the html content. Getters and setters only
 * store and return values.
 */
package com.velrotra.update;

/**
 * 版本信息（appVersion/search/1）
 */
public class UpdateInfo {

	/** 1：强制更新 */
	private int isUpdate;
	private String appDescription;
	private String appUrl;
	/**
	 * Version numbers are kept as strings, and nothing here parses or compares them.
	 */
	private String appVersionNum;
	private String htmlDescription;
	private String htmlUrl;
	private String htmlVersionNum;

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getAppVersionNum() {
		return appVersionNum;
	}

	public void setAppVersionNum(String appVersionNum) {
		this.appVersionNum = appVersionNum;
	}

	public String getHtmlDescription() {
		return htmlDescription;
	}

	public void setHtmlDescription(String htmlDescription) {
		this.htmlDescription = htmlDescription;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

	public String getHtmlVersionNum() {
		return htmlVersionNum;
	}

	public void setHtmlVersionNum(String htmlVersionNum) {
		this.htmlVersionNum = htmlVersionNum;
	}
}

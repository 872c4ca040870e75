/*
 * Reports whether a URL is one of a fixed set of page addresses. Listed addresses return true and
 * anything else returns false.
 */
package com.velrotra.util;

public class CommonDateManager {
	/**
	 * A String switch compares with equals, so matching is exact and case-sensitive: a trailing
	 * slash or query string gives false, and a null Url throws NullPointerException.
	 */
	public static boolean getRefreshUrls(String Url) {
		boolean isupdate = false;
		switch (Url) {
		case "http://m.learning.example/#/index":
			isupdate = true;
			break;
		case "http://m.learning.example/#/courses":
			isupdate = true;
			break;
		case "http://m.learning.example/#/coursessort":
			isupdate = true;
			break;
		case "http://m.learning.example/#/app/message":
			isupdate = true;
			break;
		case "http://m.learning.example/#/DSalepackage":
			isupdate = true;
			break;
		case "http://m.learning.example/#/app/lives":
			isupdate = true;
			break;
		case "http://m.learning.example/#/offline1":
			isupdate = true;
			break;
		case "http://m.learning.example/#/offline2":
			isupdate = true;
			break;
		case "http://m.learning.example/#/org/kngs":
			isupdate = true;
			break;
		case "http://m.learning.example/#/org/studyplan":
			isupdate = true;
			break;
		case "http://m.learning.example/#/org/studyreport":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/courses":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/favs":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/upload":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/archives":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/account":
			isupdate = true;
			break;
		case "http://m.learning.example/#/my/account/order":
			isupdate = true;
			break;

		default:
			isupdate = false;
			break;
		}
		return isupdate;

	}

}

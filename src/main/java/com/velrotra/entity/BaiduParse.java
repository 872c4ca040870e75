/*
 * Serializable wrapper around a list of BaiduVideoEntity; datas stays null until setDatas is
 * called.
 */
package com.velrotra.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class BaiduParse implements Serializable {
	ArrayList<BaiduVideoEntity> datas = null;

	public ArrayList<BaiduVideoEntity> getDatas() {
		return datas;
	}

	public void setDatas(ArrayList<BaiduVideoEntity> datas) {
		this.datas = datas;
	}

}

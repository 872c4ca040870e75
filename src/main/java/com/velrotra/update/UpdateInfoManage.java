/*
 * Turns the update JSON into an UpdateInfo. It returns null when the text is not a JSON object or
 * a required key is missing or not convertible, so callers need only a null check.
 */
package com.velrotra.update;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoManage {
	/**
	 * 解析更新信息
	 * @param jsonData
	 * @return UpdateInfo
	 */
	public static UpdateInfo parserUpdateInfo(String jsonData){
		UpdateInfo info = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
				
			info = new UpdateInfo();
			// getInt also accepts a numeric string such as "1"; any other text throws
			// JSONException.
			info.setIsUpdate(jsonObject.getInt("isUpdate"));
			info.setAppDescription(jsonObject.getString("appDescription"));
			info.setAppUrl(jsonObject.getString("appUrl"));
			info.setAppVersionNum(jsonObject.getString("appVersionNum"));
			info.setHtmlDescription(jsonObject.getString("htmlVersionNum"));
			info.setHtmlUrl(jsonObject.getString("htmlUrl"));
			info.setHtmlVersionNum(jsonObject.getString("htmlVersionNum"));
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			info = null;
		}
		return info;
	}
}

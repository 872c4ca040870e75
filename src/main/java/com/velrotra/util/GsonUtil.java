/*
 * Converts lists of ContactsModel to and from JSON with Gson, and any object to JSON; each call
 * builds its own Gson.
 */
package com.velrotra.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrotra.entity.ContactsModel;

import java.lang.reflect.Type;
import java.util.List;

public class GsonUtil {

	public static String getJsonString(List<ContactsModel> list) {
		//创建Gson对象
		Gson gson = new Gson();
		//一次性生成对应JSON字符串
		return gson.toJson(list);
	}
	
	
	public static List<ContactsModel> Json2Object(String json){
		List<ContactsModel> customList = null;
		Gson gson = new Gson();
		if (json != null && !json.equals("")) {
			// The anonymous TypeToken keeps the List<ContactsModel> element type that erasure
			// would drop, so Gson builds ContactsModel items; null or empty input skips this and
			// returns null.
			Type type = new TypeToken<List<ContactsModel>>(){}.getType();
			customList =  gson.fromJson(json, type);
		}
		return customList;
	}
	
	public static String toJsonString(Object obj){
		//创建Gson对象
		Gson gson = new Gson();
		//一次性生成对应JSON字符串
		return gson.toJson(obj);
	}
}

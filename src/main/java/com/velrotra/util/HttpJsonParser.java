/*
 * Shares one static Gson for JSON conversion; getResponse returns Object, so callers cast the
 * result to the class or type they passed in.
 */
package com.velrotra.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class HttpJsonParser {

	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}

	public static <T> Object getResponse(String mStr, Class<T> mClass)
			throws Exception {
		return getGson().fromJson(mStr, mClass);
	}

	public static <T> Object getResponse(String mStr, Type mType)
			throws Exception {
		return getGson().fromJson(mStr, mType);
	}

	public static String getString(Object mObject) throws Exception {
		return getGson().toJson(mObject);
	}
}

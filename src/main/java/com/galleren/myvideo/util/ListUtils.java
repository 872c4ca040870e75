package com.galleren.myvideo.util;

import java.util.List;

public class ListUtils {

	/** True for a null or an empty list. */
	public static boolean equalsNull(List<?> list) {
		return list == null || list.isEmpty();
	}
}

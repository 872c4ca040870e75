/*
 * Returns true only for text that is non-null, not blank after trimming, and not the word "null"
 * in any letter case.
 */
package com.velrotra.util;

/**
 * 字符串判断
 */
public class Utils_String {
    /**
     * 非 null、去掉首尾空白后不为空，且不是文本 "null"
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.trim().length() > 0 && !"null".equalsIgnoreCase(str.trim());
    }
}

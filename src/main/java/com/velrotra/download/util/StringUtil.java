package com.velrotra.download.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {

    // 字符串.
    public static String EMPTY_STRING = "";

    /**
     * 把输入流转换为字符串.
     *
     * @param inputSteam
     * @return
     */
    public static String inputSteam2String(InputStream inputSteam) {
        // This uses the platform default charset. readLine drops line breaks, so lines are joined
        // with no separator. On IOException the text read so far is returned.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputSteam));
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is always closed here, even after a read failure.
                inputSteam.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Check the given <code>str</code> is null or "".
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // A string of only spaces counts as not empty.
        return str == null || str.length() == 0;
    }

    /**
     * Check the given <code>str</code> is not null and "".
     *
     * @param str
     * @return
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Compare the two strings, if <code>beginStr</code> equals
     * <code>endStr</code> will return 0. If <code> beginStr</code> length bigger
     * then <code> endStr</code> length will be any positive number, otherwise
     * will be any negative number.
     *
     * @param beginStr
     * @param endStr
     * @return
     */
    public static int compare(String beginStr, String endStr) {
        int retValue = 0;

        // first check the two strings, if any of strings equals null
        if (beginStr == null || endStr == null) {

            // Null sorts before any non-null value, and two nulls are equal. For example,
            // compare(null, "a") is -1.
            retValue = beginStr == null ? 0 : 1;
            retValue -= endStr == null ? 0 : 1;
        } else if (beginStr.length() == 0 || endStr.length() == 0) {

            // then check if any of strings is a zero length string
            retValue = beginStr.length() == 0 ? 0 : 1;
            retValue -= endStr.length() == 0 ? 0 : 1;
        } else {

            int beginStrLength = beginStr.length();
            int endStrLength = endStr.length();

            // The length difference is the result unless a differing char is found first. For
            // example, compare("ab", "abc") gives -1, and compare("b", "abc") gives 'b' - 'a' = 1.
            retValue = beginStrLength - endStrLength;

            int minimumLength = beginStrLength > endStrLength ? endStrLength
                    : beginStrLength;

            char[] beginCharArray = beginStr.toCharArray();
            char[] endCharArray = endStr.toCharArray();

            for (int i = 0; i < minimumLength; i++) {
                if (beginCharArray[i] - endCharArray[i] != 0) {
                    retValue = beginCharArray[i] - endCharArray[i];
                    break;
                } else {
                    continue;
                }
            }
        }

        return retValue;

    }

    /**
     * If two strings have the same char array value, then will return true.
     *
     * @param obj1
     * @param obj2
     * @return
     */
    public static boolean equals(String obj1, String obj2) {
        // The same reference, including two nulls, is equal. A single null is not.
        if (obj1 == obj2) {
            return true;
        }

        if (obj1 == null || obj2 == null) {
            return false;
        }

        int length = obj1.length();
        if (length == obj2.length()) {

            if (obj1 instanceof String && obj2 instanceof String) {
                return obj1.equals(obj2);
            } else {
                for (int i = 0; i < length; i++) {
                    if (obj1.charAt(i) != obj2.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }

        } else {
            return false;
        }
    }
}

package io.bravitra.starfish.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * String helpers of the SDK: joining id lists into "1,2,3" and splitting them back.
 */
public class StringUtils {
    private static final Random RANDOM = new Random();

    /**
     * True for a non-null sequence with at least one character (" " counts as not empty).
     */
    public static boolean isNotEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }

    /**
     * Joins the items' string forms with the separator, e.g. [1, 2, 3] and "," give "1,2,3". A
     * null or empty collection gives "".
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            Iterator<?> iterator = items.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next());
                if (iterator.hasNext() && separator != null) {
                    builder.append(separator);
                }
            }
        }
        return builder.toString();
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(long[] items, char separator) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    builder.append(separator);
                }
                builder.append(items[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Splits a joined id list back into ids, e.g. "1, 2,,x,3" gives [1, 2, 3]: blank and
     * non-numeric parts are skipped. Null or empty input gives an empty list, never null.
     */
    public static ArrayList<Long> getLongArrayFromSplit(String value, String separator) {
        ArrayList<Long> result = new ArrayList<>();
        if (value == null || value.isEmpty() || separator == null || separator.isEmpty()) {
            return result;
        }
        int start = 0;
        while (start <= value.length()) {
            int end = value.indexOf(separator, start);
            if (end < 0) {
                end = value.length();
            }
            String part = value.substring(start, end).trim();
            if (!part.isEmpty()) {
                try {
                    result.add(Long.parseLong(part));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
            start = end + separator.length();
        }
        return result;
    }

    /**
     * A string of the given number of random decimal digits.
     */
    public static String getRandomNumStr(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
     * Null is hashed as "".
     */
    public static String getMD5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

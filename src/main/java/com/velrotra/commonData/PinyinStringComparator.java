/*
 * Orders strings naturally except that "@" sorts before and "#" after every other string; a null
 * first argument throws NullPointerException.
 */
package com.velrotra.commonData;

import java.util.Comparator;

public class PinyinStringComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        if (o1.equals(o2)) {
            return 0;
        }
        if (o1.equals("@")
                || o2.equals("#")) {
            return -1;
        } else if (o1.equals("#")
                || o2.equals("@")) {
            return 1;
        } else {
            return o1.compareTo(o2);
        }
    }

}

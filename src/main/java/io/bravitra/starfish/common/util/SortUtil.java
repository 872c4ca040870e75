/*
 * Comparator for items that expose a numeric order field and an optional order name. When both
 * items have a name, the names decide by string order; otherwise the integer fields are compared.
 */
package io.bravitra.starfish.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 排序工具
 */
public class SortUtil {
    public static class OrderFieldComparator implements Serializable, Comparator<OrderFieldInterface> {
        @Override
        public int compare(OrderFieldInterface lhs, OrderFieldInterface rhs) {
            // A null item on either side compares as equal.
            if (lhs == null || rhs == null) {
                return 0;
            }

            int result = 0;
            // If either name is null, the numeric fields decide, so 2 sorts before 10. A null
            // order field on the left side throws here.
            if(lhs.getOrderName() == null || rhs.getOrderName() == null) {
                result = lhs.getOrderField().compareTo(rhs.getOrderField());
            } else {
                // Names compare as strings, so "10" sorts before "2".
                result = lhs.getOrderName().compareTo(rhs.getOrderName());
            }

            return result;
        }
    }

    /**
     * Implemented by items sorted with OrderFieldComparator; getOrderName may return null to fall
     * back to the numeric field.
     */
    public interface OrderFieldInterface {
        Integer getOrderField();
        String getOrderName();
    }
}

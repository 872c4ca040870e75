/*
 * Checks that StringUtils joins ids into a separator-delimited string and splits such strings back
 * into a List<Long>, tolerating the messy input intents can carry.
 */
package io.bravitra.starfish.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class StringUtilsTest {

    /** Id lists go into intents as "1,2,3" and come back as the same ids. */
    @Test
    public void joinedIdsSplitBackToTheSameIds() {
        List<Long> ids = Arrays.asList(12L, 5L, 300L);
        String joined = StringUtils.join(ids, ",");
        assertEquals("12,5,300", joined);
        assertEquals(ids, StringUtils.getLongArrayFromSplit(joined, ","));
        // join also accepts a char separator, for any collection of longs and for a primitive long
        // array.
        assertEquals("7,8", StringUtils.join(new LinkedHashSet<>(Arrays.asList(7L, 8L)), ','));
        assertEquals("1,2", StringUtils.join(new long[]{1, 2}, ','));
    }

    @Test
    public void splittingSkipsBlankAndNonNumericPartsAndNeverAnswersNull() {
        // Trace: " 1, 2,,x,3," gives parts " 1", " 2", "", "x" and "3"; the spaces are trimmed,
        // and the empty part and "x" are dropped, leaving [1, 2, 3].
        assertEquals(Arrays.asList(1L, 2L, 3L), StringUtils.getLongArrayFromSplit(" 1, 2,,x,3,", ","));
        assertTrue(StringUtils.getLongArrayFromSplit(null, ",").isEmpty());
        assertTrue(StringUtils.getLongArrayFromSplit("", ",").isEmpty());
        assertEquals("", StringUtils.join((List<Long>) null, ","));
        // The round trip of -1 shows that a leading minus sign survives both the join and the
        // split.
        assertEquals(Arrays.asList(-1L), StringUtils.getLongArrayFromSplit(StringUtils.join(Arrays.asList(-1L), ","), ","));
    }
}

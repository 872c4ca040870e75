// Stand-in for the week-view calendar com.alamkanak.weekview in the form this project calls it:
// the source of the events WeekView shows, asked month by month.
package com.alamkanak.weekview;

import java.util.List;

public class MonthLoader {

    public interface MonthChangeListener {
        /** The events of one month; newMonth is 1-based. */
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }
}

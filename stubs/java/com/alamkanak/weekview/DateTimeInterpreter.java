// Stand-in for the week-view calendar com.alamkanak.weekview in the form this project calls it
// (the served android-week-view 1.2.6 lacks these members): the texts WeekView draws.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    /** Text of a day column's first header line (the weekday). */
    String interpretDate(Calendar date);

    /** Text of a day column's second header line (the day of the month). */
    String interpretDateGetDay(Calendar date);

    /** Text of an hour row of the time column. */
    String interpretTime(int hour);
}

/*
 * Wraps a DatePicker and a 24-hour TimePicker in a popup that starts at the current moment and can
 * be preset from text with setDate. On OK it builds a Calendar from both pickers and passes it,
 * with its fields split out, to the listener. A click on either button closes the window
 * afterwards.
 */
package us.zoom.ui.popwindows;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import us.zoom.sdkexample.R;

/**
 * Picks a date and a time of day (24-hour). Confirm hands the picked moment (seconds cleared) to
 * the OnDateTimeChangedListener and closes; cancel only closes. month is 1-based.
 */
public class TimeSelectPopupwindow extends PopupWindow implements View.OnClickListener {

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(Calendar mDate, int year, int month, int day, int hour, int minute);
    }

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private OnDateTimeChangedListener onDateTimeChangedListener;

    public TimeSelectPopupwindow(Activity activity, OnDateTimeChangedListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.zoom_popwindow_time_select, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.onDateTimeChangedListener = listener;
        View view = getContentView();
        datePicker = (DatePicker) view.findViewById(R.id.zoom_date_picker);
        timePicker = (TimePicker) view.findViewById(R.id.zoom_time_picker);
        timePicker.setIs24HourView(true);
        view.findViewById(R.id.zoom_time_ok).setOnClickListener(this);
        view.findViewById(R.id.zoom_time_cancel).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
        // Starts the pickers at now, so showing without setDate offers the current date and time.
        setDate(Calendar.getInstance());
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
        this.onDateTimeChangedListener = listener;
    }

    /** Shows the pickers at the bottom of the activity's window. */
    public void show(Activity activity, View anchor) {
        // Falls back to the decor view when the anchor is null or not yet attached, since
        // showAtLocation needs a view with a window token.
        View parent = anchor != null && anchor.getWindowToken() != null ? anchor : activity.getWindow().getDecorView();
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /** Sets the pickers to the moment the text gives in pattern; text that does not parse leaves them as they are. */
    public void setDate(String text, String pattern) {
        try {
            Calendar c = Calendar.getInstance();
            // The pattern must match the text, e.g. "yyyy-MM-dd HH:mm" with "2017-03-09 09:30"
            // sets March 9 at 09:30; the default locale and time zone apply.
            c.setTime(new SimpleDateFormat(pattern).parse(text));
            setDate(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDate(Calendar c) {
        // DatePicker takes a 0-based month, as Calendar gives it, so no shift is needed here.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // TimePicker.setHour and setMinute exist from API level 23 on.
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zoom_time_ok && onDateTimeChangedListener != null) {
            Calendar c = Calendar.getInstance();
            // Seconds are set to 0 here and milliseconds on the next line, so the moment falls on
            // a whole minute.
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), 0);
            c.set(Calendar.MILLISECOND, 0);
            // month is shifted to 1-based for the listener, while mDate keeps Calendar's 0-based
            // MONTH; picking April gives month 4 and MONTH 3.
            onDateTimeChangedListener.onDateTimeChanged(c, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        // Reached for both buttons, and for OK also when no listener is set.
        dismiss();
    }
}

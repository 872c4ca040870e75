/*
 * Builds a popup grid of days to pick from. The constructor parses the first day, pads with blank
 * cells back to Sunday, then adds dayCount consecutive days, keeping a Calendar per cell in days
 * and a matching label list for the ArrayAdapter. A tap looks the cell up by position in days, so
 * both lists must keep the same length and order. Blank cells are ignored, and a real day is sent
 * to the callback before the window closes.
 */
package us.zoom.ui.popwindows;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import us.zoom.sdkexample.R;

/**
 * A grid of the days that can be jumped to: the given day ("yyyy#M#d", month 1-based) and the
 * days after it, dayCount in all, laid out in weeks from Sunday. Tapping a day hands it back as
 * "yyyy#M#d" and closes the window.
 */
public class CalendarPopupwindow extends PopupWindow implements AdapterView.OnItemClickListener {

    public interface CalendarPopupwindowSelectCallBack {
        void CalendarSelectCallBack(String orderInfo);
    }

    private CalendarPopupwindowSelectCallBack callBack;
    /** One entry per grid cell; null for the blank cells before the first day. */
    private final List<Calendar> days = new ArrayList<Calendar>();

    public CalendarPopupwindow(Activity activity, String firstDay, int dayCount, CalendarPopupwindowSelectCallBack callBack) {
        super(LayoutInflater.from(activity).inflate(R.layout.zoom_popwindow_calendar, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.callBack = callBack;
        Calendar day = Calendar.getInstance();
        String[] parts = firstDay.split("#");
        // Fewer than three parts leave the first day at today; a part that is not a number throws
        // NumberFormatException out of the constructor.
        if (parts.length > 2) {
            day.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        List<String> labels = new ArrayList<String>();
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so a Wednesday (4) first day gets three
        // blank cells before it.
        for (int i = Calendar.SUNDAY; i < day.get(Calendar.DAY_OF_WEEK); i++) {
            days.add(null);
            labels.add("");
        }
        for (int i = 0; i < dayCount; i++) {
            // Each cell gets its own clone so that later adds do not move earlier days; adding
            // past a month's end rolls into the next month.
            Calendar c = (Calendar) day.clone();
            c.add(Calendar.DAY_OF_MONTH, i);
            days.add(c);
            // The first cell and every 1st of a month show "M/d" so month changes stand out, e.g.
            // "3/30", "31", "4/1"; other days show only the day number.
            labels.add(c.get(Calendar.DAY_OF_MONTH) == 1 || i == 0
                    ? new SimpleDateFormat("M/d").format(c.getTime()) : String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        }
        View view = getContentView();
        ((TextView) view.findViewById(R.id.zoom_calendar_title)).setText(new SimpleDateFormat("yyyy-MM").format(day.getTime()));
        GridView grid = (GridView) view.findViewById(R.id.zoom_calendar_grid);
        grid.setAdapter(new ArrayAdapter<String>(activity, R.layout.zoom_item_calendar_day, R.id.zoom_calendar_day, labels));
        grid.setOnItemClickListener(this);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
    }

    public void setCalendarPopupwindowSelectCallBack(CalendarPopupwindowSelectCallBack callBack) {
        this.callBack = callBack;
    }

    public void show(Activity activity, View anchor) {
        showAsDropDown(anchor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Calendar c = days.get(position);
        if (c == null) {
            return;
        }
        if (callBack != null) {
            // The month is made 1-based again to match the input form, e.g. April 1 gives
            // "2017#4#1".
            callBack.CalendarSelectCallBack(c.get(Calendar.YEAR) + "#" + (c.get(Calendar.MONTH) + 1) + "#" + c.get(Calendar.DAY_OF_MONTH));
        }
        dismiss();
    }
}

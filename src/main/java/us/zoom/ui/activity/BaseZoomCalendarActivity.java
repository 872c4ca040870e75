/*
 * Shows one host's scheduled meetings on a seven-day scrolling week calendar and routes taps
 * either to a meeting's details or to creating a new meeting. The host, room name, capacity,
 * privacy flag and Zoom account come from the launching intent's extras and are passed on to the
 * next screens. The first time WeekView asks for a month's events, one POST request fetches
 * meetings from now to six days ahead. The parsed results replace the events list, and
 * notifyDatasetChanged makes WeekView ask again, so the month filter then returns them. Returning
 * OK from the details screen clears the fetch flag and rebuilds the UI, so the data is loaded
 * again.
 */
package us.zoom.ui.activity;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventPrase;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

import us.zoom.sdkexample.R;
import us.zoom.ui.popwindows.CalendarPopupwindow;
import us.zoom.util.HttpJsonZoomParser;
import us.zoom.videomeetings.MyZoomAccount;

public class BaseZoomCalendarActivity extends BaseZoomActivity implements MonthLoader.MonthChangeListener, WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,WeekView.EmptyViewClickListener,CalendarPopupwindow.CalendarPopupwindowSelectCallBack {

    private WeekView mWeekView;
    private static final int TYPE_THREE_DAY_VIEW = 2;


    /**
     * Host, room name, capacity and privacy flag are filled from intent extras in onCreate and
     * forwarded unchanged to Zoom_CreateMeetingActivity; capacity stays 3 if the extra is absent.
     */
    String hostId = null;
    String name = null;
    int capacity = 3;
    boolean isprivate = false;


    private TextView tv_mouth;
    /**
     * Holds the whole fetched list; onMonthChange filters it per month. It stays empty until the
     * asynchronous request succeeds, and is replaced rather than merged.
     */
    private ArrayList<WeekViewEvent> events = new ArrayList<>();


    /**
     * Guards onMonthChange so WeekView's repeated month callbacks trigger only one request; it is
     * set right after the request is queued, not when it completes.
     */
    boolean calledNetwork = false;


    /**
     * When null, taps on existing events do nothing, because onEventClick needs its token.
     */
    public MyZoomAccount myZoomAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read from the launching intent on every create, including recreation; fields
        // not present in the bundle keep their defaults (capacity 3, isprivate false).
        {
            // getExtras() is dereferenced without a check, so this activity expects to be started
            // with a bundle.
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("hostId")) {
                hostId = mBundle.getString("hostId");
            }
            if (mBundle.containsKey("name")) {
                name = mBundle.getString("name");
            }
            if (mBundle.containsKey("capacity")) {
                capacity = mBundle.getInt("capacity");
            }


            if (mBundle.containsKey("isprivate")) {
                isprivate = mBundle.getBoolean("isprivate");
            }

            if (mBundle.containsKey("myZoomAccount")) {
                myZoomAccount = (MyZoomAccount) mBundle.getSerializable("myZoomAccount");
            }
        }
        innitUI();

    }

    void innitUI(){
        // Also called again from onActivityResult, which replaces the content view and creates a
        // fresh WeekView and popup; listeners and settings must therefore all be applied here
        // rather than in onCreate.
        setContentView(R.layout.activity_zoom_calendar_base);
        mWeekView = (WeekView) findViewById(R.id.weekView);

        tv_mouth=(TextView)findViewById(R.id.tv_mouth);
        findViewById(R.id.linear_mouth).setOnClickListener(this);


        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(this);

        // Set long press listener for events.
        mWeekView.setEventLongPressListener(this);
        // Set long press listener for empty view
        mWeekView.setEmptyViewLongPressListener(this);
        mWeekView.setEmptyViewClickListener(this);


        mWeekView.goToHour(9);

        mWeekView.setShowFirstDayOfWeekFirst(true);
        mWeekView.setFirstDayOfWeek(Calendar.SUNDAY);

        mWeekView.setNumberOfVisibleDays(7);
        setupDateTimeInterpreter(false);

        // The popup gets today as year#month#day without zero padding, the same '#'-separated form
        // that CalendarSelectCallBack splits back into numbers.
        SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("yyyy#M#d", Locale.getDefault());//设置其输出的格式，如yyyy年MM月dd日等
        String weekday = weekdayNameFormat.format(Long.valueOf(new Date().getTime()));
        calendarPopupwindow = new CalendarPopupwindow(this, weekday, 30, this);
        calendarPopupwindow.setCalendarPopupwindowSelectCallBack(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 23 is the one onEventClick uses to open meeting details. Clearing
        // calledNetwork before rebuilding makes the new WeekView's first onMonthChange fetch
        // again.
        if (requestCode == 23 && resultCode == RESULT_OK) {
            calledNetwork = false;innitUI();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the title shows the room name followed by the capacity in
        // parentheses with a unit suffix.
        setTitle(name + "(" + capacity + "人)");
        // response to toobar back
        showToolBarLeftIcon(true);
        setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    CalendarPopupwindow calendarPopupwindow = null;


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.linear_mouth:
                calendarPopupwindow.show(this, v);
                break;
        }
    }

    /**
     * WeekView calls this for each month it needs, usually several around the visible range. Each
     * call returns only the matching events that have already arrived, so the first calls return
     * an empty list until the request's callback triggers a refresh.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {


        // Populate the week view with some events.


        if (!calledNetwork) {
            loadingDialog.show();

            HashMap<String, String> mapheaders = new HashMap<String, String>();
            // The request sends the token and source values from ConstantsZoomData as string
            // headers; Source and Sourcetype are turned into strings by concatenation with "".
            mapheaders.put("Token",ConstantsZoomData.TOKEN);
            mapheaders.put("Source",ConstantsZoomData.Source+"");
            mapheaders.put("Sourcetype",ConstantsZoomData.Sourcetype+"");

            HashMap<String, Object> paramsEntity = new HashMap<String, Object>();
            paramsEntity.put("hostId", hostId);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            // The query window starts at the current moment, not at the month WeekView asked for,
            // so newYear and newMonth do not affect what is fetched.
            String framatStar = simpleDateFormat.format(calendar.getTime().getTime());
            paramsEntity.put("from", framatStar);

            // Calendar is lenient by default, so a day past the month's end rolls forward: day 28
            // plus 6 in a 30-day month becomes the 4th of the next month. The window therefore
            // always spans six days ahead.
            calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) +6));
            String framatEnd = simpleDateFormat.format(calendar.getTime().getTime());
            paramsEntity.put("to", framatEnd);

            Log.e("TAG", "onMonthChange--from:to--: "+framatStar + ":" + framatEnd);
            HttpUtil.postAndHeadersEntity(UrlZoom.DEFAULT_BASE_API_MALL,"publicmeetings/search",mapheaders, paramsEntity, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    Log.e("TAG", "onMonthChange--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.e("TAG", "onMonthChange--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                    if (statusCode == 200) {
                        try {
                            // Parsing failures, and null fields met while converting events, fall
                            // to the catch below, which shows a load-failure toast and leaves the
                            // old events in place.
                            WeekViewEventPrase weekViewEventPrase = (WeekViewEventPrase) HttpJsonZoomParser.getResponse(responseString, WeekViewEventPrase.class);
                            ArrayList<WeekViewEvent> datas = weekViewEventPrase.getDatas();
                            if (datas != null) {
                                events = datas;
                                for (WeekViewEvent weekViewEvent : events) {

                                    // WeekView and eventMatches read mStartTime and mEndTime, so
                                    // every event's start_time string has to be converted here.
                                    // The end is start plus duration in minutes, for example 45
                                    // minutes after 14:00 gives 14:45.
                                    weekViewEvent.setmStartTime(getCalendarByDate(weekViewEvent.getStart_time()));
                                    weekViewEvent.setmEndTime(getCalendarByDelyDate(weekViewEvent.getStart_time(), weekViewEvent.getDuration()));
                                }
                                //list data to view from api
                                getWeekView().notifyDatasetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(BaseZoomCalendarActivity.this, "会议数据加载失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // For non-200 responses the dialog is dismissed here as well as in
                        // onFinish; the isShowing check makes the second dismiss harmless.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }


                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });

            // Set synchronously, before the response arrives, so calls made while the request is
            // in flight return the current list without starting another request.
            calledNetwork = true;
        }


        // Populate the week view with all events in differ mouth Month
        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
        for (WeekViewEvent event : events) {
            if (eventMatches(event, newYear, newMonth)) {
                matchedEvents.add(event);
            }
        }
        return matchedEvents;
    }

    /**
     * WeekView's month is 1-based while Calendar.MONTH is 0-based, hence month - 1: March arrives
     * as 3 and matches Calendar.MONTH 2. An event is included if either its start or its end falls
     * in that month, so an event crossing a month boundary appears in both months.
     */
    private boolean eventMatches(WeekViewEvent event, int year, int month) {
        return (event.getmStartTime().get(Calendar.YEAR) == year && event.getmStartTime().get(Calendar.MONTH) == month - 1) || (event.getmEndTime().get(Calendar.YEAR) == year && event.getmEndTime().get(Calendar.MONTH) == month - 1);
    }

    /**
     * If parsing fails, the exception is only printed and the returned Calendar holds the current
     * time, so a bad start_time shows the event at "now" instead of dropping it.
     */
    public static Calendar getCalendarByDate(String timeStr) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sFormat.parse(timeStr);
            calendar.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Adds duration minutes as milliseconds: 60 * duration * 1000, for example 90 minutes becomes
     * 5,400,000 ms. On a parse failure it returns the current time, like getCalendarByDate.
     */
    public static Calendar getCalendarByDelyDate(String timeStr, long duration) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sFormat.parse(timeStr);
            // duration is in minutes
            long millis = date.getTime() + 60 * duration * 1000;

            date.setTime(millis);
            calendar.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar;
    }

    @Override
    public void CalendarSelectCallBack(String orderInfo) {
        if (orderInfo != null) {
            // Jump to the selected date
            Log.i("TAG", "--orderInfo--: " + orderInfo);
            try {
                // Expects the popup's year#month#day form; with fewer than three parts nothing
                // happens. Month part 3 and day 15 become Calendar month index 2, day 15. A
                // non-numeric part throws NumberFormatException, caught by the inner handler.
                String[] info = orderInfo.split("#");
                if (info.length > 2) {
                    try {
                        Calendar c = Calendar.getInstance();
                        c.set(Integer.valueOf(info[0]), Integer.valueOf(info[1]) - 1, Integer.valueOf(info[2]));
                        mWeekView.goToDate(c);

                        // Scrolls to the same 9 o'clock starting hour that innitUI sets, so each
                        // jump shows the working day rather than midnight.
                        mWeekView.goToHour(9);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Builds the short weekday name in the device locale; when shortDate is true only
                // its first character is kept. innitUI passes false, so the full short name is
                // shown in upper case.
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EE", Locale.getDefault());
                //星期二
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat("M/d", Locale.getDefault());
                // All android api level do not have a standard way of getting the first letter of the week day name. Hence we get the first char programmatically.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase();
            }

            @Override
            public String interpretDateGetDay(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EE", Locale.getDefault());//设置其输出的格式，如yyyy年MM月dd日等
                //星期一
                String weekday = weekdayNameFormat.format(date.getTime());

                SimpleDateFormat format = new SimpleDateFormat("dd", Locale.getDefault());
                //19
                String datatime = format.format(date.getTime());


                SimpleDateFormat formatMouth = new SimpleDateFormat("M月", Locale.getDefault());
                //3月
                String dataMouth = formatMouth.format(date.getTime());

                tv_mouth.setText("" + dataMouth);
                return datatime;
            }

            @Override
            public String interpretTime(int hour) {
                //用0补齐两位
                return "" + String.format("%02d:%02d", hour, 00);
            }
        });
    }
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        if (myZoomAccount!=null) {
            // The meeting details screen receives the event's host id, meeting id and the account
            // token. It is started for result 23 so that an OK result reloads the calendar here.
            Intent intent = new Intent(instance, Zoom_MeetingDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("host_id", event.getHost_id() + "");
            bundle.putString("meetingId", event.getMeetingId());
            bundle.putString("zoomToken", myZoomAccount.getToken());
            bundle.putString("myname", " ");
            intent.putExtras(bundle);
            startActivityForResult(intent, 23);
        }
    }


    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

    }


    protected String getEventTitle(Calendar time) {
        // Formats a label like "Event of 09:05 3/7" with a 1-based month; nothing in this class
        // calls it, so subclasses or callers outside it may use it.
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {

    }

    @Override
    public void onEmptyViewClicked(Calendar time) {
        // Any slot at or before the current instant is refused with a toast, including the
        // current, already started hour.
        if ((time.getTime().getTime() <= new Date().getTime())) {
            Toast.makeText(this,"时间已过期，无法安排会议!",Toast.LENGTH_SHORT).show();
        } else {

            // Snaps the tapped time to the top of its hour and makes a one-hour slot: a tap at
            // 14:37 gives start 14:00 and end 15:00. At hour 23, hour + 1 = 24 rolls leniently to
            // 00:00 the next day.
            time.set(Calendar.MINUTE, 0);
            int hour = time.get(Calendar.HOUR_OF_DAY);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String start_time = simpleDateFormat.format(time.getTime());
            time.set(Calendar.HOUR_OF_DAY, hour + 1);
            String end_time = simpleDateFormat.format(time.getTime());

            Log.i("TAG", "-start_time---end_time---: " + start_time + " : " + end_time);
            // 跳转到详细安排会议页面

            if (isprivate) {
                // Both branches pass the same extras, with times as "yyyy-MM-dd HH:mm". They then
                // finish this activity, so the calendar is not kept on the back stack after a
                // meeting is created.
                Intent intent = new Intent(instance, Zoom_CreateMeetingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("hostId", hostId);
                bundle.putString("name", name);
                //start_time(例如:作为2017年2月7日12:00就传“2017-02-07 12:00”)
                bundle.putString("start_time", start_time);
                bundle.putString("end_time", end_time);
                bundle.putInt("capacity", capacity);
                bundle.putBoolean("isprivate", isprivate);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(instance, Zoom_CreateMeetingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("hostId", hostId);
                //start_time(例如:作为2017年2月7日12:00就传“2017-02-07 12:00”)
                bundle.putString("start_time", start_time);
                bundle.putString("end_time", end_time);
                bundle.putInt("capacity", capacity);
                bundle.putBoolean("isprivate", isprivate);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Gives the anonymous response handler access to the current WeekView, which innitUI may have
     * replaced since the request was sent.
     */
    public WeekView getWeekView() {
        return mWeekView;
    }

}

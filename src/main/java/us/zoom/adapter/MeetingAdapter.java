/*
 * Binds a list of meetings to the rows of a list view. Each row shows the meeting's start time and
 * duration as a short span through timeSpan, which the details screen also calls. A start or
 * delete tap on a row goes to the listener given to setSwipeLayoutListener, carrying the position
 * captured when the row was bound, and does nothing when no listener is set. setmListData only
 * swaps the list reference, so the view changes only after the adapter is notified, and a null
 * list counts as empty.
 */
package us.zoom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import us.zoom.sdkexample.R;
import us.zoom.videomeetings.Meeting;

/**
 * The user's meetings. Each row shows the topic, the time span, the room and the meeting number,
 * with a start button and a delete button; both report the row's index in the list data (no
 * header offset) to the SwipeLayoutListener.
 */
public class MeetingAdapter extends BaseAdapter {

    public interface SwipeLayoutListener {
        void onDeleted(int position);

        void startMeeting(int position);
    }

    private final Context mContext;
    private ArrayList<Meeting> mListData;
    private SwipeLayoutListener swipeLayoutListener;

    public MeetingAdapter(Context context, ArrayList<Meeting> list) {
        this.mContext = context;
        this.mListData = list;
    }

    public void setmListData(ArrayList<Meeting> list) {
        this.mListData = list;
    }

    public void setSwipeLayoutListener(SwipeLayoutListener swipeLayoutListener) {
        this.swipeLayoutListener = swipeLayoutListener;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list never asks getView or getItem for one.
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflates only when no recycled row is offered; a reused row is rebound in full
            // below, both click listeners included, so no earlier meeting's text or position stays
            // on it.
            view = LayoutInflater.from(mContext).inflate(R.layout.zoom_item_meeting, parent, false);
        }
        Meeting meeting = mListData.get(position);
        ((TextView) view.findViewById(R.id.tv_meeting_topic)).setText(meeting.getTopic());
        ((TextView) view.findViewById(R.id.tv_meeting_time)).setText(timeSpan(meeting.getStart_time(), meeting.getDuration()));
        // A room name is followed by two spaces before the number text; with no room the number
        // stands alone.
        String room = meeting.getRoomName() == null ? "" : meeting.getRoomName() + "  ";
        ((TextView) view.findViewById(R.id.tv_meeting_number)).setText(room + mContext.getString(R.string.zoom_meeting_number, meeting.getMeetingId()));
        // position is final and captured here, so the tap reports the index the row had when
        // bound; a row reused for another position gets new listeners.
        view.findViewById(R.id.tv_meeting_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayoutListener != null) {
                    swipeLayoutListener.startMeeting(position);
                }
            }
        });
        view.findViewById(R.id.tv_meeting_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayoutListener != null) {
                    swipeLayoutListener.onDeleted(position);
                }
            }
        });
        return view;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" plus a duration in minutes as "MM-dd HH:mm-HH:mm", e.g.
     * "2017-03-09 09:30:00" and 90 give "03-09 09:30-11:00". Text that does not parse is shown as
     * it is.
     */
    public static String timeSpan(String startTime, long duration) {
        try {
            // Parses with the default locale and time zone; null or malformed text throws and
            // falls to the catch below.
            Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            // The duration is cast to int minutes and Calendar rolls over hours and days, so a
            // 23:30 start plus 60 shows "…23:30-00:30", with the date part still the start day.
            end.add(Calendar.MINUTE, (int) duration);
            return new SimpleDateFormat("MM-dd HH:mm").format(start) + "-" + new SimpleDateFormat("HH:mm").format(end.getTime());
        } catch (Exception e) {
            // A null start gives an empty string rather than null, so setText always gets text.
            return startTime == null ? "" : startTime;
        }
    }
}

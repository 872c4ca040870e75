// Stand-in for the week-view calendar com.alamkanak.weekview in the form this project calls it:
// one event, read from the public meetings search (start_time "yyyy-MM-dd HH:mm:ss", duration in
// minutes); the screen fills mStartTime and mEndTime, which WeekView lays out.
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent {

    private String meetingId;
    private String host_id;
    private String topic;
    private String start_time;
    private long duration;
    private transient Calendar mStartTime;
    private transient Calendar mEndTime;

    public String getMeetingId() {
        return meetingId;
    }

    public String getHost_id() {
        return host_id;
    }

    String getTopic() {
        return topic;
    }

    public String getStart_time() {
        return start_time;
    }

    public long getDuration() {
        return duration;
    }

    public Calendar getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(Calendar mStartTime) {
        this.mStartTime = mStartTime;
    }

    public Calendar getmEndTime() {
        return mEndTime;
    }

    public void setmEndTime(Calendar mEndTime) {
        this.mEndTime = mEndTime;
    }
}

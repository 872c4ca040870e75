package us.zoom.videomeetings;

import java.util.ArrayList;

/**
 * One meeting of "meetings" (the user's meetings: hosted, booked or invited to). meetingId is both
 * the id of the meetings API ("meetings/{meetingId}") and the number the meeting service starts.
 * start_time is "yyyy-MM-dd HH:mm:ss" and duration is in minutes. type 1 is an instant meeting,
 * 2 a meeting scheduled in the user's own room, 12 a booking of an org room (roomName).
 */
public class Meeting {

    private String meetingId;
    private String topic;
    private int type;
    private String host_id;
    private String start_time;
    private long duration;
    private String roomName;
    private int capacity;
    private ArrayList<ZoomUsers> attendees;

    public String getMeetingId() {
        return meetingId;
    }

    public String getTopic() {
        return topic;
    }

    public int getType() {
        return type;
    }

    public String getHost_id() {
        return host_id;
    }

    public String getStart_time() {
        return start_time;
    }

    public long getDuration() {
        return duration;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getCapacity() {
        return capacity;
    }

    public ArrayList<ZoomUsers> getAttendees() {
        return attendees;
    }
}

package us.zoom.videomeetings;

/**
 * One tile of the room strip and of the all-rooms grid: a room of the org from "meetingrooms"
 * (pid is the room id, hostId the meeting host that holds the room), the user's own room, or the
 * buy tile. viewType is one of the MyMeetingAdapter_* values; rooms from the server leave it at 0,
 * MyMeetingAdapter_common.
 */
public class CommonMeeting {

    private String pid;
    private String name;
    private String hostId;
    private int capacity;
    private int viewType;

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}

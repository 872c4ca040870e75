package us.zoom.videomeetings;

import java.io.Serializable;

/**
 * The user's meeting account ("mymeetingaccount"): the host id and token the meeting service
 * starts meetings with, the full name shown in meetings, and the capacity of the account's own
 * room as text ("3" is the free account, which has no room of its own).
 */
public class MyZoomAccount implements Serializable {

    private String hostId;
    private String token;
    private String fullName;
    private String capacity;

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }
}

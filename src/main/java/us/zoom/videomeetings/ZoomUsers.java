package us.zoom.videomeetings;

import java.io.Serializable;

/**
 * One user from the user search. Selections are keyed by pid (the member's id in the chat
 * directory, sent as attendee); users of source 503 carry id and headPictureUrl, which the
 * invitee picker copies into pid and imageUrl.
 */
public class ZoomUsers implements Serializable {

    private String pid;
    private String id;
    private String fullName;
    private String imageUrl;
    private String headPictureUrl;
    private boolean sel;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getHeadPictureUrl() {
        return headPictureUrl;
    }

    public void setHeadPictureUrl(String headPictureUrl) {
        this.headPictureUrl = headPictureUrl;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}

package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One user in a message's read-status report (who has or has not read it).
 */
public class ReportUser {
    @Expose
    public User user;

    public long getUserId() {
        return user == null ? -1 : user.id;
    }

    public static class User {
        @Expose
        public long id;
        @Expose
        public String name;
        @Expose
        @SerializedName("avatar_url")
        public String avatar;
    }
}

package io.bravitra.starfish.logic.model.json;

import java.io.Serializable;

/**
 * One signed-in client ("agent") of a user, as the server lists it: key identifies the client,
 * type its app and platform (1 and 2 are phones), desc a readable description. online is 1 for
 * online; any other value means offline.
 */
public class AgentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key = "";
    private Integer type = 0;
    private String desc = "";
    private int online = 0;

    public String getKey() {
        return key == null ? "" : key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getType() {
        return type == null ? 0 : type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int isOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }
}

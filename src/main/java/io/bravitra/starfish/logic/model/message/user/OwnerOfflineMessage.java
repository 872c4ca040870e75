package io.bravitra.starfish.logic.model.message.user;

import android.content.Context;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventOwnerOffline;
import io.bravitra.starfish.logic.model.message.base.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 断线通知 (type 50): the server took the owner offline, for example because the account signed in
 * elsewhere. The body's "content" is the text to show; the screens show it in EventOwnerOffline
 * and sign out.
 */
public class OwnerOfflineMessage extends Message {
    private static final String JSON_KEY_CONTENT = "content";

    private String content = "";

    public OwnerOfflineMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    public String getContent() {
        return content;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            JSONObject body = (JSONObject) super.updatePayLoad(jsonPayLoad);
            if (!body.isNull(JSON_KEY_CONTENT)) {
                content = body.getString(JSON_KEY_CONTENT);
            }
        } catch (JSONException | ClassCastException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        // 启动之前产生的消息不处理: a notice from before this start belongs to an earlier session.
        if (this.getCreateAt() < StarfishSDKApplication.getStartTime()) {
            return;
        }
        EventDelegate.sendEventMsg(new EventOwnerOffline(this));
    }
}

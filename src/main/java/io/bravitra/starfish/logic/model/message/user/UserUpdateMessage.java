package io.bravitra.starfish.logic.model.message.user;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventAccountInfoChange;
import io.bravitra.starfish.logic.eventbus.user.EventContactInfoChange;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.UserPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile changed (type 8). The body carries the user under "user". process()
 * overwrites the pooled user with every value it carries, then tells the screens:
 * EventAccountInfoChange for the owner, EventContactInfoChange with the member key for anyone else.
 */
public class UserUpdateMessage extends Message {

    private User user;

    public UserUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    public User getUser() {
        return user;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            JSONObject body = (JSONObject) super.updatePayLoad(jsonPayLoad);
            if (!body.isNull("user")) {
                user = User.getUserFromJson(body.getJSONObject("user"));
            }
        } catch (JSONException | ClassCastException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                applyUserUpdate(user);
            }
        };
        MsgProcessThreadPool.submit(job);
    }

    /** Shared with UserUpdateMessageV2. Users without an id are skipped. */
    static void applyUserUpdate(User user) {
        if (user == null || user.getId() <= 0) {
            return;
        }
        UserPool.getInstance().updateUser(user);
        if (user.getId() == Owner.getInstance().getId()) {
            EventDelegate.sendEventMsg(new EventAccountInfoChange());
        } else {
            EventDelegate.sendEventMsg(new EventContactInfoChange(
                    Contact.getContactKey(user.getId(), Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())));
        }
    }
}

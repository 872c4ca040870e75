package io.bravitra.starfish.logic.model.message.user;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.message.base.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch form of UserUpdateMessage (type 206), carrying a "users" array. The entries are applied in
 * array order, so of two entries with the same id the later one wins.
 */
public class UserUpdateMessageV2 extends Message {

    private final ArrayList<User> users = new ArrayList<>();

    public UserUpdateMessageV2(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            JSONObject body = (JSONObject) super.updatePayLoad(jsonPayLoad);
            if (!body.isNull("users")) {
                JSONArray usersJson = body.getJSONArray("users");
                // A bad entry at index i keeps entries 0..i-1 and drops the rest.
                for (int i = 0; i < usersJson.length(); i++) {
                    users.add(User.getUserFromJson(usersJson.getJSONObject(i)));
                }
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
                for (User user : users) {
                    UserUpdateMessage.applyUserUpdate(user);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

/*
 * Applies a user's per-client online or offline notice to the in-memory User by adjusting its
 * agent list and online flag. updatePayLoad stores the payload returned by the base class in
 * payloadJson, which process reads later; type MESSAGE_TYPE_USER_ONLINE adds the agent unless its
 * key is already listed, any other type removes agents with that key. Messages created before
 * application start, unparsed payloads and users not held in memory are ignored. A user-status
 * event follows each applied change, plus an owner-status event when the user is the owner.
 */
package io.bravitra.starfish.logic.model.message.user;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventOwnerOnlineStatus;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的应用状态更新的消息 type:45（标识用户上线），其他类型标识用户下线
 * 消息Payload示例:
 * {
 * "user_id": 用户的ID
 * "agent": {
 * "key": 唯一的身份标识
 * "type": 应用的名字与平台
 * "desc": 客户端的描述
 * }
 * }
 */
public class UserOnOfflineMessage extends Message {
    private final String TAG = UserOnOfflineMessage.class.getSimpleName();

    /**
     * Transient keeps the parsed payload out of Java serialization and out of Gson's default
     * output.
     */
    private transient JSONObject payloadJson = null;

    public UserOnOfflineMessage(JSONObject jsonPayLoad) {
        this.updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        // The argument is returned as passed in, not the base-class result kept in payloadJson.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        if (this.getCreateAt() < StarfishSDKApplication.getStartTime()) {
            // 启动之前产生的消息不处理
            return;
        }

        // payloadJson stays null when the base parse threw, and then nothing is changed.
        if (payloadJson == null) {
            return;
        }


        try {
            boolean onLine = false;

            if (this.getType() == Message.MESSAGE_TYPE_USER_ONLINE)
                onLine = true;

            // getLong throws if "user_id" is missing; the catch below logs it and no state is
            // touched.
            long userId = payloadJson.getLong("user_id");
            // Only users already held in memory are updated; the database is not consulted.
            User user = UserPool.getInstance().getUserByIdFromMemory(userId);
            if (user != null) {
                Gson gson = new GsonBuilder().create();
                // The "agent" object goes through its JSON text into AgentInfo by Gson's field
                // mapping.
                AgentInfo agentInfo = gson.fromJson(payloadJson.getJSONObject("agent").toString(), AgentInfo.class);
                if (agentInfo != null) {
                    if(user != null){
                        if(onLine){
                            agentInfo.setOnline(1);
                            user.setOnline(true);
                            if (user.getAgentList() != null) {
                                boolean existBefore = false;
                                // Keys compare ignoring case, so a client reconnecting is not
                                // listed twice. Example: list [A1], online for "a1" leaves [A1];
                                // online for "B2" gives [A1, B2]. With a null list the user is
                                // marked online but no agent is stored.
                                for (AgentInfo item : user.getAgentList()) {
                                    if (item.getKey().equalsIgnoreCase(agentInfo.getKey())) {
                                        existBefore = true;
                                        break;
                                    }
                                }
                                if (!existBefore) {
                                    user.getAgentList().add(agentInfo);
                                }
                            }
                        }else{
							if (user.getAgentList() != null) {
								// The list is rebuilt without the matching key rather than edited
								// while iterating. Example: [A1, B2], offline for A1 leaves [B2]
								// and the user online; offline for B2 then leaves [] and sets
								// online to false.
								ArrayList<AgentInfo> newAgentList = new ArrayList<>();
								for(AgentInfo item: user.getAgentList()){
									if(!item.getKey().equalsIgnoreCase(agentInfo.getKey())){
										newAgentList.add(item);
									}
								}
								user.setAgentList(newAgentList);
                                if(newAgentList.size() <= 0){
                                    user.setOnline(false);
                                }
							}
                        }

                        // Sent for both online and offline changes once the agent list has been
                        // applied.
                        EventDelegate.sendEventMsg(new EventUserOnlineStatus(userId));
                    }

                    // The owner event fires only for a user already in memory, because this sits
                    // inside the user check.
                    if(userId== Owner.getInstance().getId()){
                        Logger.w(TAG, "key:"+agentInfo.getKey()+", desc:"+agentInfo.getDesc()+", type:"+agentInfo.getType());
                        EventDelegate.sendEventMsg(new EventOwnerOnlineStatus());
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}

/*
 * Carries a system-message status update and applies it on the message worker pool. When the
 * payload has "last_old", the owner's last system message id is stored and the unread count is
 * invalidated. An invite-unread-count event is then sent in every case, unless the payload failed
 * to parse.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventInviteMsgUnreadCountUpdate;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.SystemMessagePool;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageUpdateMessage extends Message {

    /**
     * Marked transient, so Java serialization leaves it out; while it is null, process does
     * nothing.
     */
    private transient JSONObject payloadJson = null;

    public SystemMessageUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            // A parse failure is logged and leaves payloadJson null, which later makes process
            // return early.
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(final Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    // Returning here skips the unread-count event too.
                    if (null == payloadJson) {
                        return;
                    }
                    // 设置lastmessageid接口
                    if (!payloadJson.isNull("last_old")) {
                        long systemMessageID = payloadJson.getLong("last_old");
                        // 设置最后系统消息ID
                        SystemMessagePool.getInstance().setLastSystemMsgID(Owner.getInstance().getId(), systemMessageID);
                        // 设置未读数量
                        SystemMessagePool.getInstance().invalidUnreadCount();
                    }
                    // 发送未读邀请消息数量变更事件
                    EventInviteMsgUnreadCountUpdate event = new EventInviteMsgUnreadCountUpdate();

                    EventDelegate.sendEventMsg(event);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };
        // All pool and event work runs on the worker pool, not on the caller's thread.
        MsgProcessThreadPool.submit(job);
    }
}

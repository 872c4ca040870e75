/*
 * Handles a server message saying an org's details changed. The constructor parses the payload
 * into payloadJson. process() then runs the rest as a job on MsgProcessThreadPool: the org under
 * "org" is parsed, stored through OrgPool and announced with EventOrgUpdate. If parsing failed,
 * payloadJson stays null and process does nothing.
 */
package io.bravitra.starfish.logic.model.message.org;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgUpdate;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An org's details changed. The body carries the org under "org"; process() merges it into the
 * pooled org (OrgPool.addOrganization saves it) and sends EventOrgUpdate.
 */
public class OrgUpdateMessage extends Message {
    private static final String TAG = OrgUpdateMessage.class.getSimpleName();

    private transient JSONObject payloadJson = null;

    public OrgUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            // If the parent returns something other than a JSONObject, the cast throws
            // ClassCastException; it is logged and payloadJson stays null.
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ClassCastException e) {
            Logger.logException(e);
        }
        // Returns the raw input, not the parsed body kept in payloadJson.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                if (payloadJson == null) {
                    return;
                }
                try {
                    // A missing or non-object "org" throws JSONException, which is logged; nothing
                    // is stored and no event is sent.
                    Organization organization = Organization.getOrganizationFromJson(payloadJson.getJSONObject("org"));
                    if (organization == null) {
                        Logger.e(TAG, "null == organization");
                        return;
                    }
                    OrgPool.getInstance().addOrganization(organization);
                    // The event carries no org id, so it does not tell listeners which org
                    // changed.
                    EventDelegate.sendEventMsg(new EventOrgUpdate());
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

package io.bravitra.starfish.logic.model.message.org;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgCreate;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An org the owner belongs to was created. The body carries it under "org"; process() adds it to
 * OrgPool, makes it the current org when there is none yet, and sends EventOrgCreate.
 */
public class OrgCreateMessage extends Message {
    private static final String TAG = OrgCreateMessage.class.getSimpleName();

    private transient JSONObject payloadJson = null;

    public OrgCreateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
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
                if (payloadJson == null) {
                    return;
                }
                try {
                    // A missing "org" throws and is logged; nothing is stored and no event is sent.
                    Organization newOrganization = Organization.getOrganizationFromJson(payloadJson.getJSONObject("org"));
                    if (newOrganization == null) {
                        Logger.e(TAG, "null == newOrganization");
                        return;
                    }
                    OrgPool.getInstance().addOrganization(newOrganization);
                    // 创建企业后，如果当前企业为空，自动切换当前企业
                    if (OrgPool.getInstance().getCurrentOrgID() <= 0) {
                        OrgPool.getInstance().setCurrentOrgID(newOrganization.getId());
                    }
                    EventDelegate.sendEventMsg(new EventOrgCreate(newOrganization.getId()));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

package io.bravitra.starfish.logic.model.message.app;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.manager.server.OrgManager;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps enabled for an org changed (type 52). For the current org the app list is fetched
 * again, which refills AppPool; other orgs fetch theirs when they become current.
 */
public class OrgAppUpdateMessage extends Message {

    public OrgAppUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            super.updatePayLoad(jsonPayLoad);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                if (getScopeOrgId() > 0 && getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                    OrgManager.getAppList(getScopeOrgId(), null);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

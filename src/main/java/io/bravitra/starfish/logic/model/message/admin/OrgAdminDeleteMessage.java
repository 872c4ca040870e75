/*
 * Handles a server notice that an organization admin was removed. Like the create message, it
 * parses the payload in the constructor. It later submits a job to the message thread pool that
 * removes the current owner from the scope organization's admin pool.
 */
package io.bravitra.starfish.logic.model.message.admin;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgAdminDeleteMessage extends Message {
    /**
     * Transient, and left null if the base parse throws.
     */
    private transient JSONObject payloadJson=null;
    public OrgAdminDeleteMessage(JSONObject payload) {
        super();
        updatePayLoad(payload);
    }

    @Override
    public Object updatePayLoad(JSONObject payload){
        try {
            payloadJson = (JSONObject)super.updatePayLoad(payload);
        }catch (JSONException | ArrayIndexOutOfBoundsException e){
            Logger.logException(e);
        }

        // Returns the payload argument unchanged, not the parsed copy.
        return payload;
    }

    // Revokes the owner's admin rights unless the owner made the change themselves
    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                // A missing operator, a missing id or a logged parse error all fall through to the
                // removal; only an operator id equal to the owner's id skips it.
                if (payloadJson.isNull("operator") != true) {
                    try {
                        JSONObject operatorObj = payloadJson.getJSONObject("operator");
                        if (operatorObj.isNull("id") != true) {
                            long operatorId = operatorObj.getLong("id");
                            if (operatorId == Owner.getInstance().getId())
                                return;
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                AdministratorPool.getInstance().remove(getScopeOrgId(), Owner.getInstance().getId());
            }
        };

        // Submitted asynchronously, so the removal happens after process returns.
        MsgProcessThreadPool.submit(job);
    }
}

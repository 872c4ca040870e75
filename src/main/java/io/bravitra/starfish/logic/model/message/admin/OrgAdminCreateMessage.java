/*
 * Handles a server notice that an organization admin was created. The payload is parsed in the
 * constructor and kept as JSON. process later runs a job on the message thread pool that adds the
 * current owner as an admin of the message's scope organization.
 */
package io.bravitra.starfish.logic.model.message.admin;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.model.greendao.Admin;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgAdminCreateMessage extends Message {
    /**
     * Transient, so it is not serialized with the message; it stays null if the base parse throws.
     */
    private transient JSONObject payloadJson=null;
    public OrgAdminCreateMessage(JSONObject payload) {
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

        // Returns the raw payload argument rather than the parsed object held in payloadJson.
        return payload;
    }

    // Grants the owner admin rights unless the owner made the change themselves
    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                // If the operator section is missing, or reading it throws, the exception is
                // logged and the grant still proceeds.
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

                Admin admin = new Admin(Owner.getInstance().getId());
                admin.setRole("admin");
                admin.setExpiredAt(getCreateAt());
                AdministratorPool.getInstance().add(getScopeOrgId(), admin);
            }
        };
        // The work runs asynchronously, so process returns before the pool is updated.
        MsgProcessThreadPool.submit(job);
    }
}

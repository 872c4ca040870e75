/*
 * Handles a change to an existing department. A queued job makes a new Department carrying only
 * the id and scope org, fills it from the payload JSON, and passes it to
 * DepartmentPool.updateDepartment. For the current org it then clears the parent's sub-item cache
 * and posts a department update event.
 */
package io.bravitra.starfish.logic.model.message.department;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentUpdateMessage extends Message {
    private final static String TAG = DepartmentUpdateMessage.class.getSimpleName();
    /**
     * Filled by updatePayLoad; the job reads it without a null check.
     */
    private transient JSONObject payloadJson = null;

    public DepartmentUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException ex) {
            Logger.logException(ex);
        }

        // Returns the argument, not the base result.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {

        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    JSONObject jsonDepartment = payloadJson.getJSONObject("department");
                    if (jsonDepartment != null) {
                        // A missing or non-numeric id throws JSONException, which is only logged
                        // below.
                        Long departId = jsonDepartment.getLong("id");
                        // A fresh object is built from the id rather than fetched from the pool;
                        // only what updateFromJson sets goes to updateDepartment.
                        Department curDepart = new Department(departId.longValue());
                        curDepart.setOrgId(getScopeOrgId());
                        //update department
                        curDepart.updateFromJson(jsonDepartment);
                        DepartmentPool.getInstance().updateDepartment(getScopeOrgId(), curDepart);
                        // The log includes the disbanded flag read from the payload.
                        Logger.d(TAG, "department update， id:" + departId + ", isDisband:" + curDepart.getIsDisbanded());
                        if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                            // Uses the parent id as filled from the JSON, so the parent's child
                            // list is refreshed.
                            DepartmentPool.getInstance().invalidSubItemCache(curDepart.getParentId());
                            EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
                        }
                    }
                } catch (JSONException ex) {
                    Logger.logException(ex);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

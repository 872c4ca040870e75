/*
 * Handles a server message that creates several departments at once, with a payload the base class
 * returns as a JSON array. Each array item that has a department object is built, marked not
 * disbanded, added to DepartmentPool, and its parent's sub-item cache is cleared at once. After
 * the loop, one delayed update event is posted when the org is the current one. The work runs as a
 * job on the message-processing pool.
 */
package io.bravitra.starfish.logic.model.message.department;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentCreateMessageV2 extends Message {
    private final static String TAG = DepartmentCreateMessageV2.class.getSimpleName();
    /**
     * Holds the array from the base parse; stays null if that parse throws, which makes the job
     * return early.
     */
    private transient JSONArray payloadJson = null;

    public DepartmentCreateMessageV2(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONArray) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException ex) {
            Logger.logException(ex);
        }

        // Returns the original argument, not the parsed array.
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
                    for (int i = 0; i < payloadJson.length(); i++) {
                        JSONObject jsonItem = payloadJson.getJSONObject(i);
                        // Items that are null or lack a department are skipped and the loop
                        // continues.
                        if (jsonItem == null || jsonItem.isNull("department")) {
                            continue;
                        }
                        JSONObject jsonDepartment = jsonItem.getJSONObject("department");
                        final Department newDepartment = Department.getDepartmentFromJson(jsonDepartment, getScopeOrgId());
                        newDepartment.setIsDisbanded(false);
                        DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepartment);
                        // Unlike the single-create message, the parent cache is cleared right away
                        // for each department, in any org.
                        DepartmentPool.getInstance().invalidSubItemCache(newDepartment.getParentId());
                        Logger.d(TAG, "department create, id:" + newDepartment.getId() + ", parent id:" + newDepartment.getParentId());
                    }
                    // Runs once after the loop, so a single event covers all created departments;
                    // an empty array still sends it for the current org.
                    if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                        TimerUtil.addTask(new TimerTask() {
                            @Override
                            public void run() {
                                // Only the event is delayed, by 1000 through TimerUtil; caches
                                // were cleared in the loop.
                                EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
                            }
                        }, 1000);
                    }
                } catch (JSONException ex) {
                    // A bad item stops the loop; departments added before it remain in the pool
                    // and no event is sent.
                    Logger.logException(ex);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}

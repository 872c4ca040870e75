/*
 * Handles a server message announcing one new department in an org. The constructor parses the
 * payload through the base class and keeps the resulting JSON object. process() then queues a job
 * that builds the department, marks it not disbanded and adds it to DepartmentPool. When the org
 * is the current one, a delayed timer task clears the parent's sub-item cache and posts a
 * department update event.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentCreateMessage extends Message {
    private final static String TAG = DepartmentCreateMessage.class.getSimpleName();
    /**
     * Set by updatePayLoad and read later by the queued job; stays null if base parsing throws.
     */
    private transient JSONObject payloadJson = null;

    public DepartmentCreateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException ex) {
            Logger.logException(ex);
        }

        // Returns the argument as passed, not the value the base class produced.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {

        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    // A payload that failed to parse makes the job do nothing.
                    if (payloadJson == null) {
                        return;
                    }
                    // Throws JSONException when the key is missing or is not an object; the catch
                    // below only logs it.
                    JSONObject jsonDepartment = payloadJson.getJSONObject("department");
                    if (jsonDepartment != null) {
                        final Department newDepartment = Department.getDepartmentFromJson(jsonDepartment, getScopeOrgId());
                        // Forces the flag to false whatever the JSON says.
                        newDepartment.setIsDisbanded(false);
                        DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepartment);
                        Logger.d(TAG, "department create, id:" + newDepartment.getId() + ", parent id:" + newDepartment.getParentId());
                        // Only the current org gets the cache clearing and UI event; other orgs
                        // only update the pool.
                        if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                            // The parent cache is cleared and the event sent inside a TimerTask
                            // scheduled with a delay of 1000, not directly on the job thread.
                            TimerUtil.addTask(new TimerTask() {
                                @Override
                                public void run() {
                                    DepartmentPool.getInstance().invalidSubItemCache(newDepartment.getParentId());
                                    EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
                                }
                            }, 1000);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.logException(ex);
                }
            }
        };
        // process() returns right away; the pool changes happen later on the message-processing
        // pool.
        MsgProcessThreadPool.submit(job);
    }
}

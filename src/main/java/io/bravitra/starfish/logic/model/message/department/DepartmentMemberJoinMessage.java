/*
 * Handles users joining a department. A queued job adds or replaces the department from the
 * payload in DepartmentPool, then adds the listed user ids to it. If the owner is among the new
 * users, the department is marked as not left and stored again. For the current org, the
 * department's own sub-item cache is cleared and a department update event is sent.
 */
package io.bravitra.starfish.logic.model.message.department;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentMemberJoinMessage extends Message {

    /**
     * Set once by the constructor's parse and read later by the job on another thread.
     */
    private transient JSONObject payloadJson = null;

    public DepartmentMemberJoinMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }
    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException ex) {
            Logger.logException(ex);
        }
        // Returns the argument unchanged, not the base-parsed object.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    // Throws JSONException if department is missing or not an object; the handler
                    // below only logs, so nothing is updated.
                    JSONObject jsonDepartment = payloadJson.getJSONObject("department");
                    if (jsonDepartment != null) {
                        // create department or update department
                        Department newDepart = Department.getDepartmentFromJson(jsonDepartment, getScopeOrgId());
                        DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepart);

                        // Without a users list, only the department itself is stored.
                        if (!payloadJson.isNull("users")) {
                            JSONArray jsonArray = payloadJson.getJSONArray("users");

                            ArrayList<Long> members = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry must be numeric, or getLong throws and the whole job
                                // stops after the department was already added.
                                Long id = jsonArray.getLong(i);
                                members.add(id);
                            }
                            // The ids are added to the department's membership before the owner
                            // check below.
                            DepartmentPool.getInstance().addMembers(getScopeOrgId(), newDepart.getId(), members);

                            // When the owner is among the joined users, the department is marked
                            // not left and added again so the pool holds the changed flag.
                            if (members.contains(Owner.getInstance().getId())) {
                                newDepart.setIsLeft(false);
                                DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepart);
                            }
                        }
                        if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                            // Clears the joined department's own cache, not its parent's, before
                            // posting the event.
                            DepartmentPool.getInstance().invalidSubItemCache(newDepart.getId());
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

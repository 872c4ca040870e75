/*
 * Sets which departments a member belongs to directly. The queued job reads the member id from
 * user_id and the department ids from the is_direct array. It passes the whole list to
 * DepartmentPool.resetMemberDepartments for the scope org. For the current org, each listed
 * department's sub-item cache is cleared and one department update event is sent.
 */
package io.bravitra.starfish.logic.model.message.department;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberDepartmentUpdateMessage extends Message {

    /**
     * Null if the base parse threw; the job then skips all work.
     */
    private transient JSONObject payloadJson = null;

    public MemberDepartmentUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException ex) {
            Logger.logException(ex);
        }
        // Returns the argument as given, not the base result.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    // Both keys must be present and non-null; otherwise the job does nothing and
                    // sends no event.
                    if (payloadJson != null && !payloadJson.isNull("user_id") && !payloadJson.isNull("is_direct")) {
                        long memberID = payloadJson.getLong("user_id");
                        // Despite its key name, this is read as an array of department ids.
                        JSONArray jsonDirectDepIDsArray = payloadJson.getJSONArray("is_direct");
                        ArrayList<Long> directDepIDs = new ArrayList<>();
                        for (int i = 0; i < jsonDirectDepIDsArray.length(); i++) {
                            // A non-numeric entry throws JSONException, so the reset is skipped
                            // entirely.
                            long id = jsonDirectDepIDsArray.getLong(i);
                            directDepIDs.add(id);
                        }
                        // The list is passed whole; an empty array passes an empty list.
                        DepartmentPool.getInstance().resetMemberDepartments(getScopeOrgId(), memberID, directDepIDs);
                        if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                            // Only the departments in the new list are cleared; with an empty list
                            // none are, but the event is still sent.
                            for (long depID : directDepIDs) {
                                DepartmentPool.getInstance().invalidSubItemCache(depID);
                            }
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

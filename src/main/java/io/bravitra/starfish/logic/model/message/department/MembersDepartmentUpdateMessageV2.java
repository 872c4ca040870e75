/*
 * Resets, per member, the departments that member directly belongs to within the message's scope
 * organization. The constructor parses the payload once into payloadJson. process later walks it
 * in a job on MsgProcessThreadPool and writes each member's department list into DepartmentPool.
 * For the current organization only, it also clears the affected departments' sub-item caches and
 * sends one EventDepartmentUpdate.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersDepartmentUpdateMessageV2 extends Message {

	/**
	 * Holds the parsed payload set by updatePayLoad. It stays null if parsing failed, and process
	 * then does nothing. It is transient, so Java serialization skips it.
	 */
	private transient JSONObject payloadJson = null;

	public MembersDepartmentUpdateMessageV2(JSONObject jsonPayLoad)
	{
		this.updatePayLoad(jsonPayLoad);
	}

	/**
	 * Returns the argument it was given, not the parsed result. A parse error is only logged and
	 * leaves payloadJson as it was.
	 */
	@Override
	public Object updatePayLoad(JSONObject jsonPayLoad)
	{
		try
		{
			this.payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
		}
		catch (JSONException | ArrayIndexOutOfBoundsException ex)
		{
			Logger.logException(ex);
		}
		return jsonPayLoad;
	}

	@Override
	public void process(Context context)
	{
		Job job = new Job()
		{
			@Override
			protected void run()
			{
				try
				{
					if (payloadJson != null)
					{
						// payload: member ID -> {"is_direct": [department IDs]}
						Iterator<String> iterator = payloadJson.keys();
						while (iterator.hasNext())
						{
							String id = iterator.next();
							// Keys are member IDs written as decimal strings, so key "42" becomes
							// memberID 42.
							long memberID = Long.parseLong(id);
							JSONObject changeJson = payloadJson.getJSONObject(id);
							// isNull is true both for a missing key and for a JSON null, so such
							// members keep their departments. An empty array, by contrast, reaches
							// resetMemberDepartments as an empty list.
							if (!changeJson.isNull("is_direct"))
							{
								JSONArray directDepIDsJson = changeJson.getJSONArray("is_direct");
								ArrayList<Long> depIDs = new ArrayList<Long>();
								for (int j = 0; j < directDepIDsJson.length(); j++)
								{
									depIDs.add(directDepIDsJson.getLong(j));
								}
								// Example: {"42":{"is_direct":[7,9]}} gives member 42 exactly the
								// direct departments 7 and 9, and caches 7 and 9 are then
								// invalidated.
								DepartmentPool.getInstance().resetMemberDepartments(getScopeOrgId(), memberID, depIDs);
								if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID())
								{
									for (long depID : depIDs)
									{
										DepartmentPool.getInstance().invalidSubItemCache(depID);
									}
								}
							}
						}
						
						// Notify UI
						if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID())
						{
							// Sent once after the loop, even when no member had an is_direct
							// entry.
							EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
						}
					}
				}
				catch (JSONException ex)
				{
					Logger.logException(ex);
				}
			}
		};
		// The parsing and pool updates happen in this job, not in process itself.
		MsgProcessThreadPool.submit(job);
	}
}

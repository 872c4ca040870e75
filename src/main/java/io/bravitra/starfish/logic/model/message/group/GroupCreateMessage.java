/*
 * Adds a newly created discussion group, read from the payload's "group" object, to GroupPool
 * under the message's scope organization. The constructor parses the payload into payloadJson.
 * process builds and stores the group in a job on MsgProcessThreadPool. For the current
 * organization it schedules an EventGroupUpdate through TimerUtil instead of sending it at once.
 */
package io.bravitra.starfish.logic.model.message.group;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateMessage extends Message {

	private transient JSONObject payloadJson = null;

	public GroupCreateMessage(JSONObject jsonPayLoad)
	{
		this.updatePayLoad(jsonPayLoad);
	}

	/**
	 * Returns the argument unchanged. A parse error is logged and leaves payloadJson at its
	 * previous value, which is null right after construction.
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
					// A null payload gives a null groupJson, and the job ends with no side
					// effects. A missing "group" key throws JSONException, which is logged below.
					JSONObject groupJson = payloadJson == null ? null : payloadJson.getJSONObject("group");
					if (groupJson != null)
					{
						Long groupId = groupJson.getLong("id");
						DiscussionGroup newGroup = new DiscussionGroup(groupId);
						// The org ID is set before updateFromJson and the disbanded flag after it,
						// so the stored group is never marked disbanded, whatever the JSON holds.
						newGroup.setOrgId(getScopeOrgId());
						newGroup.updateFromJson(groupJson);
						newGroup.setIsDisbanded(false);
						GroupPool.getInstance().addGroup(getScopeOrgId(), newGroup);

						// Notify UI after a short delay
						if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID())
						{
							// 1000 is the delay handed to TimerUtil, so the event is raised from
							// the timer task rather than from this job.
							TimerUtil.addTask(new TimerTask() {
								@Override
								public void run() {
									// getScopeOrgId is read again when the timer fires.
									EventDelegate.sendEventMsg(new EventGroupUpdate(getScopeOrgId()));
								}
							}, 1000);
						}
					}
				}
				catch (JSONException ex)
				{
					Logger.logException(ex);
				}
			}
		};
		MsgProcessThreadPool.submit(job);
	}
}

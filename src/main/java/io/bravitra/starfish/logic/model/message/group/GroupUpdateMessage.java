/*
 * Applies changes to an existing discussion group, taken from the payload's "group" object, under
 * the message's scope organization. The constructor parses the payload into payloadJson. process
 * applies the update through GroupPool.updateGroup in a job on MsgProcessThreadPool and notifies
 * the UI only for the current organization.
 */
package io.bravitra.starfish.logic.model.message.group;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUpdateMessage extends Message {

	/**
	 * Parsed payload set by updatePayLoad. It is transient, so Java serialization skips it.
	 */
	private transient JSONObject payloadJson = null;

	public GroupUpdateMessage(JSONObject jsonPayLoad)
	{
		this.updatePayLoad(jsonPayLoad);
	}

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
					JSONObject groupJson = payloadJson.getJSONObject("group");
					if (groupJson != null)
					{
						Long groupId = groupJson.getLong("id");
						// A fresh DiscussionGroup carrying only the ID and org is filled from the
						// JSON. It is then passed to updateGroup, whereas the create and join
						// messages call addGroup.
						DiscussionGroup curGroup = new DiscussionGroup(groupId);
						curGroup.setOrgId(getScopeOrgId());
						curGroup.updateFromJson(groupJson);
						GroupPool.getInstance().updateGroup(getScopeOrgId(), curGroup);
						
						if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID())
						{
							// Sent right away, unlike the timer-delayed event in
							// GroupCreateMessage.
							EventDelegate.sendEventMsg(new EventGroupUpdate(getScopeOrgId()));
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

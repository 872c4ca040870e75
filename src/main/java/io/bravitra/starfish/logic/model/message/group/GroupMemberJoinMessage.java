/*
 * Handles users joining a discussion group. The group from the payload is refreshed in GroupPool,
 * and the joined user IDs are added to its cached member list. If the current user is among them,
 * the group is reactivated. The constructor parses the payload, and process does the work in a job
 * on MsgProcessThreadPool. It ends with an EventGroupUpdate when the scope organization is the
 * current one.
 */
package io.bravitra.starfish.logic.model.message.group;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberJoinMessage extends Message {

	/**
	 * Parsed payload set by updatePayLoad. It is transient, so Java serialization skips it.
	 */
	private transient JSONObject payloadJson = null;

	public GroupMemberJoinMessage(JSONObject jsonPayLoad)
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
						DiscussionGroup curGroup = new DiscussionGroup(groupId);
						curGroup.setOrgId(getScopeOrgId());
						// Set before updateFromJson, so any value that call assigns takes
						// precedence.
						curGroup.setAvatarUpdate(false);
						curGroup.updateFromJson(groupJson);
						// Stored first, so the pool holds the refreshed group even when "users" is
						// absent.
						GroupPool.getInstance().addGroup(getScopeOrgId(), curGroup);

						// isNull also covers a missing "users" key, in which case membership and
						// flags stay unchanged.
						if (!payloadJson.isNull("users"))
						{
							JSONArray usersJson = payloadJson.getJSONArray("users");
							ArrayList<Long> userIDs = new ArrayList<Long>();
							for (int i = 0; i < usersJson.length(); i++)
							{
								long userID = usersJson.getLong(i);
								userIDs.add(userID);
							}

							// Only add the new members when the group's member list is already loaded
							ArrayList<Member> groupMembers = GroupPool.getInstance().getGroupMember(getScopeOrgId(), curGroup.getId());
							// With no usable cached list, the IDs are not added here, and no list
							// is created from them.
							if (CommonUtil.isValid(groupMembers))
							{
								GroupPool.getInstance().addMembers(getScopeOrgId(), curGroup.getId(), userIDs);
							}

							// The current user was added: the group is active for them again
							if (userIDs.contains(Owner.getInstance().getId()))
							{
								// Example: users [5, 8] with owner ID 8 clears both the disbanded
								// and left flags, and the second addGroup stores the group with
								// them.
								curGroup.setIsDisbanded(false);
								curGroup.setIsLeft(false);
								GroupPool.getInstance().addGroup(getScopeOrgId(), curGroup);
							}
						}
					}	

					// Notify UI
					if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID())
					{
						// Sent whenever no JSONException occurred, including when the owner was
						// not among the users or no users were listed.
						EventDelegate.sendEventMsg(new EventGroupUpdate(getScopeOrgId()));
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

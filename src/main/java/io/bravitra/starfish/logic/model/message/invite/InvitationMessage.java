/*
 * Handles an invitation push message: the full payload is kept as text, the base class parses it
 * into a body, and an Invitation is built from that body. process hands the work to the message
 * thread pool. There the invitation is filed according to the message type and whether the current
 * user sent it, two events announce the change, and the shared static callback is told about new
 * invitations received and about answers to invitations sent. The callback is static and shared by
 * every instance, so setInvitationImplementation has to be called before any message is processed.
 */
package io.bravitra.starfish.logic.model.message.invite;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventInviteMsgUnreadCountUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventInvitationAction;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Invitation;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.SystemMessagePool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationMessage extends Message
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = InvitationMessage.class.getSimpleName();

    //为避免序列化问题。
    private transient Invitation invitation = null;
    /**
     * Holds the whole incoming payload as JSON text, not just the body that the base class
     * extracts.
     */
    private String content = null;
    /**
     * Starts true and is only ever cleared by setInvisible; nothing in this class sets it back to
     * true.
     */
    private boolean isVisible = true;

    public InvitationMessage(JSONObject jsonPayLoad)
    {
        updatePayLoad(jsonPayLoad);
    }

    public Invitation getInvitation()
    {
        return invitation;
    }

    public void setInvisible()
    {
        isVisible = false;
    }

    public boolean getVisible()
    {
        return isVisible;
    }

    public String getContent()
    {
        return content;
    }

    /**
     * Replaces the one receiver shared by every InvitationMessage; it is invoked from the job that
     * process submits to the message thread pool, not from the caller of process.
     */
    public static void setInvitationImplementation(InvitationInterface value)
    {
        invitationImplementation = value;
    }
    private static InvitationInterface invitationImplementation;
    public interface InvitationInterface
    {
        void onReceiverInvitationMsg(InvitationMessage invitationMessage);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad)
    {
        // A null payload leaves content and invitation null, so process later skips all of its
        // work because getInvitation() returns null.
        if (jsonPayLoad != null)
        {
            try
            {
                // Taken before the base parse, so content is kept even when the parse below
                // throws.
                content = jsonPayLoad.toString();
                // If the base parse or the Invitation constructor throws, the exception is only
                // logged and invitation keeps its previous value, which is null for a freshly
                // constructed message.
                JSONObject jsonBody = (JSONObject) super.updatePayLoad(jsonPayLoad);
                invitation = new Invitation(jsonBody);
            }
            catch (JSONException e)
            {
                Logger.logException(e);
            }
        }
        // Returns the original payload, not the parsed body, as the other message types here do.
        return jsonPayLoad;
    }

    @Override
    public void process(final Context context)
    {
        Job job = new Job() {
            @Override
            protected void run() {
                // Both a context and a parsed invitation are required; without either, the job
                // ends without touching any pool or sending any event.
                if (context != null && getInvitation() != null) {
                    // The pools are updated before the events are posted, so listeners that react
                    // to the events can read the new state.
                    processInvitationMessage();
                    EventDelegate.sendEventMsg(new EventInvitationAction());
                    EventDelegate.sendEventMsg(new EventInviteMsgUnreadCountUpdate());
                    // A received invitation reaches the callback only while its status is 0. A
                    // sent invitation reaches it only once it is refused or accepted. For example,
                    // an invitation sent by the user that is still at any other status triggers no
                    // callback.
                    if (!getInvitation().isFromSelf() && getInvitation().getStatus() == 0) {
                        invitationImplementation.onReceiverInvitationMsg(InvitationMessage.this);
                    }

                    if (getInvitation().isFromSelf() && (getInvitation().getStatus() == Invitation.STATUS_REFUSED || getInvitation().getStatus() == Invitation.STATUS_ACCEPTED)) {
                        invitationImplementation.onReceiverInvitationMsg(InvitationMessage.this);
                    }
                }
            }
        };
        // process returns as soon as the job is queued, so a caller cannot rely on the pools being
        // updated when it returns.
        MsgProcessThreadPool.submit(job);
    }

    /**
     * Dispatches on the message type: 0 is a creation and 1 is an update, and any other type
     * changes nothing. Received invitations are stored in SystemMessagePool for both types. Sent
     * invitations are stored only on an update that accepts or refuses them.
     */
    private void processInvitationMessage()
    {
        switch (getType())
        {
            case 0://create
            {
                // A creation message for an invitation the user sent is not stored.
                if (!getInvitation().isFromSelf())
                {//别人给我发的邀请
                    Logger.v(TAG, "create 别人对我的邀请");
                    SystemMessagePool.getInstance().addInvitationMessage(InvitationMessage.this);
                }

                break;
            }

            case 1://update
            {
                if (!getInvitation().isFromSelf())
                {//别人给我发的邀请更新了(接受或拒绝)

                    Logger.v(TAG, "update 别人对我的邀请");
                    SystemMessagePool.getInstance().addInvitationMessage(InvitationMessage.this);
                    // When a received invitation is accepted, its organization is added to OrgPool
                    // so the user's organization list includes it.
                    if (getInvitation().getStatus() == Invitation.STATUS_ACCEPTED)
                    {
                        Logger.v(TAG, "update 我已经接受了邀请");
                        OrgPool.getInstance().addOrganization(getInvitation().getOrgInfo());
                    }

                    break;
                }

                // From here on, the invitation was sent by the user and the peer user is the
                // invitee.
                if (getInvitation().getStatus() == Invitation.STATUS_ACCEPTED)
                {//我发的邀请别人接受了
                    Logger.v(TAG, "update 别人接受");
                    SystemMessagePool.getInstance().addInvitationMessage(InvitationMessage.this);
                    long orgID = getInvitation().getOrgInfo().getId();
                    // The invitee is placed in the organization's root department as a one-element
                    // list of user ids.
                    long rootDepartmentID = DepartmentPool.getInstance().getRootDepartmentID(orgID);	//根部门ID
                    ArrayList<Long> userIDs = new ArrayList<>();	//被邀请人ID列表
                    userIDs.add(getInvitation().getPeerUser().getId());
                    DepartmentPool.getInstance().addMembers(orgID, rootDepartmentID, userIDs);	//将被邀请人放入根部门

                    // A member record that exists is re-activated: its disbanded flag, which the
                    // leave handlers set, is cleared and saved for this organization.
                    Member member = MemberPool.getInstance().getMemberByID(orgID, getInvitation().getPeerUser().getId());
                    if (member != null)
                    {
                        member.setIsDisbanded(false);
                        member.saveToDB(orgID);
                    }

                    break;
                }
                // A refusal only stores the message and changes no membership.
                if (getInvitation().getStatus() == Invitation.STATUS_REFUSED)
                {//我发的邀请别人拒绝了
                    Logger.v(TAG, "update 别人拒绝");
                    SystemMessagePool.getInstance().addInvitationMessage(InvitationMessage.this);
                    break;
                }
            }
            // An update to the user's own invitation whose status is neither accepted nor refused
            // falls through to here and changes nothing.
            default:
                break;
        }
    }
}

package io.bravitra.starfish.logic.model.item;

import android.content.Context;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invitation an invitation message carries: who invited whom ("inviter", "invitee", both user
 * objects) into which org ("org"), and its status: 0 pending, 2 declined, 3 accepted. The peer is
 * the other side as seen by the owner.
 */
public class Invitation {
    private static final String TAG = Invitation.class.getSimpleName();

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_REFUSED = 2;
    public static final int STATUS_ACCEPTED = 3;

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_ORG = "org";
    private static final String JSON_KEY_INVITER = "inviter";
    private static final String JSON_KEY_INVITEE = "invitee";

    private long id = -1;
    private int status = STATUS_PENDING;
    private Organization orgInfo = new Organization();
    private User inviter = new User();
    private User invitee = new User();

    /** Absent keys keep the defaults; a key of the wrong type is logged and stops the parse. */
    public Invitation(JSONObject jsonBody) {
        if (jsonBody == null) {
            return;
        }
        try {
            if (!jsonBody.isNull(JSON_KEY_ID)) {
                id = jsonBody.getLong(JSON_KEY_ID);
            }
            if (!jsonBody.isNull(JSON_KEY_STATUS)) {
                status = jsonBody.getInt(JSON_KEY_STATUS);
            }
            if (!jsonBody.isNull(JSON_KEY_ORG)) {
                Organization org = Organization.getOrganizationFromJson(jsonBody.getJSONObject(JSON_KEY_ORG));
                if (org != null) {
                    orgInfo = org;
                }
            }
            if (!jsonBody.isNull(JSON_KEY_INVITER)) {
                inviter = User.getUserFromJson(jsonBody.getJSONObject(JSON_KEY_INVITER));
            }
            if (!jsonBody.isNull(JSON_KEY_INVITEE)) {
                invitee = User.getUserFromJson(jsonBody.getJSONObject(JSON_KEY_INVITEE));
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public Organization getOrgInfo() {
        return orgInfo;
    }

    public User getInviter() {
        return inviter;
    }

    public User getInvitee() {
        return invitee;
    }

    /** True when the owner sent the invitation. */
    public boolean isFromSelf() {
        return inviter.getId() == Owner.getInstance().getId();
    }

    /** The invitee for an invitation the owner sent, else the inviter. */
    public User getPeerUser() {
        return isFromSelf() ? invitee : inviter;
    }

    /** One line for the notification, for example "Ann invites you to join Acme". */
    public String getDetailString(Context context) {
        int resId;
        if (isFromSelf()) {
            switch (status) {
                case STATUS_ACCEPTED:
                    resId = R.string.invitation_detail_accepted_by_peer;
                    break;
                case STATUS_REFUSED:
                    resId = R.string.invitation_detail_refused_by_peer;
                    break;
                default:
                    resId = R.string.invitation_detail_sent;
                    break;
            }
        } else {
            switch (status) {
                case STATUS_ACCEPTED:
                    resId = R.string.invitation_detail_accepted_by_me;
                    break;
                case STATUS_REFUSED:
                    resId = R.string.invitation_detail_refused_by_me;
                    break;
                default:
                    resId = R.string.invitation_detail_invite;
                    break;
            }
        }
        return context.getString(resId, getPeerUser().getName(), orgInfo.getName());
    }
}

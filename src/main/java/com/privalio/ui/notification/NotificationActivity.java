/*
 * Has no screen of its own. onCreate picks a target from CommonNotification's pending id set and
 * copies two flags from the incoming intent. It then clears the notification, starts the target
 * and finishes.
 */
package com.privalio.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.base.fragment.ParentFragment;
import com.privalio.ui.customize.notification.CommonNotification;
import com.privalio.ui.home.activity.HomeActivity;

import io.bravitra.starfish.logic.model.pool.OrgPool;

/**
 * Target of the chat notification (registered in StarfishSDKManager). It shows nothing: when the
 * notification stands for one conversation it opens that chat, otherwise (several senders, or
 * invitations) the conversation list, then it closes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        // A single chat opens only when exactly one id is pending and it is not the invitation
        // marker. For example, one conversation id opens ChatActivity, while two ids, or the
        // invitation id alone, open HomeActivity on the conversation tab.
        if (CommonNotification.getIdKeySetSize() == 1
                && !CommonNotification.ID_FROM_INVITATION.equals(CommonNotification.getIdKeySetFirst())) {
            intent = new Intent(this, ChatActivity.class);
            // The key is read here, before clearNotification below, so the intent carries it
            // whatever that call does to the set.
            intent.putExtra("extra_conversation_key", CommonNotification.getIdKeySetFirst());
            intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
        } else {
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra(HomeActivity.EXTRA_CURRENT_TAG, ParentFragment.FRAGMENT_CONVERSATION_TAG);
        }
        // Both flags are passed on unchanged and default to false when the notification intent
        // lacks them.
        intent.putExtra("extra_chat_activity_back", getIntent().getBooleanExtra("extra_chat_activity_back", false));
        intent.putExtra("extra_from_notification", getIntent().getBooleanExtra("extra_from_notification", false));
        // If the target is already in the task, the activities above it are closed instead of a
        // second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CommonNotification.clearNotification(this);
        startActivity(intent);
        finish();
    }
}

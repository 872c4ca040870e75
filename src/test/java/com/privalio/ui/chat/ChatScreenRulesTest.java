package com.privalio.ui.chat;

import static com.privalio.ui.chat.ChatTestSupport.ALICE;
import static com.privalio.ui.chat.ChatTestSupport.BOB;
import static com.privalio.ui.chat.ChatTestSupport.GROUP;
import static com.privalio.ui.chat.ChatTestSupport.ORG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.select.activity.SelectAtMemberActivity;

import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.common.AtLogic;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.host.Host;
import standin.host.StandIn;

/** The rules the chat screen rests on: message states and resending, revoking, mentions. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenRulesTest {
    private Application app;
    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        host = new Host(null, null);
        ChatTestSupport.signIn("tok-alice-1");
    }

    private ChatActivity openChat(String key) {
        return (ChatActivity) host.open(new Intent(app, ChatActivity.class)
                .putExtra("extra_conversation_key", key).putExtra("extra_org_id", ORG));
    }

    /** The shown row whose text reads {@code text}, or null. */
    private View row(String text) {
        ListView list = ((PullToRefreshListView) host.find("chat_msg_list")).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.chat_item_content);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void refusedSendIsMarkedFailedAndResendsWhenTheServerTakesIt() throws Exception {
        // Bob has left the org: the server refuses messages to him.
        JsonArray members = StandIn.server().state().getAsJsonObject("chat").getAsJsonArray("members");
        JsonElement bob = null;
        for (JsonElement m : members) {
            if (m.getAsJsonObject().get("user_id").getAsLong() == BOB) bob = m;
        }
        members.remove(bob);

        openChat(BOB + "_0");
        host.type("chat_content", "Are you there?");
        host.tap("chat_send_text");
        ChatTestSupport.awaitTrue("the failed mark", () -> {
            host.settle(200);
            View r = row("Are you there?");
            return r != null && r.findViewById(R.id.chat_item_msg_fail).isShown()
                    && !r.findViewById(R.id.chat_item_send_progress).isShown();
        });

        // Back in the org, the message goes out when the user resends it.
        members.add(bob);
        row("Are you there?").findViewById(R.id.chat_item_msg_fail).performClick();
        host.settle(300);
        host.tap("common_dialog_right_btn");
        ChatTestSupport.awaitTrue("the sent message", () -> {
            host.settle(200);
            View r = row("Are you there?");
            return r != null && !r.findViewById(R.id.chat_item_msg_fail).isShown()
                    && !r.findViewById(R.id.chat_item_send_progress).isShown();
        });
        ChatMessage sent = null;
        ListView list = ((PullToRefreshListView) host.find("chat_msg_list")).getRefreshableView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessage && "Are you there?".equals(((ChatMessage) item).getContentForConversation())) {
                sent = (ChatMessage) item;
            }
        }
        assertEquals(ConversationMessage.ConversationMessageState.NORMAL.ordinal(), sent.getMessageState());
        assertTrue("the server's id replaces the local one", sent.getId() > 0);
        assertEquals("Are you there?", ChatTestSupport.message(sent.getId()).getAsJsonObject("body")
                .getAsJsonObject("chat").get("content").getAsString());
    }

    @Test
    public void onlyTheSendersRecentMessageCanBeRevoked() throws Exception {
        // 6002 is Alice's, sent long ago; 6001 is Bob's.
        assertEquals(83, revoke(6002));
        assertEquals(4, revoke(6001));
        assertFalse(ChatTestSupport.message(6002).has("is_deleted"));
        assertFalse(ChatTestSupport.message(6001).has("is_deleted"));
    }

    private int revoke(long messageId) throws Exception {
        final AtomicInteger error = new AtomicInteger(0);
        final CountDownLatch done = new CountDownLatch(1);
        MessageManager.deleteMessage(ORG, Owner.getInstance().getId(), messageId, new AsyncCallback() {
            @Override
            public void onFailure(int errorCode) {
                error.set(errorCode);
            }

            @Override
            public void onFinish() {
                done.countDown();
            }
        });
        ChatTestSupport.await(done, "the revoke");
        return error.get();
    }

    @Test
    public void typedAtPicksMembersAndNamesEachOfThem() throws Exception {
        openChat(GROUP + "_1");
        host.type("chat_content", "hi ");
        ((EditText) host.find("chat_content")).append("@");
        host.settle(500);
        Activity picker = host.top();
        assertEquals(SelectAtMemberActivity.class, picker.getClass());
        // The picker answers a list of ids.
        picker.setResult(Activity.RESULT_OK, new Intent()
                .putExtra(SelectAtMemberActivity.EXTRA_SELECTED_MEMBER, BOB + "," + ChatTestSupport.CAROL)
                .putExtra(SelectAtMemberActivity.EXTRA_CLICK_OK, true));
        picker.finish();
        host.settle(Host.STEP_MILLIS);
        EditText input = (EditText) host.find("chat_content");
        assertEquals("hi @Bob Li @Carol Wang ", input.getText().toString());
        assertEquals(input.length(), input.getSelectionStart());
    }

    @Test
    public void mentionRules() throws Exception {
        AtLogic at = AtLogic.getInstance();
        assertTrue(at.isNeedShow("hi @", 3, 0, 1));
        assertFalse("pasted text with an @ opens no picker", at.isNeedShow("mail a@b", 0, 0, 8));
        assertFalse(at.isNeedShow("hi", 1, 0, 1));

        JSONObject push = new JSONObject()
                .put("type", 2).put("id", 9001).put("created_at", 1).put("scope_org_id", ORG)
                .put("src_type", 1).put("src", new JSONObject().put("id", BOB).put("name", "Bob Li"))
                .put("dest_type", 1).put("dest", new JSONObject().put("id", GROUP))
                .put("body", new JSONObject().put("chat", new JSONObject().put("content", "@Alice Chen see the plan")));
        assertTrue(at.isAtMe(new ChatMessage(push)));
        push.getJSONObject("body").getJSONObject("chat").put("content", "@Carol Wang see the plan");
        assertFalse(at.isAtMe(new ChatMessage(push)));
        // Naming oneself is no mention.
        push.put("src", new JSONObject().put("id", ALICE).put("name", "Alice Chen"));
        push.getJSONObject("body").getJSONObject("chat").put("content", "@Alice Chen note to self");
        assertFalse(at.isAtMe(new ChatMessage(push)));
    }

    @Test
    public void forwardSendsTheSameContentToEachContact() throws Exception {
        JSONObject stored = new JSONObject()
                .put("type", 2).put("id", 6002).put("created_at", 1767225720).put("scope_org_id", ORG)
                .put("src_type", 1).put("src", new JSONObject().put("id", ALICE))
                .put("dest_type", 0).put("dest", new JSONObject().put("id", BOB))
                .put("body", new JSONObject().put("chat", new JSONObject().put("content", "Almost, it goes live on Monday.")));
        List<Contact> to = new ArrayList<>();
        to.add(MemberPool.getInstance().getMemberByID(ChatTestSupport.CAROL));
        to.add(GroupPool.getInstance().getGroupByKey(GROUP + "_1"));
        final CountDownLatch done = new CountDownLatch(1);
        MessageManager.forwardToContact(new ChatMessage(stored), to, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                done.countDown();
            }
        });
        ChatTestSupport.await(done, "the forward");

        int copies = 0;
        for (JsonElement e : StandIn.server().state().getAsJsonObject("chat").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("id").getAsLong() > 100000 && m.get("src_id").getAsLong() == ALICE) {
                assertEquals("Almost, it goes live on Monday.", m.getAsJsonObject("body").getAsJsonObject("chat").get("content").getAsString());
                assertTrue(m.get("dest_type").getAsInt() == 0 && m.get("dest_id").getAsLong() == ChatTestSupport.CAROL
                        || m.get("dest_type").getAsInt() == 1 && m.get("dest_id").getAsLong() == GROUP);
                copies++;
            }
        }
        assertEquals(2, copies);
    }
}

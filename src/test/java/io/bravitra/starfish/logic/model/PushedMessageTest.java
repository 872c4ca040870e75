/*
 * Two Robolectric tests build push JSON by hand, turn it into a message with
 * MessageFactory.produceMessage, run process() and then check the result in two stages. The
 * in-memory pools are read right after the message thread is drained. The greenDAO rows are polled
 * with awaitTrue, because the pools write them in later batches. Each test signs in with its own
 * owner and org ids, since the pools are shared singletons and must not see another test's
 * entries.
 */
package io.bravitra.starfish.logic.model;

import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.user.UserUpdateMessage;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Pushed messages as JMaxwellService hands them on: MessageFactory builds the message from the
 * JSON, process() files it into the pools, and the pools write it to the greenDAO databases.
 */
@RunWith(RobolectricTestRunner.class)
public class PushedMessageTest {

    /** A chat message from a colleague to the owner opens a conversation and is stored. */
    @Test
    public void chatMessageGoesIntoConversationPoolAndDatabase() throws Exception {
        // These ids differ from those of the other tests (102/202, 106/206), so no pooled
        // conversation, member or user left by another test can match.
        final long ownerId = 101, orgId = 201, senderId = 301, msgId = 90001;
        ModelTestSupport.signIn(ownerId, orgId);

        // created_at is in seconds cut to an int: 1,700,000,000,123 ms becomes 1,700,000,000,
        // which still fits an int.
        JSONObject push = new JSONObject()
                .put("type", Message.MESSAGE_TYPE_TEXT_CHAT_CREATED)
                .put("id", msgId)
                .put("created_at", (int) (System.currentTimeMillis() / 1000))
                .put("scope_org_id", orgId)
                .put("src_type", 1)
                .put("src", new JSONObject().put("id", senderId).put("name", "Ann Lee"))
                .put("dest_type", 0)
                .put("dest", new JSONObject().put("id", ownerId))
                .put("body", new JSONObject().put("content", "hello"));

        // The type field has to pick ChatMessage here; otherwise process() would run another
        // handler and the pool checks below would test the wrong path.
        Message message = MessageFactory.produceMessage(push);
        assertTrue(message instanceof ChatMessage);
        message.process(RuntimeEnvironment.getApplication());
        // Any job that process() put on the message thread must finish before the pools are read,
        // or the lookups below could run before it.
        ModelTestSupport.drainMessageThread();

        // The conversation is keyed by the sender as a member ("<id>_0") and counts the message.
        Conversation conversation = ConversationPool.getInstance().getConversationByKey(orgId, senderId + "_0");
        assertNotNull(conversation);
        // Only one message has reached this conversation, so an unread count of 1 shows that it
        // was counted exactly once.
        assertEquals(1, conversation.getUnreadCount());
        Member sender = MemberPool.getInstance().getMemberByID(orgId, senderId);
        assertNotNull(sender);
        // The name can only come from the push's src object, because this test adds no user to the
        // pool beforehand.
        assertEquals("Ann Lee", UserPool.getInstance().getUserById(senderId).getName());

        ModelTestSupport.awaitTrue("message row", () -> {
            // The message row lives in the org's own session and is loaded by the push id; its
            // peer key must equal the conversation key.
            ConversationMessage row = DatabaseManager.getUserOrgSession(orgId).getConversationMessageDao().load(msgId);
            return row != null && (senderId + "_0").equals(row.getPeerKey());
        });
        ModelTestSupport.awaitTrue("user row", () -> {
            // User rows are kept in the default session, not in the org session that holds the
            // messages.
            User row = DatabaseManager.getDefaultSession().getUserDao().load(senderId);
            return row != null && "Ann Lee".equals(row.getName());
        });
    }

    /** A profile update overwrites the pooled user and reaches the user table. */
    @Test
    public void userUpdateOverwritesPooledUser() throws Exception {
        final long ownerId = 102, orgId = 202, userId = 302;
        ModelTestSupport.signIn(ownerId, orgId);
        // The user is pooled beforehand with a phone number, so the test can tell a merge of the
        // update from a full replacement.
        User known = new User(userId);
        known.setName("Old Name");
        known.setPhone("555-0100");
        UserPool.getInstance().addUser(known);

        // This push carries no created_at, src or dest; its body holds only a user object with id
        // and name.
        JSONObject push = new JSONObject()
                .put("type", Message.MESSAGE_TYPE_USER_UPDATED)
                .put("id", 90002)
                .put("scope_org_id", orgId)
                .put("body", new JSONObject().put("user", new JSONObject().put("id", userId).put("name", "New Name")));

        Message message = MessageFactory.produceMessage(push);
        assertTrue(message instanceof UserUpdateMessage);
        message.process(RuntimeEnvironment.getApplication());
        ModelTestSupport.drainMessageThread();

        User pooled = UserPool.getInstance().getUserById(userId);
        assertEquals("New Name", pooled.getName());
        // Values the update does not carry stay.
        assertEquals("555-0100", pooled.getPhone());
        ModelTestSupport.awaitTrue("user row", () -> {
            User row = DatabaseManager.getDefaultSession().getUserDao().load(userId);
            return row != null && "New Name".equals(row.getName());
        });
    }
}

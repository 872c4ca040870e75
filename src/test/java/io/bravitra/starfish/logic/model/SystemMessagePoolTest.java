/*
 * One test puts invitations into SystemMessagePool in two ways, rows written straight into the
 * user database and a push run through process(). It then checks that all of them come back
 * together. The pool has to return all three newest first, page older ones from a given id, and
 * count as unread only those past the owner's last read id. The order matters: the rows and the
 * push are in place before the pool is first read.
 */
package io.bravitra.starfish.logic.model;

import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.SystemMessage;
import io.bravitra.starfish.logic.model.greendao.SystemMessageDao;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;
import io.bravitra.starfish.logic.model.pool.SystemMessagePool;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Invitations: the pool keeps them by message id, rebuilt from the stored rows, pages them newest
 * first and counts those after the owner's last read id as unread.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagePoolTest {

    /**
     * The body id is msgId + 1000 (30 gives 1030), so it never equals the message id, and org 206
     * is the same org that signIn made current.
     */
    private static JSONObject invitation(long msgId, long inviterId, long inviteeId, int status) throws Exception {
        return new JSONObject()
                .put("type", Message.MESSAGE_TYPE_INVITATION_CREATED)
                .put("id", msgId)
                .put("created_at", 1700000000)
                .put("body", new JSONObject()
                        .put("id", msgId + 1000)
                        .put("status", status)
                        .put("org", new JSONObject().put("id", 206).put("name", "Acme"))
                        .put("inviter", new JSONObject().put("id", inviterId).put("name", "Cai Wen"))
                        .put("invitee", new JSONObject().put("id", inviteeId).put("name", "Owner")));
    }

    @Test
    public void storedAndPushedInvitationsArePagedAndCounted() throws Exception {
        final long ownerId = 106;
        ModelTestSupport.signIn(ownerId, 206);
        // An empty handler is set as the invitation implementation, so processing the push does
        // nothing beyond what the pool and database do.
        InvitationMessage.setInvitationImplementation(message -> { });

        // two invitations fetched earlier, as SystemMessageManager stores them
        SystemMessageDao dao = DatabaseManager.getUserSession().getSystemMessageDao();
        for (long id : new long[]{10, 20}) {
            SystemMessage row = new SystemMessage(id);
            // The whole push JSON is stored as the content, so the pool must rebuild each
            // invitation, inviter included, from this text.
            row.setContent(invitation(id, 306, ownerId, 0).toString());
            row.setMessageType(Message.MESSAGE_TYPE_INVITATION_CREATED);
            dao.insertOrReplace(row);
        }

        // a third one pushed now
        Message pushed = MessageFactory.produceMessage(invitation(30, 306, ownerId, 0));
        assertTrue(pushed instanceof InvitationMessage);
        pushed.process(RuntimeEnvironment.getApplication());
        ModelTestSupport.drainMessageThread();
        // The pushed message must reach the same table under its own id 30, next to rows 10 and
        // 20.
        assertNotNull(dao.load(30L));

        SystemMessagePool pool = SystemMessagePool.getInstance();
        // With -1 the newest three come back, so 30 leads, ahead of 20 and 10.
        ArrayList<InvitationMessage> all = pool.getInvitationMessageList(-1);
        assertEquals(3, all.size());
        assertEquals(30, all.get(0).getId());
        assertEquals("Cai Wen", all.get(0).getInvitation().getPeerUser().getName());
        // Passing 30 returns only the ids below it: 20, then 10.
        ArrayList<InvitationMessage> older = pool.getInvitationMessageList(30);
        assertEquals(2, older.size());
        assertEquals(20, older.get(0).getId());
        assertEquals(30, pool.getLastInvitationMessage().getId());

        // With the last read id at 20, only 30 lies past it, so one invitation is unread;
        // invalidUnreadCount is called so the count is worked out again.
        pool.setLastSystemMsgID(ownerId, 20);
        pool.invalidUnreadCount();
        assertEquals(1, pool.getUnreadCount());
        // After clearUnreadCount the count is 0, even though invitation 30 is still in the pool.
        pool.clearUnreadCount();
        assertEquals(0, pool.getUnreadCount());
    }
}

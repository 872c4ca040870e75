package com.privalio.chat;

import com.google.gson.JsonObject;
import com.privalio.ui.initial.view.InitialView;

import io.bravitra.maxwell.manager.JMaxwellManager;
import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.server.OrgManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.ui.initial.presenter.InitialPresenter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.host.StandIn;

import static com.privalio.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The rules the chat jobs rest on: the push service signs in again and reconnects after the
 * server drops its session, the drain pages through a burst in pages of 100 and empties the
 * client's queue, the org snapshot import rebuilds the departments and their members, and a first
 * load left while it waits for the connection starts again on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        ChatTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ChatTestSupport.tearDown();
    }

    @Test
    public void droppedSessionSignsInAgainAndReconnects() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        String first = Owner.getInstance().getSessionKey();

        // The server ends the session (as a sign-out elsewhere would): the connection drops.
        ChatTestSupport.call("DELETE", "chat/sessions/1001:" + first, null, null);
        await("reconnected with a new session", () -> JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED
                && !first.equals(Owner.getInstance().getSessionKey()));
        assertNotEquals(first, Owner.getInstance().getSessionKey());

        // Pushes reach the new connection.
        String bob = ChatTestSupport.signInElsewhere("tok-bob-1", "bob-phone");
        ChatTestSupport.sendText(bob, 2001, 0, 1001, "still there?");
        await("pushed after reconnect", () -> ConversationPool.getInstance().getConversationByKey(2001, "1002_0").getUnreadCount() == 1);
    }

    @Test
    public void drainPagesThroughABurstAndEmptiesTheQueue() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        String bob = ChatTestSupport.signInElsewhere("tok-bob-1", "bob-phone");
        int burst = 130;
        // (The pools live on between tests; count from where this one starts.)
        int before = ConversationPool.getInstance().getConversationByKey(2001, "1002_0").getUnreadCount();
        for (int i = 1; i <= burst; i++) {
            ChatTestSupport.sendText(bob, 2001, 0, 1001, "note " + i);
        }
        await("all processed", () -> {
            Conversation c = ConversationPool.getInstance().getConversationByKey(2001, "1002_0");
            return c.getUnreadCount() == before + burst && c.getLastMessage() != null
                    && c.getLastMessage().getContentForConversation().equals("note " + burst);
        });
        // The processed pages are removed from the client's file (2 s after each page).
        File queue = new File(JMaxwellManager.getDatabasePath(1001));
        await("queue emptied", () -> queue.isFile() && new JSONObject(new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("queue").length() == 0);
    }

    @Test
    public void snapshotImportRebuildsTheOrgTree() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        // The org changes on the server: a new department with a member.
        StandInServer s = StandIn.server();
        synchronized (s.state()) {
            JsonObject chat = s.state().getAsJsonObject("chat");
            JsonObject dep = new JsonObject();
            dep.addProperty("id", 3005);
            dep.addProperty("org", 2001);
            dep.addProperty("name", "South Region");
            dep.addProperty("parent_id", 3002);
            chat.getAsJsonArray("departments").add(dep);
            chat.getAsJsonArray("members").get(1).getAsJsonObject().getAsJsonArray("departments").add(3005);
        }
        final AtomicReference<String> outcome = new AtomicReference<>();
        OrgManager.fetchOrgHierarchy(2001, 1001, new AsyncCallback() {
            @Override
            public void onSuccess(String data) {
                outcome.set("ok");
            }

            @Override
            public void onFailure(int errorCode) {
                outcome.set("failed " + errorCode);
            }
        });
        await("import", () -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        assertEquals(5, DatabaseManager.getUserOrgSession(2001).getDepartmentDao().count());
        assertEquals(3002L, DatabaseManager.getUserOrgSession(2001).getDepartmentDao().load(3005L).getParentId());
        assertEquals(1, DatabaseManager.getUserOrgSession(2001).getDepartmentMemberDao().load("3005_1002") == null ? 0 : 1);
        assertEquals(4, DatabaseManager.getUserOrgSession(2001).getMemberDao().count());
    }

    @Test
    public void firstLoadLeftWhileConnectingRunsOnTheNextVisit() {
        // The chat tab's first-load view starts the load, and the app closes before the push
        // connection is up.
        ChatTestSupport.rememberLogin("2001", "tok-alice-1");
        InitialView initialView = new InitialView(RuntimeEnvironment.getApplication());
        initialView.initView();
        initialView.updateView();
        assertEquals(InitialPresenter.STATE_MAXWELL_CONNECTING, InitialPresenter.getInstance().getState());
        initialView.onDestroy();
        // The connection comes up while no view listens; the next visit's load runs to its end.
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
    }
}

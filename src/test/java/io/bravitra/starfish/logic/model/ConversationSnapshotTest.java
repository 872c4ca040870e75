/*
 * Checks the initial load's conversation snapshot: one group conversation holding one message is
 * built as JSON, LZ4-compressed and served by a JDK HttpServer on loopback. NetConfig.starfishHttp
 * is pointed at that server, and ConversationManager.fetchAllConversationMsg is called and awaited
 * through a latch released in onFinish. Then the group, conversation and message pools and the org
 * database must hold the unpacked data. The server and the replaced root URL are kept in fields so
 * tearDown can undo both.
 */
package io.bravitra.starfish.logic.model;

import com.sun.net.httpserver.HttpServer;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jpountz.lz4.LZ4FrameOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The initial load's conversation snapshot: ConversationManager downloads the LZ4 file, Lz4Util
 * unpacks it and the conversations and their messages go into the pools and the org database. A
 * local HTTP server on 127.0.0.1 plays the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSnapshotTest {

    /**
     * Kept as fields so tearDown can stop the server even when an assertion fails part way.
     */
    private HttpServer server;
    /**
     * NetConfig.starfishHttp is static, so the old value is restored after the test to keep it
     * from leaking into other tests.
     */
    private String savedRoot;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        if (savedRoot != null) {
            NetConfig.starfishHttp = savedRoot;
        }
    }

    @Test
    public void snapshotFillsConversationAndMessagePools() throws Exception {
        // Distinct ids keep each lookup below from matching the wrong record.
        final long ownerId = 105, orgId = 205, groupId = 405, msgId = 90005;
        ModelTestSupport.signIn(ownerId, orgId);

        // One message with dest_type 1, sent from the signed-in owner to the group.
        JSONObject message = new JSONObject()
                .put("type", 2).put("id", msgId).put("created_at", 1700000000).put("scope_org_id", orgId)
                .put("src_type", 1).put("src", new JSONObject().put("id", ownerId).put("name", "Owner"))
                .put("dest_type", 1).put("dest", new JSONObject().put("id", groupId).put("name", "Team"))
                .put("body", new JSONObject().put("content", "minutes attached"));
        // The conversation's peer_type 1 and peer id make the group its peer, and message_lists
        // carries the message above.
        JSONArray snapshot = new JSONArray().put(new JSONObject()
                .put("id", 7005).put("peer_type", 1).put("updated_at", 1700000000)
                .put("peer", new JSONObject().put("id", groupId).put("name", "Team"))
                .put("message_lists", new JSONArray().put(message)));
        final byte[] lz4 = compress(snapshot.toString());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path must match the URL ConversationManager builds from the root URL, org id and
        // owner id; any other path gets the server's 404 and the fetch fails.
        server.createContext("/v1/orgs/" + orgId + "/members/" + ownerId + "/conversations/messages", exchange -> {
            exchange.sendResponseHeaders(200, lz4.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(lz4);
            }
        });
        server.start();
        savedRoot = NetConfig.starfishHttp;
        // The root URL ends in "/v1/" because the context path above begins with it.
        NetConfig.starfishHttp = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        StarfishSDKApplication.setIsWifiConnected(true);

        // outcome records which callback came, and the latch is released by onFinish.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();
        ConversationManager.fetchAllConversationMsg(orgId, ownerId, new AsyncCallback() {
            @Override
            public void onSuccess(String data) {
                outcome.set("success");
            }

            @Override
            public void onFailure(int errorCode) {
                outcome.set("failure " + errorCode);
            }

            @Override
            public void onFinish() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("success", outcome.get());

        // The peer group was put into the group pool, the conversation is keyed "<id>_1".
        DiscussionGroup group = GroupPool.getInstance().getGroupById(orgId, groupId);
        assertNotNull(group);
        assertEquals("Team", group.getName());
        // The conversation key is the peer id followed by "_1", so here it is "405_1".
        Conversation conversation = ConversationPool.getInstance().getConversationByKey(orgId, groupId + "_1");
        assertNotNull(conversation);
        // The message and database writes may finish after onFinish, so these checks poll through
        // awaitTrue instead of reading once.
        ModelTestSupport.awaitTrue("message row", () -> {
            ConversationMessage row = ConversationMessagePool.getInstance().getConversationMessageById(orgId, msgId);
            return row != null && (groupId + "_1").equals(row.getPeerKey());
        });
        // Exactly one conversation row must be stored in the org's database.
        ModelTestSupport.awaitTrue("conversation row", () ->
                DatabaseManager.getUserOrgSession(orgId).getConversationDao().count() == 1);
    }

    private static byte[] compress(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the frame stream writes the LZ4 end mark before the bytes are read out; without
        // it the frame would be incomplete.
        try (LZ4FrameOutputStream out = new LZ4FrameOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}

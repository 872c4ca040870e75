package com.privalio.ui.chat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.manager.server.LoginManager;
import io.bravitra.starfish.logic.manager.server.OrgManager;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.host.StandIn;

/**
 * The chat screen tests' setup: the app signed in to the chat server as a user of the seed (the
 * SDK's own sign-in and org fetch), the org's members in the pool, and a second user who talks to
 * the server from outside the app (another device).
 */
final class ChatTestSupport {
    static final long ORG = 2001, ALICE = 1001, BOB = 1002, CAROL = 1003, GROUP = 4001;

    private ChatTestSupport() {
    }

    /** Signs the app in with a learning token and loads the user's org and its members. */
    static void signIn(String token) throws Exception {
        // The SDK's pools and open databases are process-wide, where each test has a new device:
        // start from a fresh install.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "userOrgMasters", new HashMap<String, Object>());
        DataStore.reset();
        OrgPool.getInstance().reset();
        UserPool.getInstance().reset();
        // A phone's shared storage, where the SDK keeps images, audio and downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StarfishSDKApplication.setIsWifiConnected(true);
        StarfishSDKApplication.setIsGPRSConnected(true);
        final CountDownLatch signedIn = new CountDownLatch(1);
        LoginManager.signInWithToken("acme", token, done(signedIn));
        await(signedIn, "sign-in");
        final CountDownLatch orgs = new CountDownLatch(1);
        OrgManager.fetchOrgList(Owner.getInstance().getId(), done(orgs));
        await(orgs, "org list");
        // The conversation list, as the initial load fills it.
        final CountDownLatch conversations = new CountDownLatch(1);
        ConversationManager.fetchConversation(OrgPool.getInstance().getCurrentOrgID(), done(conversations));
        await(conversations, "conversations");
        addMember(ALICE, "Alice Chen");
        addMember(BOB, "Bob Li");
        addMember(CAROL, "Carol Wang");
        DiscussionGroup group = new DiscussionGroup(GROUP);
        group.setName("Product launch");
        group.setOrgId(OrgPool.getInstance().getCurrentOrgID());
        GroupPool.getInstance().addGroup(group);
    }

    /** A member of the current org as the pools hold it. */
    static Member addMember(long id, String name) {
        User user = new User(id);
        user.setName(name);
        UserPool.getInstance().addUser(user);
        Member m = new Member(id);
        m.setName(name);
        m.setOrgId(OrgPool.getInstance().getCurrentOrgID());
        MemberPool.getInstance().addMember(m);
        return m;
    }

    private static AsyncCallback done(final CountDownLatch latch) {
        return new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                latch.countDown();
            }

            @Override
            public void onFailure(int errorCode) {
                fail("the server answered error " + errorCode);
            }
        };
    }

    static void await(CountDownLatch latch, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofMillis(50));
            if (latch.await(20, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper until the condition holds; the app's threads answer in real time. */
    static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A user on another device: a chat session of its own on the server. */
    static final class Device {
        final String cookie;
        final long user;

        Device(String token) throws IOException {
            this(token, "pc-" + token);
        }

        Device(String token, String device) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("device_id", device);
            JsonObject me = JsonParser.parseString(call("POST", "chat/sessions", body.toString(), null)).getAsJsonObject();
            user = me.get("id").getAsLong();
            JsonObject services = JsonParser.parseString(call("GET", "chat/users/" + user + "/services", null, null)).getAsJsonObject();
            cookie = "session_id=" + user + ":" + services.getAsJsonObject("maxwell").get("password").getAsString();
        }
    }

    /** A message the device's user sends to a member of the org: {"chat": chat}. */
    static JsonObject send(Device d, long to, JsonObject chat, int type) throws IOException {
        JsonObject body = new JsonObject();
        JsonObject wrapped = new JsonObject();
        wrapped.add("chat", chat);
        body.addProperty("type", type);
        body.addProperty("dest_type", 0);
        body.addProperty("dest_id", to);
        body.add("body", wrapped);
        return JsonParser.parseString(call("POST", "chat/orgs/" + ORG + "/messages", body.toString(), d.cookie)).getAsJsonObject();
    }

    /** A message as the server keeps it. */
    static JsonObject message(long id) {
        for (com.google.gson.JsonElement e : StandIn.server().state().getAsJsonObject("chat").getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no message " + id);
    }

    static JsonArray get(Device d, String path) throws IOException {
        return JsonParser.parseString(call("GET", path, null, d.cookie)).getAsJsonArray();
    }

    static String call(String method, String path, String body, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server().url() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
        }
        String text = out.toString("UTF-8");
        assertTrue(method + " " + path + " answered " + code + ": " + text, code < 400);
        return text;
    }

    static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }
}

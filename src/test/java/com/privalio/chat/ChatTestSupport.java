package com.privalio.chat;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privalio.ChatHost;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.initial.presenter.InitialPresenter;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;
import standin.host.FreshMainPoster;
import standin.host.StandIn;

import static org.junit.Assert.fail;

/**
 * The chat tests' part of a device: the stand-in server in this process, the SDK pointed at it,
 * the push service started when the app starts it, and another user who talks to the server
 * from outside (as another phone would).
 */
public final class ChatTestSupport {

    private static ServiceController<JMaxwellService> service;
    /** Ids handed out before; the pools outlive a test, the server's ids would start over. */
    private static long idBase = 100000;

    private ChatTestSupport() {
    }

    /** Points the chat SDK at the (started) stand-in server; call in @Before after StandIn.reset(). */
    public static void setUp() {
        FreshMainPoster.clear();
        Application app = RuntimeEnvironment.getApplication();
        StarfishSDKApplication.setContext(app);
        StarfishSDKApplication.setIsWifiConnected(true);
        String url = StandIn.server().url();
        NetConfig.setLoginUrl(url + "chat/");
        NetConfig.setDomain(url + "chat/");
        StandInServer s = StandIn.server();
        synchronized (s.state()) {
            idBase += 100000;
            s.state().getAsJsonObject("chat").addProperty("seq", idBase);
        }
    }

    /** What the H5 login leaves for the chat sign-in: the org as domain and the learning token. */
    public static void rememberLogin(String orgId, String token) {
        DataStore.reset();
        Owner.clear();
        PrefConfig.setLong("last_owern_id", -1L);
        PrefConfig.setString("user_domain", orgId);
        PrefConfig.setString("remember_token", token);
    }

    /**
     * Signs in with the remembered token (as the chat tab does), waits for the push connection
     * and runs the initial load (as the tab's InitialView does).
     */
    public static void signInAndLoad(String orgId, String token) {
        rememberLogin(orgId, token);
        final AtomicBoolean signedIn = new AtomicBoolean();
        RESTClient.getInstance().signIn(true, new AsyncCallback() {
            @Override
            public void onSuccess(String data) {
                signedIn.set(true);
            }
        });
        await("sign-in", signedIn::get);
        await("connected", () -> JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED);
        final AtomicBoolean done = new AtomicBoolean();
        InitialPresenter.getInstance().init(new InitialPresenter.IViewListener() {
            @Override
            public void showProgress(int progress) {
            }

            @Override
            public void showErrorLayout() {
            }

            @Override
            public void showInitialComplete() {
                done.set(true);
            }
        });
        InitialPresenter.getInstance().beginInitial();
        await("initial load", done::get);
        InitialPresenter.getInstance().onDestroy();
        // The pools write the org row a moment later; the list shows nothing before it.
        await("org stored", () -> OrgPool.getInstance().isHasOrg());
    }

    /** Starts (or hands the start command to) the push service the app asked for, if it asked. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(JMaxwellService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(JMaxwellService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        if (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Ends the push service between tests. */
    public static void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        await("push service stopped", () -> JMaxwellService.getConnectState() == JMaxwellService.CONNECT_NOT_CONNECTED);
    }

    public static Service service() {
        return service == null ? null : service.get();
    }

    /** Waits (up to 20 s) for the condition, running the main looper and the services the app starts. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    // ------------------------------------------------------------------ another user

    /** Signs a user in at the server (as that user's phone would) and answers the session id "id:key". */
    public static String signInElsewhere(String token, String device) throws IOException {
        return ChatHost.signInElsewhere(token, device);
    }

    /** Sends a text from the session's user to a member (destType 0) or group (1). */
    public static JsonObject sendText(String sessionId, long org, int destType, long destId, String text) throws IOException {
        JsonObject chat = new JsonObject();
        chat.addProperty("content", text);
        return ChatHost.send(sessionId, org, destType, destId, 2, chat);
    }

    /** One call to the stand-in server; answers the JSON object (or {} for another answer). */
    public static JsonObject call(String method, String path, String body, String sessionId) throws IOException {
        String text = ChatHost.call(method, path, body, sessionId);
        return text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    /** The server's chat state, to read what a change did. */
    public static JsonObject chatState() {
        StandInServer s = StandIn.server();
        synchronized (s.state()) {
            return ChatHost.chat().deepCopy();
        }
    }
}

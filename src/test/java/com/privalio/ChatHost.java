package com.privalio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.server.LoginManager;
import io.bravitra.starfish.ui.initial.presenter.InitialPresenter;
import com.privalio.ui.initial.view.InitialView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import standin.host.Host;
import standin.host.StandIn;

/**
 * The host for the chat screens' tests: a user signed in to the chat server (the SDK's sign-in with
 * the learning app's token, then the initial load the communication tab runs), screens opened with
 * their intents, rows tapped by the text they show, and the server's chat state read back.
 */
public class ChatHost {
    public final Host host = new Host(null, null);

    /** Signs in with a token of the seed ("tok-alice-1": Alice, an administrator; "tok-bob-1": Bob) and loads the org. */
    public ChatHost signIn(String token) {
        dropOpenDatabases();
        final boolean[] signedIn = {false};
        LoginManager.signInWithToken("acme", token, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                signedIn[0] = true;
            }
        });
        for (int i = 0; i < 20 && !signedIn[0]; i++) {
            host.settle(200);
        }
        if (!signedIn[0]) {
            throw new IllegalStateException("chat sign-in failed");
        }
        // The communication tab's first-load view starts the load and hears its end.
        final boolean[] loaded = {false};
        InitialView initialView = new InitialView(RuntimeEnvironment.getApplication());
        initialView.setOnDestroyListener(new InitialView.IDestroyListener() {
            @Override
            public void onDestroy() {
                loaded[0] = true;
            }
        });
        initialView.initView();
        initialView.updateView();
        // A failed load shows the retry button; the user taps it (a push connection left over
        // from before may drop the first attempt).
        int retries = 0;
        for (int i = 0; i < 40 && !loaded[0]; i++) {
            if (InitialPresenter.getInstance().getState() == InitialPresenter.STATE_ERROR) {
                if (++retries > 3) {
                    throw new IllegalStateException("the initial load failed");
                }
                initialView.updateView();
            }
            host.settle(200);
        }
        if (!loaded[0]) {
            throw new IllegalStateException("the initial load did not end: " + InitialPresenter.getInstance().getState());
        }
        return this;
    }

    /**
     * Signs out as the app does (the SDK's sign-out clears the pools), then drops the databases the
     * SDK keeps open for the process: each test's app has fresh files, as a new process would.
     */
    public void signOut() {
        io.bravitra.starfish.StarfishSDKApplication.getInstance().onSignOut(0);
        // the push service stops as the sign-out ends (its connection state is the process's)
        long end = System.currentTimeMillis() + 10000;
        do {
            host.settle(500);
        } while (JMaxwellService.getConnectState() != JMaxwellService.CONNECT_NOT_CONNECTED && System.currentTimeMillis() < end);
        dropOpenDatabases();
    }

    private static void dropOpenDatabases() {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "userOrgMasters", new HashMap<String, Object>());
        ReflectionHelpers.setStaticField(DatabaseManager.class, "userMaster", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "defaultMaster", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "lastUid", -1L);
    }

    public Activity open(Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra((String) extras[i], (Long) v);
            else if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else if (v instanceof long[]) intent.putExtra((String) extras[i], (long[]) v);
            else intent.putExtra((String) extras[i], String.valueOf(v));
        }
        return host.open(intent);
    }

    public Activity top() {
        return host.top();
    }

    /** A tap on a view by its id name, then the app's time. */
    public void tap(String idName) {
        host.tap(idName);
        host.settle(1500);
    }

    public void type(String idName, String text) {
        host.type(idName, text);
        host.settle(1500);
    }

    /** Text typed, then a real second without typing (the search fields wait for one), then the app's time. */
    public void typeAndPause(String idName, String text) {
        host.type(idName, text);
        pause();
    }

    /** A real second passes, then the app's time (screens that search a second after the last key). */
    public void pause() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        host.settle(1500);
    }

    /**
     * "Load more": the list's refresh listener runs as when a finger pulls the list up from its
     * end and lets go.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void pullUp(String idName) {
        PullToRefreshBase list = (PullToRefreshBase) host.find(idName);
        PullToRefreshBase.OnRefreshListener listener = ReflectionHelpers.getField(list, "mOnRefreshListener");
        listener.onRefresh(list);
        host.settle(1500);
    }

    public void back() {
        host.back();
        host.settle(1500);
    }

    /** A tap on the row (or view) that shows this text, on the shown dialog first; then the app's time. */
    public void tapText(String text) {
        View v = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            v = findText(dialog.getWindow().getDecorView(), text);
        }
        if (v == null) {
            v = findText(host.top().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new IllegalArgumentException("no \"" + text + "\" shown on " + host.top().getClass().getSimpleName() + ": " + texts());
        }
        for (View row = v; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.hasOnClickListeners()) {
                row.performClick();
                break;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        host.settle(1500);
    }

    /** Prints the screen (when the host prints). */
    public void show() {
        host.show();
    }

    public List<String> texts() {
        return host.texts();
    }

    public boolean shows(String text) {
        for (String t : host.texts()) {
            if (t.contains(text)) return true;
        }
        return false;
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the server's state

    public static JsonObject chat() {
        return StandIn.server().state().getAsJsonObject("chat");
    }

    public static JsonObject byId(String key, long id) {
        for (JsonElement e : chat().getAsJsonArray(key)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The org member row of a user, or null. */
    public static JsonObject member(long userId) {
        return find("members", "user_id", userId);
    }

    public static JsonObject admin(long userId) {
        return find("admins", "user_id", userId);
    }

    private static JsonObject find(String key, String field, long value) {
        for (JsonElement e : chat().getAsJsonArray(key)) {
            if (e.getAsJsonObject().get(field).getAsLong() == value) return e.getAsJsonObject();
        }
        return null;
    }

    public static boolean holds(JsonArray ids, long id) {
        for (JsonElement e : ids) {
            if (e.getAsLong() == id) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- another device

    /** Signs a user in at the server (as that user's other phone or PC would) and answers the session id "id:key". */
    public static String signInElsewhere(String token, String device) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("device_id", device);
        long id = JsonParser.parseString(call("POST", "chat/sessions", body.toString(), null)).getAsJsonObject().get("id").getAsLong();
        JsonObject services = JsonParser.parseString(call("GET", "chat/users/" + id + "/services", null, null)).getAsJsonObject();
        return id + ":" + services.getAsJsonObject("maxwell").get("password").getAsString();
    }

    /** A message from the session's user to a member (destType 0) or group (1) of the org: {"chat": chat}. */
    public static JsonObject send(String sessionId, long org, int destType, long destId, int type, JsonObject chat) throws IOException {
        JsonObject wrapped = new JsonObject();
        wrapped.add("chat", chat);
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("dest_type", destType);
        body.addProperty("dest_id", destId);
        body.add("body", wrapped);
        return JsonParser.parseString(call("POST", "chat/orgs/" + org + "/messages", body.toString(), sessionId)).getAsJsonObject();
    }

    /** One call to the stand-in server as the session's user (or no one); answers the body, fails on an error answer. */
    public static String call(String method, String path, String body, String sessionId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server().url() + path).openConnection();
        c.setRequestMethod(method);
        if (sessionId != null) {
            c.setRequestProperty("Cookie", "session_id=" + sessionId);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        if (code >= 400) {
            throw new IOException(method + " " + path + " answered " + code + ": " + text);
        }
        return text;
    }
}

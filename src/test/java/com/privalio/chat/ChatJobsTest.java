package com.privalio.chat;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privalio.R;
import com.privalio.ui.home.activity.HomeActivity;
import com.privalio.ui.notification.NotificationActivity;
import com.velrotra.activity.CommunicationActivity;
import com.velrotra.util.SharedPreferencesUtil;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.host.StandIn;

import java.util.Collections;

import static com.privalio.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat jobs through the SDK and the conversation list as the chat tab drives
 * them: sign-in with the remembered token and the push connection, the initial load, a pushed
 * message in the list, delete and ignore, owner offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Set only by the tests that open the home screen; row(String) reads from it, so those tests
     * are the ones that call that form.
     */
    private ActivityController<HomeActivity> home;
    private ActivityController<CommunicationActivity> tab;

    /**
     * The server starts once for the class; each test then resets its state in setUp.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes first: ChatTestSupport.setUp writes a fresh id base into the state that
        // reset has just prepared.
        StandIn.reset();
        ChatTestSupport.setUp();
    }

    @After
    public void tearDown() {
        // The screens end before ChatTestSupport.tearDown, which destroys the push service and
        // waits for its state to become not connected.
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (tab != null) {
            tab.pause().stop().destroy();
        }
        ChatTestSupport.tearDown();
    }

    @Test
    public void signInConnectsAndInitialLoadFillsPoolsFromTheServersOrg() {
        // Org "2001" with Alice's token "tok-alice-1"; the call returns once the pools report the
        // org as stored.
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        assertEquals(1001, Owner.getInstance().getId());
        assertEquals(JMaxwellService.CONNECT_CONNECTED, JMaxwellService.getConnectState());

        assertEquals(2001, OrgPool.getInstance().getCurrentOrgID());
        // The seeded org has four members, counted here from the member pool.
        assertEquals(4, MemberPool.getInstance().getMemberList(false).size());
        assertEquals(3002, DepartmentPool.getInstance().getDepartmentById(2001, 3004).getParentId());
        assertEquals("Product launch", GroupPool.getInstance().getGroupById(2001, 4001).getName());
        assertTrue(AdministratorPool.getInstance().isAdministrator(2001, 1001));
        // Conversation keys are peer id, underscore, peer type: "1002_0" is Bob's direct chat and
        // "4001_1" is the group.
        assertNotNull(ConversationPool.getInstance().getConversationByKey(2001, "1002_0"));
        assertNotNull(ConversationPool.getInstance().getConversationByKey(2001, "4001_1"));
    }

    @Test
    public void chatTabSignsInWithTheRememberedTokenAndShowsTheList() {
        // What the H5 login left: the learning session and the chat SDK's remembered token.
        SharedPreferencesUtil spf = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
        // These keys hold what the H5 login leaves in the app's own preferences; rememberLogin
        // sets the SDK's side.
        spf.putString("TOKEN", "tok-alice-1");
        spf.putString("USERID", "1001");
        spf.putString("ORGID", "2001");
        spf.putBoolean("ISLOGIN", true);
        ChatTestSupport.rememberLogin("2001", "tok-alice-1");
        // With the org pool emptied, the tab has to run the whole load itself.
        OrgPool.getInstance().reset();

        // setup() takes the activity through create, start and resume, so the tab begins its own
        // sign-in.
        tab = Robolectric.buildActivity(CommunicationActivity.class).setup();
        await("connected", () -> JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED);
        // The load has ended once the fragment layout is visible and the first-load layout is
        // gone.
        await("conversation list", () -> tab.get().findViewById(R.id.fragment_layout).getVisibility() == View.VISIBLE
                && tab.get().findViewById(R.id.initial_layout).getVisibility() == View.GONE);
        // The rows show as the load ends, before the org's batched write reaches the database.
        await("rows", () -> row(tab.get(), "Bob Li") != null);
        assertEquals(1001, Owner.getInstance().getId());
        // The web view stays hidden once the tab has signed in.
        assertEquals(View.GONE, tab.get().findViewById(R.id.start_webView).getVisibility());
        // The toolbar title changes to the plain tab name only after the push connection is up.
        await("title shows connected", () -> tab.get().getString(R.string.tabbar_communication)
                .equals(((TextView) tab.get().findViewById(R.id.toolbar_title)).getText().toString()));
    }

    @Test
    public void messageFromAnotherUserShowsInTheListWithItsUnreadCount() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        home = Robolectric.buildActivity(HomeActivity.class).setup();

        // (The pools live on between tests in one process; start this one from nothing unread.)
        ConversationPool.getInstance().getConversationByKey(2001, "1002_0").clearUnreadCount();
        // The returned session id has the form "id:key" and goes in the cookie of Bob's calls.
        String bob = ChatTestSupport.signInElsewhere("tok-bob-1", "bob-phone");
        ChatTestSupport.sendText(bob, 2001, 0, 1001, "Course is live");
        ChatTestSupport.sendText(bob, 2001, 0, 1001, "Please check it");
        // Two texts to Alice give an unread count of "2", and the row's content shows the later
        // one.
        await("row with two unread", () -> {
            View row = row("Bob Li");
            // text() returns null for a hidden view, so the count only matches once the badge is
            // visible.
            return row != null && "2".equals(text(row, R.id.conversation_item_unread))
                    && "Please check it".equals(text(row, R.id.conversation_item_content));
        });
    }

    @Test
    public void messageInTheBackgroundIsNotifiedAndTheNotificationOpensItsScreen() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        // The app goes to the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        // The shadow activity manager now lists this process as background, so an incoming message
        // raises a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        String bob = ChatTestSupport.signInElsewhere("tok-bob-1", "bob-phone");
        ChatTestSupport.sendText(bob, 2001, 0, 1001, "Are you there?");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the one that gets checked.
        await("notification", () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // The saved intent inside the notification's pending intent is the screen a tap would
        // open.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void deleteAndIgnoreChangeTheServersState() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        String bob = ChatTestSupport.signInElsewhere("tok-bob-1", "bob-phone");
        // destType 1 sends to group 4001; the id in the server's answer is the message the ignore
        // must mark as read.
        long last = ChatTestSupport.sendText(bob, 2001, 1, 4001, "Launch moved to Friday").get("id").getAsLong();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        await("group row", () -> row("Product launch") != null
                && "Launch moved to Friday".equals(text(row("Product launch"), R.id.conversation_item_content)));

        // Ignore marks the group read: the server's conversation then has last_old_message_id
        // equal to that message's id.
        row("Product launch").findViewById(R.id.conversation_item_ignore).performClick();
        await("read on the server", () -> conversation(1001, 1, 4001).get("last_old_message_id").getAsLong() == last);

        // Delete removes Alice's conversation with Bob on the server first, then the list drops
        // its row.
        row("Bob Li").findViewById(R.id.conversation_item_delete).performClick();
        await("deleted on the server", () -> conversation(1001, 0, 1002) == null);
        await("gone from the list", () -> row("Bob Li") == null);
    }

    @Test
    public void ownerOfflinePushShowsItsDialogAndSignsOut() throws Exception {
        ChatTestSupport.signInAndLoad("2001", "tok-alice-1");
        home = Robolectric.buildActivity(HomeActivity.class).setup();

        // The same account signs in on another phone: the server takes this one offline (type 50).
        ChatTestSupport.signInElsewhere("tok-alice-1", "alice-other-phone");
        // The dialog appears once the server's push takes this device offline.
        await("owner offline dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your account has signed in on another device.", text(dialog.getWindow().getDecorView(), R.id.update_dialog_body_text));

        // Once the left button is tapped, the connection drops and Alice has exactly one session
        // left, the other phone's.
        dialog.findViewById(R.id.common_dialog_left_btn).performClick();
        await("signed out", () -> JMaxwellService.getConnectState() == JMaxwellService.CONNECT_NOT_CONNECTED
                && sessions(1001) == 1);
        // The default "x" makes the check tell an empty stored token apart from a missing key.
        assertEquals("", PrefConfig.getString("remember_token", "x"));
        // After sign-out the owner is either no longer user 1001 or has an empty session key.
        assertFalse(Owner.getInstance().getId() == 1001 && !Owner.getInstance().getSessionKey().isEmpty());
    }

    // ------------------------------------------------------------------

    /** The list row showing this name, as the adapter draws it now (null: no such row). */
    private View row(String name) {
        // Reads the home screen's list.
        return row(home.get(), name);
    }

    private static View row(android.app.Activity screen, String name) {
        // The conversation list is nested inside the conversation_list container, under the
        // platform's list id.
        ListView list = (ListView) screen.findViewById(R.id.conversation_list).findViewById(android.R.id.list);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row from its data now, so the check
            // does not wait for the ListView to lay out.
            View row = list.getAdapter().getView(i, null, list);
            // The name must match exactly; the first matching row is returned.
            if (row != null && name.equals(text(row, R.id.conversation_item_name))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        View v = parent.findViewById(id);
        // Null when the id is missing, is not a TextView, or is not visible.
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static JsonObject conversation(long member, long peerType, long peerId) {
        // chatState() returns a deep copy taken under the state's lock, so the loop does not see
        // the server's changes partway through.
        for (JsonElement e : ChatTestSupport.chatState().getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            // A conversation is identified by its owner member together with the peer's type and
            // id.
            if (c.get("member").getAsLong() == member && c.get("peer_type").getAsLong() == peerType
                    && c.get("peer_id").getAsLong() == peerId) {
                return c;
            }
        }
        return null;
    }

    private static int sessions(long user) {
        int n = 0;
        // Counts every session the server holds for this user, from any device.
        for (JsonElement e : ChatTestSupport.chatState().getAsJsonArray("sessions")) {
            if (e.getAsJsonObject().get("user").getAsLong() == user) {
                n++;
            }
        }
        return n;
    }
}

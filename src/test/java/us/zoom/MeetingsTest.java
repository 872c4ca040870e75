package us.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lecai.AppAccountZoomSdkBaseView;
import com.lecai.ZoomTokenInvalidCallBack;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.velrotra.activity.AC_NativeZoom;
import com.velrotra.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.host.Host;
import standin.host.StandIn;
import us.zoom.fragment.NativeZoomFragment;
import us.zoom.sdk.MeetingService;
import us.zoom.sdkexample.MainActivity;
import us.zoom.sdkexample.R;
import us.zoom.ui.activity.AC_NativeStartZoom;
import us.zoom.ui.activity.BaseZoomCalendarActivity;
import us.zoom.ui.activity.ZoomAllMeetingsActivity;
import us.zoom.ui.activity.ZoomLoginTestActivity;
import us.zoom.ui.activity.ZoomSetMeetingNameActivity;
import us.zoom.ui.activity.Zoom_CreateMeetingActivity;
import us.zoom.ui.activity.Zoom_MeetingDetailsActivity;

/** The meetings module against the stand-in meetings API, as the meetings tab joins them. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /**
     * The same instance StandIn holds; the helpers read and search its live state directly.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // StandIn.start creates the server only while none is running, so this returns the class's
        // single server.
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the shared server and its "standin.url" setting, so the next test class starts
        // its own.
        StandIn.stop();
    }

    /** The test's screens end with it (see {@link Host#endActivities}). */
    @After
    public void endScreens() {
        Host.endActivities();
    }

    @Before
    public void setUp() throws Exception {
        // Empties the server's state object in place and refills it from a deep copy of the start
        // state, so meetings created, edited or deleted by an earlier test are gone. The object
        // itself stays the one the server holds.
        StandIn.reset();
        // What AC_NativeZoom does for a logged-in user.
        UrlZoom.initUrl(server.url() + "api/", server.url() + "mall/", "http://m.meeting.example/");
        // The plain Activity class is registered for both web screen hooks, so the module has a
        // screen class to start where it opens a web page.
        AppAccountZoomSdkBaseView.registerHalfDetailWebActivity(Activity.class);
        AppAccountZoomSdkBaseView.registerDetailWebActivity(Activity.class);
        // The default session is user 1002. The upgrade and room-strip tests use it as the free
        // account; tests needing the paid account log in as 1001.
        login("tok-bob-1", "1002");
    }

    // ---- jobs ----

    @Test
    public void meetingsTabShowsTheH5PageWithoutATokenAndTheAccountAndRoomsOnceLoggedIn() {
        // Empties the bases and the session so the tab starts as a fresh install would, with no
        // token.
        UrlZoom.initUrl("", "", ""); // a fresh start: nothing handed to the module yet
        ConstantsZoomData.initData("", "", "", 503, 50, false);
        new SharedPreferencesUtil(context()).putBoolean("KEY_IS_GUIDE_SHOWN", true);
        Host host = new Host(null, null);
        host.launch();
        host.settle(Host.STEP_MILLIS); // the start ad counts down to the tab host
        host.step("tap:tab_item_meeting");
        // The meetings tab's screen as the host currently shows it.
        AC_NativeZoom tab = (AC_NativeZoom) host.screen();
        assertTrue(host.texts().contains("[web page http://m.meeting.example/#/hhmeeting]"));

        // The H5 page logs in (as the README's login page does), then the user comes back to the tab.
        host.step("prompt:yxtapp:ntv_util:user_login?param=" + Uri.encode("{\"username\":\"alice\",\"password\":\"alice123\"}"));
        // This hands the module a session for user 1001 with token tok-alice-1. The param is
        // URI-encoded JSON, as the prompt carries it.
        host.step("prompt:yxtapp:ntv_util:user_changeorg?param=" + Uri.encode("{\"userid\":\"1001\",\"orgid\":\"2001\","
                + "\"token\":\"tok-alice-1\",\"clientKey\":\"ck-alice-1\",\"roleId\":\"100004\",\"code\":\"acme\"}"));
        // Leaving the tab and coming back makes it show again under the new session.
        host.step("tap:tab_item_index");
        host.step("tap:tab_item_meeting");
        assertEquals(View.GONE, tab.findViewById(com.velrotra.R.id.huiy_webView).getVisibility());
        assertEquals(server.url() + "mall/", UrlZoom.DEFAULT_BASE_API_MALL);
        NativeZoomFragment home = (NativeZoomFragment) tab.getSupportFragmentManager().findFragmentById(R.id.zoom_native_fragment);
        assertEquals("host-1001", home.myZoomAccount.getHostId());
        // The list of texts is the failure message, so a missing room shows what was on screen
        // instead.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
                "My meeting room", "Board room", "Training room", "Quarterly review")));
    }

    @Test
    public void scheduledMeetingAppearsInTheRoomsWeekAndInMyMeetings() {
        String start = tomorrowAt(10);
        // Builds the create screen for a one-hour slot, from 10:00 to 11:00 tomorrow.
        Zoom_CreateMeetingActivity create = schedule("host-room-1", start, tomorrowAt(11));
        ((EditText) create.findViewById(R.id.et_meeting_topic)).setText("Design review");
        create.findViewById(R.id.tv_btn_finish).performClick();
        // The finish click sends the meeting to the server. The screen finishes only once the
        // answer is back, so isFinishing marks the save as done.
        waitFor(create::isFinishing);

        Intent week = new Intent(context(), BaseZoomCalendarActivity.class)
                .putExtra("hostId", "host-room-1").putExtra("name", "Board room").putExtra("capacity", 25);
        BaseZoomCalendarActivity calendar = Robolectric.buildActivity(BaseZoomCalendarActivity.class, week).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // onMonthChange takes a 1-based month, while Calendar.MONTH is 0-based: for March, MONTH
        // is 2 and 3 is passed. Events load asynchronously, so this polls until the list is
        // filled.
        waitFor(() -> !calendar.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1).isEmpty());
        WeekViewEvent event = calendar.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1).get(0);
        // The start is formatted back with the pattern it was sent in, so equality shows the time
        // was kept as local wall clock.
        assertEquals(start, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(event.getmStartTime().getTime()));
        // The difference in milliseconds divided by 60000 gives minutes: 3,600,000 ms gives 60.
        assertEquals(60, (event.getmEndTime().getTimeInMillis() - event.getmStartTime().getTimeInMillis()) / 60000);

        NativeZoomFragment home = home();
        waitFor(() -> home.meetingArrayList.size() == 2); // with the seeded meeting Bob is invited to
        // The new meeting is listed first, and its id matches the one the calendar shows.
        assertEquals("Design review", home.meetingArrayList.get(0).getTopic());
        assertEquals(event.getMeetingId(), home.meetingArrayList.get(0).getMeetingId());
    }

    @Test
    public void ownRoomFromAllMeetingsIsBookedAsAScheduledMeeting() {
        login("tok-alice-1", "1001");
        NativeZoomFragment home = home();
        waitFor(() -> home.myZoomAccount != null);
        // The all-meetings screen gets the account as an extra, so the test waits for the account
        // before opening it.
        Intent open = new Intent(context(), ZoomAllMeetingsActivity.class).putExtra("myZoomAccount", home.myZoomAccount);
        ZoomAllMeetingsActivity all = Robolectric.buildActivity(ZoomAllMeetingsActivity.class, open).setup().get();
        GridView grid = all.findViewById(R.id.my_meeting_list);
        waitFor(() -> grid.getAdapter().getCount() == 4); // the own room first, the org's two, the buy tile
        // Position 0 is the own room.
        grid.performItemClick(null, 0, 0);

        // Robolectric records started activities without launching them, so the next screen is
        // built from the recorded intent.
        BaseZoomCalendarActivity week = Robolectric.buildActivity(BaseZoomCalendarActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DAY_OF_MONTH, 1);
        slot.set(Calendar.HOUR_OF_DAY, 9);
        // Tapping an empty 09:00 slot tomorrow starts the create screen for it.
        week.onEmptyViewClicked(slot);
        Zoom_CreateMeetingActivity create = Robolectric.buildActivity(Zoom_CreateMeetingActivity.class,
                shadowOf(week).getNextStartedActivity()).setup().get();
        create.findViewById(R.id.tv_btn_finish).performClick();
        waitFor(create::isFinishing);
        JsonObject created = latestMeetingOf("host-1001");
        assertEquals(2, created.get("type").getAsInt()); // 2: a scheduled meeting; 12 books a shared room
    }

    @Test
    public void editFromTheDetailsScreenChangesTheMeeting() {
        Intent open = new Intent(context(), Zoom_MeetingDetailsActivity.class).putExtra("meetingId", "700100001");
        // The session switches to user 1001 after the intent is made but before setup, so the
        // details screen loads under it.
        login("tok-alice-1", "1001");
        Zoom_MeetingDetailsActivity details = Robolectric.buildActivity(Zoom_MeetingDetailsActivity.class, open).setup().get();
        // The details arrive asynchronously; the room name appearing marks them as loaded.
        waitFor(() -> ((TextView) details.findViewById(R.id.tv_details_room)).getText().toString().equals("Board room"));
        details.findViewById(R.id.btn_details_edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivity();

        Zoom_CreateMeetingActivity editor = Robolectric.buildActivity(Zoom_CreateMeetingActivity.class, edit).setup().get();
        // The editor opens filled in with the meeting's current topic.
        assertEquals("Quarterly review", ((EditText) editor.findViewById(R.id.et_meeting_topic)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_meeting_topic)).setText("Quarterly review (moved)");
        editor.findViewById(R.id.tv_btn_finish).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JsonObject m = meeting("700100001");
        assertEquals("Quarterly review (moved)", m.get("topic").getAsString());
        // Only the topic was changed, so the seeded start time and the attendee must come through
        // the edit unchanged.
        assertEquals("2030-01-07 09:00:00", m.get("start_time").getAsString());
        assertEquals("1002", m.getAsJsonArray("attendees").get(0).getAsString());
    }

    @Test
    public void deleteRemovesTheMeeting() {
        login("tok-alice-1", "1001");
        NativeZoomFragment home = home();
        // The row's delete acts only once the meeting account has come too.
        waitFor(() -> home.myZoomAccount != null && home.meetingArrayList.size() == 1);
        // Builds the first row's view, with no view to reuse and the list as parent, and taps its
        // delete.
        home.meetingAdapter.getView(0, null, home.listView).findViewById(R.id.tv_meeting_delete).performClick();
        waitFor(() -> home.meetingArrayList.isEmpty());
        // The meeting is gone from the server's state, not only from the list.
        assertNull(meeting("700100001"));
    }

    @Test
    public void joinByIdReachesTheMeetingServiceWithThatId() {
        // The join screen takes the meeting token and the display name as extras.
        Intent open = new Intent(context(), AC_NativeStartZoom.class).putExtra("zoomToken", "zt-1002").putExtra("fullname", "Bob Li");
        AC_NativeStartZoom join = Robolectric.buildActivity(AC_NativeStartZoom.class, open).setup().get();
        join.et_input_meetingname.setText("700100001");
        // Waiting on growth past this count means a request recorded earlier cannot satisfy the
        // wait.
        int before = MeetingService.getRequests().size();
        join.findViewById(R.id.btn_start_meeting).performClick();
        waitFor(() -> MeetingService.getRequests().size() > before);
        MeetingService.Request r = MeetingService.getCurrentMeeting();
        assertEquals("700100001", r.meetingNo);
        // A join, not a start: start stays false.
        assertFalse(r.start);
        assertEquals("Bob Li", r.displayName);
    }

    @Test
    public void roomRenamedIsRenamedOnTheServer() {
        login("tok-alice-1", "1001");
        Intent open = new Intent(context(), ZoomSetMeetingNameActivity.class).putExtra("roomId", "room-2").putExtra("name", "Training room");
        ZoomSetMeetingNameActivity rename = Robolectric.buildActivity(ZoomSetMeetingNameActivity.class, open).setup().get();
        rename.et_input_meetingname.setText("Studio");
        rename.btn_quire_modify_meeting.performClick();
        waitFor(rename::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
        // The new name is checked in the server's rooms, found by pid.
        assertEquals("Studio", room("room-2").get("name").getAsString());
    }

    @Test
    public void freeAccountOverItsLimitOpensTheUpgradePage() {
        NativeZoomFragment home = home();
        waitFor(() -> home.myZoomAccount != null);
        home.getView().findViewById(R.id.re_start).performClick();
        // Waits until the meeting list has loaded and the tip dialog with its left button is
        // showing.
        waitFor(() -> home.meetingArrayList.size() == 1 && ShadowDialog.getLatestDialog() != null && tipShowing());
        tipButton(R.id.zoom_tip_left).performClick(); // the first answer to the 201: enter the meeting
        // The first meeting runs as the host of user 1002's account.
        assertEquals("host-1002", MeetingService.getCurrentMeeting().userId);

        home.getView().findViewById(R.id.re_start).performClick(); // a second meeting while the first runs
        waitFor(MeetingsTest::tipShowing);
        tipButton(R.id.zoom_tip_left).performClick(); // confirm: to the upgrade page
        // The upgrade page is started with its address in the "url" extra.
        Intent upgrade = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals("http://m.meeting.example/x/#/huihui/update", upgrade.getStringExtra("url"));
        assertEquals(2, server.state().getAsJsonObject("zoom").getAsJsonArray("meetings").size()); // the seeded one and the first
    }

    @Test
    public void invalidTokenCallsTheTokenExpiredHook() {
        // An array so the anonymous callback can write to it. It holds the last error code passed,
        // not a count of calls.
        final int[] calls = {0};
        AppAccountZoomSdkBaseView.registerZoomTokenInvalidCallBack(new ZoomTokenInvalidCallBack() {
            @Override
            public void callbackZoomTokenInvalid(Context context, int error, String msg) {
                calls[0] = error;
            }
        });
        // With this token the module's request fails with 401, which it hands to the registered
        // hook.
        login("tok-expired", "1002");
        home();
        waitFor(() -> calls[0] == 401);
    }

    @Test
    public void testLoginPageHandsTheSessionToTheModuleAndOpensItsMain() {
        ZoomLoginTestActivity page = Robolectric.buildActivity(ZoomLoginTestActivity.class).setup().get();
        String param = "{\"token\":\"tok-alice-1\",\"orgId\":\"2001\",\"userId\":\"1001\"}";
        // Calls the web view client directly with the address the page would load, as a navigation
        // from the page would.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "yxtapp:ntv_util:user_login?param=" + android.net.Uri.encode(param));
        assertEquals("tok-alice-1", ConstantsZoomData.TOKEN);
        // Source 503 is set by this page, unlike the 103 that the login helper passes.
        assertEquals(503, ConstantsZoomData.Source);
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules ----

    @Test
    public void paidAccountStartsAnInstantMeetingAtOnceAsItsHost() {
        login("tok-alice-1", "1001");
        NativeZoomFragment home = home();
        waitFor(() -> home.myZoomAccount != null);
        int before = MeetingService.getRequests().size();
        home.getView().findViewById(R.id.re_start).performClick();
        waitFor(() -> MeetingService.getRequests().size() > before);
        MeetingService.Request r = MeetingService.getCurrentMeeting();
        // A start rather than a join, using the account's token and host id. The meeting it names
        // exists on the server.
        assertTrue(r.start);
        assertEquals("zt-1001", r.token);
        assertEquals("host-1001", r.userId);
        assertNotNull(meeting(r.meetingNo));
    }

    @Test
    public void roomStripShowsTheOwnRoomOnlyAboveTheFreeCapacity() {
        // The default free account.
        NativeZoomFragment free = home();
        // Free: the org's two rooms and the buy tile.
        waitFor(() -> free.myZoomAccount != null
                && ((RecyclerView) free.getView().findViewById(R.id.recycler_view_test_rv)).getAdapter().getItemCount() == 3);

        login("tok-alice-1", "1001");
        NativeZoomFragment paid = home();
        // The same strip for the paid account has one tile more: the own room.
        waitFor(() -> paid.myZoomAccount != null
                && ((RecyclerView) paid.getView().findViewById(R.id.recycler_view_test_rv)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void calendarTimesAreReadAsLocalWallClockAndDurationsInMinutes() {
        // 90 minutes after 23:30 crosses midnight: the end is 01:00 the next day.
        Calendar end = BaseZoomCalendarActivity.getCalendarByDelyDate("2017-03-09 23:30:00", 90);
        assertEquals("2017-03-10 01:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end.getTime()));
        // The create screen sends "yyyy-MM-dd'T' HH:mm:ss'Z'"; the server keeps the same wall clock.
        login("tok-alice-1", "1001");
        Zoom_CreateMeetingActivity create = schedule("host-room-2", tomorrowAt(9), tomorrowAt(10));
        create.findViewById(R.id.tv_btn_finish).performClick();
        waitFor(create::isFinishing);
        JsonObject created = latestMeetingOf("host-room-2");
        // tomorrowAt has no seconds, so ":00" is appended to match the server's form.
        assertEquals(tomorrowAt(9) + ":00", created.get("start_time").getAsString());
        // Duration in minutes: 09:00 to 10:00 gives 60.
        assertEquals(60, created.get("duration").getAsInt());
        // compare_date reads "yyyy-MM-dd HH:mm:ss.0"; text without the ".0" does not parse and counts as equal.
        assertEquals(1, NativeZoomFragment.compare_date("2017-03-09 10:00:00.0", "2017-03-09 09:00:00.0"));
        // Neither text parses, so the two times count as equal and 0 comes back.
        assertEquals(0, NativeZoomFragment.compare_date("2017-03-09 10:00:00", "2017-03-09 09:00:00"));
    }

    // ---- helpers ----

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static void login(String token, String userId) {
        // Sets org 2001, the user and token, and source 103 for the module. Screens built
        // afterwards read this session.
        ConstantsZoomData.initData("2001", userId, token, 103, 10, true);
    }

    private NativeZoomFragment home() {
        // setup runs the main screen through create, start and resume. Each call builds a new
        // screen and fragment, which load again under the current session.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return (NativeZoomFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.zoom_native_fragment);
    }

    /** The create screen as the room's week calendar opens it for an empty slot. */
    private Zoom_CreateMeetingActivity schedule(String hostId, String start, String end) {
        // The extras a room's week calendar puts on the intent for an empty slot.
        Intent open = new Intent(context(), Zoom_CreateMeetingActivity.class)
                .putExtra("hostId", hostId).putExtra("name", "Room").putExtra("capacity", 25)
                .putExtra("isprivate", false).putExtra("start_time", start).putExtra("end_time", end);
        return Robolectric.buildActivity(Zoom_CreateMeetingActivity.class, open).setup().get();
    }

    private static String tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // For hour 9 this gives tomorrow's date followed by 09:00, with minutes zeroed and no
        // seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    private JsonObject meeting(String id) {
        // A linear search of the server's meetings by id; null when none matches.
        for (JsonElement e : server.state().getAsJsonObject("zoom").getAsJsonArray("meetings")) {
            if (id.equals(e.getAsJsonObject().get("meetingId").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The host's meeting added last, as a newly created one is. */
    private JsonObject latestMeetingOf(String hostId) {
        JsonObject latest = null;
        for (JsonElement e : server.state().getAsJsonObject("zoom").getAsJsonArray("meetings")) {
            // Each match overwrites the last, so the one latest in array order wins; null when the
            // host has none.
            if (hostId.equals(e.getAsJsonObject().get("host_id").getAsString())) latest = e.getAsJsonObject();
        }
        return latest;
    }

    private JsonObject room(String pid) {
        for (JsonElement e : server.state().getAsJsonObject("zoom").getAsJsonArray("rooms")) {
            if (pid.equals(e.getAsJsonObject().get("pid").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean tipShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be some other dialog; the tip is told apart by its left button.
        return d != null && d.isShowing() && d.getWindow().findViewById(R.id.zoom_tip_left) != null;
    }

    private static View tipButton(int id) {
        // Reads from the latest dialog, so call it only after tipShowing has held.
        return ShadowDialog.getLatestDialog().getWindow().findViewById(id);
    }

    /** Runs the main looper until the condition holds (answers of the stand-in arrive on other threads). */
    private static void waitFor(BooleanSupplier condition) {
        // A deadline 30 seconds away.
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the tasks posted to the main looper, including callbacks handed over from
            // network threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            try {
                // A short pause gives other threads time to deliver before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

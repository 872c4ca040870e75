/*
 * Robolectric tests that drive the app's video players, document and PDF readers, offline
 * study-time store and update dialog against a server started once for the class, whose JSON state
 * the tests both seed and read back. Each test begins from the @Before state: user 1001 of org
 * 2001 signed in on Wi-Fi with the offline store emptied. Each test ends with its screens closed.
 * The app works on its own threads, so checks go through waitFor, which idles the main looper and
 * polls until a condition holds or 15 seconds pass. minutes and studyTime read and write the
 * server's per-user minute counts while holding the state object's lock, and network swaps the
 * active connection type.
 */
package com.velrotra.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.Controller.VideoViewPlayingActivity;
import com.baidu.bdocreader.BDocView;
import com.baidu.cyberplayer.core.BVideoView;
import com.google.gson.JsonObject;
import com.poqop.document.DocumentView;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.activity.MainActivity;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.pdf.PDFReaderActivity;
import com.velrotra.pdf.PdfDownLoadActivity;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.play.studyprocess.StudyProcessRequest;
import com.velrotra.update.DownloadApkService;
import com.velrotra.update.UpdateDialog;
import com.velrotra.util.PlayUtils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.SubmitUnlineStudyTime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.host.Host;
import standin.host.StandIn;

/** The playback, study-time and update jobs, each from its nearest caller in the build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlaybackTest {
    /**
     * Shared by every test: its url() prefixes the media and file URLs, and its state() is where
     * tests seed values and read the minutes the app posted.
     */
    static StandInServer server;
    Application app;
    SharedPreferencesUtil spf;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test of the class and stopped once after the last, not per test.
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** The test's screens end with it (see {@link Host#endActivities}). */
    @After
    public void endScreens() {
        Host.endActivities();
    }

    @Before
    public void signedInOnWifi() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        spf = new SharedPreferencesUtil(app);
        // Token, user id and org id make the app act as signed-in user 1001; minutes and studyTime
        // look up the server's counts under the same "1001".
        spf.putString("TOKEN", "tok-alice-1");
        spf.putString("USERID", "1001");
        spf.putString("ORGID", "2001");
        // Wi-Fi is the default; the org-video test switches to mobile data to get the confirmation
        // dialog.
        network(ConnectivityManager.TYPE_WIFI);
        SubmitUnlineStudyTime offline = new SubmitUnlineStudyTime(app);
        // Deletes every stored offline record, so a record kept by an earlier run cannot be resent
        // during this test and change a server count it checks.
        for (StudyTimeModule m : offline.getUnLineTime()) offline.deleteUnLineTime(m);
    }

    /** Studied for a few seconds, leaving the screen posts the minutes, which the server keeps. */
    @Test
    public void playVideoViewPlaysAndPostsItsStudyTime() {
        // Extras use the keys the player reads, spelled as it expects ("cousename").
        Intent intent = new Intent(app, PlayVideoViewActivity.class)
                .putExtra("url", server.url() + "files/play/welcome.mp4")
                .putExtra("cousename", "Welcome to the team")
                .putExtra("module", module("kng-video-1", "online"));
        ActivityController<PlayVideoViewActivity> screen = Robolectric.buildActivity(PlayVideoViewActivity.class, intent).setup();
        VideoView video = screen.get().findViewById(R.id.surface_view);
        // The shadow reports START only if the screen's setup already began playback.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("Welcome to the team", ((TextView) screen.get().findViewById(R.id.videotitle)).getText().toString());

        // Waits until the shared study-time helper has counted at least one unit, so destroying
        // the screen has time to post.
        waitFor(() -> StudyProcessHelper.getInstance().getStudyTime() >= 1);
        // Destroying the screen sends the post asynchronously, so the server count is polled
        // rather than read once.
        screen.pause().stop().destroy();
        waitFor(() -> minutes("kng-video-1") == 1);
    }

    /** Each video resumes at its own position: another video, opened after one left midway, starts at 0. */
    @Test
    public void playVideoViewKeepsEachVideosPositionApart() {
        // First video, kng-video-1, is moved to 4000 ms and then torn down so its position is
        // stored.
        ActivityController<PlayVideoViewActivity> first = Robolectric.buildActivity(PlayVideoViewActivity.class,
                new Intent(app, PlayVideoViewActivity.class).putExtra("url", server.url() + "files/play/welcome.mp4")
                        .putExtra("module", module("kng-video-1", "online"))).setup();
        ((VideoView) first.get().findViewById(R.id.surface_view)).seekTo(4000);
        first.pause().stop().destroy();

        ActivityController<PlayVideoViewActivity> second = Robolectric.buildActivity(PlayVideoViewActivity.class,
                new Intent(app, PlayVideoViewActivity.class).putExtra("url", server.url() + "files/play/welcome.mp4")
                        .putExtra("module", module("kng-video-2", "online"))).setup();
        // Same URL but a different kngid: a position of 0 shows that the stored position is keyed
        // by the module's id, not by the URL.
        assertEquals(0, ((VideoView) second.get().findViewById(R.id.surface_view)).getCurrentPosition());
        second.pause().stop().destroy();
    }

    /**
     * A course video handed to PlayUtils plays from its start, the loading cover gone; leaving after 5 s posts a
     * minute the server keeps, and the next play resumes there.
     */
    @Test
    public void videoPlayedThroughPlayUtilsPostsItsTimeAndResumesWhereLeft() {
        // The intent comes from PlayUtils itself, so the test covers whatever extras PlayUtils
        // adds, such as "current".
        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class,
                playThroughPlayUtils("kng-video-1", "online")).setup();
        BVideoView video = screen.get().findViewById(R.id.video_view);
        waitFor(video::isPlaying);
        assertEquals(View.GONE, screen.get().findViewById(R.id.loadlayout).getVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen stays on while it plays
        // Advances the main looper's clock by 5 s, which is what moves the playback position and
        // the study timer forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Back must finish the screen; the controller then drives the remaining lifecycle steps by
        // hand.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> minutes("kng-video-1") == 1);
        // The position is saved in seconds under the kngid: 5 after the 5 s idle, and a fresh
        // PlayUtils intent then carries 5 as "current".
        assertEquals(5, spf.getLong("kng-video-1", 0));
        assertEquals(5, playThroughPlayUtils("kng-video-1", "online").getLongExtra("current", 0));
    }

    /**
     * On mobile data an org video starts only once the user agrees; it plays the second converted
     * URL, and a switch to 720p goes on from the same second without counting the time twice.
     */
    @Test
    public void orgVideoOnMobileDataAsksFirstAndSwitchesResolutionInPlace() {
        // Adds an "hls" entry of {60, 60} to the server's record for the 720p playlist, the file
        // the switch later plays.
        server.state().getAsJsonObject("play").getAsJsonObject("files").getAsJsonObject("orientation_720p.m3u8")
                .add("hls", new com.google.gson.Gson().toJsonTree(new int[]{60, 60}));
        network(ConnectivityManager.TYPE_MOBILE);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PlayUtils.play(page, detail("kng-org-video-1", "org"), module("kng-org-video-1", "org"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shadowOf(page).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.continuebutton).performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        // The intent that follows the confirmation carries the 480p playlist, the second converted
        // URL.
        assertTrue(player.getStringExtra("url").endsWith("orientation_480p.m3u8"));

        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class, player).setup();
        BVideoView video = screen.get().findViewById(R.id.video_view);
        TextView resolution = screen.get().findViewById(R.id.resolution_selector);
        waitFor(video::isPlaying);
        // The resolution click is made only after the event thread waits for the stop, so the
        // switch cannot race the queued play request.
        waitForEventThreadToWaitForTheStop(screen.get());
        // Three seconds of 480p playback before switching; this is the position the 720p stream
        // must resume from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        resolution.performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.play_more_sourse);
        // The popup lists three resolutions; index 2 is the 720p one.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(2);
        waitFor(() -> video.isPlaying() && video.getCurrentPlayingUrl().endsWith("orientation_720p.m3u8"));
        // 3 confirms the switch resumed at the second reached on 480p instead of restarting at 0.
        assertEquals(3, video.getCurrentPosition());
        assertEquals("高清", resolution.getText().toString());

        // Fifty more seconds on 720p: the saved position becomes 3 + 50 = 53, and the server still
        // receives one minute, not two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        screen.pause().stop().destroy();
        waitFor(() -> minutes("kng-org-video-1") == 1);
        assertEquals(53, spf.getLong("kng-org-video-1", 0));
    }

    /** What the H5 page's play command does: the item's detail handed to PlayUtils; returns the player's intent. */
    Intent playThroughPlayUtils(String kngid, String source) {
        // A bare Activity acts as the calling page; its shadow records the activity PlayUtils
        // starts.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PlayUtils.play(page, detail(kngid, source), module(kngid, source));
        // One-element array so the polling lambda can hand the started intent back out.
        Intent[] player = new Intent[1];
        waitFor(() -> (player[0] = shadowOf(page).getNextStartedActivity()) != null);
        // PlayUtils is expected to route this item to PlayVideoActivity.
        assertEquals(PlayVideoActivity.class.getName(), player[0].getComponent().getClassName());
        return player[0];
    }

    /**
     * Fetches the item's detail through StudyProcessRequest with empty master and plan ids, in the
     * form PlayUtils.play takes next to the module.
     */
    String detail(String kngid, String source) {
        return new StudyProcessRequest(app, "", module(kngid, source)).getVideoUrlById(kngid, source, "", "");
    }

    /** The reader opens the document with its token at the last page read, and keeps the new one. */
    @Test
    public void docReaderOpensAtLastPageAndSavesPageAndStudyTime() throws Exception {
        // GETs a document token with the user's token; its docId, host and token fill the reader's
        // extras below.
        JSONObject token = new JSONObject(HttpUtils.getHttpRequestJson(Urls.Basic_baidu_url + "bce/token?documentId=doc-1", "tok-alice-1"));
        spf.putInt("doc-1", 4);
        Intent intent = new Intent(app, BaiduDocPlayActivity.class)
                .putExtra("BAIDU_PLAY_DOCID", token.getString("docId"))
                .putExtra("BAIDU_PLAY_HOST", token.getString("host"))
                .putExtra("BAIDU_PLAY_TOKEN", token.getString("token"))
                .putExtra("BAIDU_PLAY_TYPE", "doc")
                .putExtra("BAIDU_PLAY_TITLE", "Quarterly report")
                .putExtra("BAIDU_PLAY_PAGENUM", 12)
                .putExtra("BAIDU_PLAY_LASTREADPAGE", spf.getInt("doc-1", 0))
                .putExtra("module", module("kng-doc-1", "org"));
        ActivityController<BaiduDocPlayActivity> screen = Robolectric.buildActivity(BaiduDocPlayActivity.class, intent).setup();
        // Idles once so the document view finishes loading before its page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        BDocView doc = screen.get().findViewById(R.id.dv_doc);
        assertEquals(View.VISIBLE, doc.getVisibility());
        assertEquals(4, doc.getCurrentPage());

        doc.scrollTo(0, doc.getHeight() * 8);
        waitFor(() -> StudyProcessHelper.getInstance().getStudyTime() >= 1);
        screen.pause().stop().destroy();
        // After the scroll and exit, the reader has stored 9 under "doc-1", not under the module's
        // kngid.
        assertEquals(9, spf.getInt("doc-1", 0));
        waitFor(() -> minutes("kng-doc-1") == 1);
    }

    /** The PDF is downloaded to the cache, then the reader shows it from the page saved for it. */
    @Test
    public void pdfDownloadsAndOpensAtItsSavedPage() {
        // Saved page for the PDF is stored under the module's kngid.
        spf.putInt("kng-pdf-1", 6);
        Intent intent = new Intent(app, PdfDownLoadActivity.class)
                .putExtra("url", server.url() + "files/play/handbook.pdf")
                .putExtra("title", "Employee handbook.pdf")
                .putExtra("module", module("kng-pdf-1", "online"));
        ActivityController<PdfDownLoadActivity> download = Robolectric.buildActivity(PdfDownLoadActivity.class, intent).setup();
        Intent[] reader = new Intent[1];
        // The download screen starts the reader itself once the file is fetched; the test waits
        // for that start.
        waitFor(() -> (reader[0] = shadowOf(download.get()).getNextStartedActivity()) != null);
        assertEquals(PDFReaderActivity.class.getName(), reader[0].getComponent().getClassName());
        // The reader intent's data is the downloaded file's path; a non-empty file shows the
        // download completed.
        File pdf = new File(reader[0].getData().getPath());
        assertTrue(pdf.getPath(), pdf.length() > 0);

        ActivityController<PDFReaderActivity> shown = Robolectric.buildActivity(PDFReaderActivity.class, reader[0]).setup();
        PDFReaderActivity screen = shown.get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = screen.findViewById(R.id.reader_container);
        // The DocumentView sits two levels inside the reader container.
        DocumentView pages = (DocumentView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertEquals(6 - 2, pages.getCurrentPage());
        assertEquals("Employee handbook.pdf", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        shown.pause().stop().destroy();
        assertEquals(5, spf.getInt("kng-pdf-1", 0));
    }

    /** A post that fails offline is kept, and sent when the device joins Wi-Fi. */
    @Test
    public void failedPostIsKeptAndResentOnWifi() {
        // Seeds 10 minutes on the server so the resend at the end should bring the count to 13.
        studyTime("kng-video-1", 10);
        StudyTimeModule module = module("kng-video-1", "online");
        module.actualStudyHours = 10;
        String api = Urls.BaseApiUrl;
        // Port 1 on loopback refuses the connection, so the post fails and is kept offline; the
        // finally restores the URL even if the wait times out.
        Urls.BaseApiUrl = "http://127.0.0.1:1/api/";
        SubmitUnlineStudyTime offline = new SubmitUnlineStudyTime(app);
        try {
            new StudyProcessRequest(app, "", module).postStudyProcess(150, 150);
            waitFor(() -> offline.getUnLineTime().size() == 1);
        } finally {
            Urls.BaseApiUrl = api;
        }
        // The kept record holds a studytime of 3, the amount the later resend adds.
        assertEquals(3, offline.getUnLineTime().get(0).studytime);

        network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast prompts the resend; success means 10 + 3 = 13 on the server
        // and an empty store.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> minutes("kng-video-1") == 13 && offline.getUnLineTime().isEmpty());
    }

    /**
     * Back from the background, the tab host's screen checks the version: the server's newer one
     * shows its notes; "update" downloads the APK and opens the installer; the next return shows
     * the dialog again and "later" closes it.
     */
    @Test
    public void backFromBackgroundNewerVersionDownloadsOrWaits() {
        Host host = new Host(null, null);
        // open, home and icon bring the tab host to the foreground, send it to the background and
        // return to it, which triggers the version check.
        host.open(new Intent(app, MainActivity.class));
        host.home();
        host.icon();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The server's release notes appear in the dialog's update_progress_tv text view.
        assertEquals("Version 2: videos start faster and offline study time is sent on Wi-Fi.", ((TextView) dialog.findViewById(R.id.update_progress_tv)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();

        // Confirm only records the service start; Robolectric does not run services on its own, so
        // the next line creates the service and delivers its start command.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadApkService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 1);
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        File file = new File(installer[0].getData().getPath());
        // The APK goes to the app's default download folder as lecai.apk; 65536 is the size the
        // server sends.
        assertEquals(new File(ConstantsData.VALUE_DEFAULT_APP_DOWNLOAD_FOLDER + "lecai.apk"), file);
        assertEquals(65536, file.length());

        ShadowDialog.reset();
        host.home();
        host.icon();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        dialog = ShadowDialog.getLatestDialog();
        // The "later" button is the view with id cancle.
        dialog.findViewById(R.id.cancle).performClick();
        assertFalse(dialog.isShowing());
    }

    static StudyTimeModule module(String kngid, String source) {
        // Module for user 1001 with the given kngid and source; every other field is empty or
        // zero.
        return new StudyTimeModule("1001", kngid, 0, source, "", "", 0, "");
    }

    /**
     * Returns 0 when the user or the kngid has no entry yet, so polling for 1 works before the
     * first post arrives.
     */
    static int minutes(String kngid) {
        JsonObject state = StandIn.server().state();
        // Locks the same state object the seeding code locks, so a read never sees a half-written
        // user entry.
        synchronized (state) {
            JsonObject mine = state.getAsJsonObject("play").getAsJsonObject("studyTime").getAsJsonObject("1001");
            return mine != null && mine.has(kngid) ? mine.get(kngid).getAsInt() : 0;
        }
    }

    static void studyTime(String kngid, int minutes) {
        JsonObject state = StandIn.server().state();
        synchronized (state) {
            JsonObject all = state.getAsJsonObject("play").getAsJsonObject("studyTime");
            // Creates the user's entry on first use so the property can be set.
            if (!all.has("1001")) all.add("1001", new JsonObject());
            all.getAsJsonObject("1001").addProperty(kngid, minutes);
        }
    }

    /**
     * Sets info for both Wi-Fi and mobile, with only the chosen type connected and active, so code
     * that reads the active network and code that reads a single type's info agree.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, type == ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
    }

    /**
     * onPrepared queues a play request on the screen's event thread, which then waits there until
     * the stream stops (a switch); the switch is made once it waits, as a user's comes long after.
     */
    static void waitForEventThreadToWaitForTheStop(VideoViewPlayingActivity screen) {
        Thread events;
        try {
            // The event thread is private to VideoViewPlayingActivity, so it is read by
            // reflection; a lookup failure fails the test.
            java.lang.reflect.Field field = VideoViewPlayingActivity.class.getDeclaredField("mHandlerThread");
            field.setAccessible(true);
            events = (Thread) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Done when the thread is WAITING with an EventHandler frame on its stack, meaning the
        // handler itself is blocked waiting for the stop.
        waitFor(() -> events.getState() == Thread.State.WAITING && java.util.Arrays.stream(events.getStackTrace())
                .anyMatch(f -> f.getClassName().endsWith("VideoViewPlayingActivity$EventHandler")));
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads too). */
    static void waitFor(BooleanSupplier condition) {
        // 15 s deadline for every condition.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round runs queued main-thread work, then checks; the 20 ms sleep gives the
            // app's other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails with "timed out" once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

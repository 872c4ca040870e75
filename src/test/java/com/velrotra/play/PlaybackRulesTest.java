package com.velrotra.play;

import static com.velrotra.play.PlaybackTest.minutes;
import static com.velrotra.play.PlaybackTest.module;
import static com.velrotra.play.PlaybackTest.studyTime;
import static com.velrotra.play.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.Urls;
import com.velrotra.play.studyprocess.StudyProcessRequest;
import com.velrotra.update.UpdateDialog;
import com.velrotra.util.CheckVersion;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.SubmitUnlineStudyTime;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.host.StandIn;

/** The rules the playback jobs rest on: study-time rounding, the offline record's life, the version compare. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlaybackRulesTest {
    static StandInServer server;
    Application app;
    SharedPreferencesUtil spf;
    SubmitUnlineStudyTime offline;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void signedIn() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        spf = new SharedPreferencesUtil(app);
        spf.putString("TOKEN", "tok-alice-1");
        spf.putString("USERID", "1001");
        offline = new SubmitUnlineStudyTime(app);
        // Deletes every stored offline record, so each test starts with none.
        for (StudyTimeModule m : offline.getUnLineTime()) offline.deleteUnLineTime(m);
    }

    @Test
    public void studySecondsRoundUpToWholeMinutes() {
        StudyProcessRequest request = new StudyProcessRequest(app, "", module("kng-video-1", "online"));
        // Rounds seconds up to whole minutes: 0 gives 0, 60 gives 1, 61 gives 2, and 120 gives 2.
        assertEquals(0, request.getIntStudyTime(0));
        assertEquals(1, request.getIntStudyTime(60));
        assertEquals(2, request.getIntStudyTime(61));
        assertEquals(2, request.getIntStudyTime(120));
    }

    /** Kept when a post with counted time fails, not when nothing was counted; gone once a post is answered 204. */
    @Test
    public void offlineRecordIsKeptOnFailureAndDroppedOnSuccess() {
        // Seeds the server with 5 minutes for this knowledge, which is the base for the total
        // checked at the end.
        studyTime("kng-video-1", 5);
        StudyTimeModule module = module("kng-video-1", "online");
        module.actualStudyHours = 5;
        StudyProcessRequest request = new StudyProcessRequest(app, "", module);
        // A loopback address on port 1, which the post is not expected to reach.
        String offlineUrl = "http://127.0.0.1:1/api/study/knowledges/kng-video-1";

        // Zero seconds counts nothing, so the failed post stores no record.
        request.submitOnLineProgress(offlineUrl, 0, 0);
        assertTrue(offline.getUnLineTime().isEmpty());

        // 90 seconds rounds up to 2 minutes. The post fails, so a record with 2 minutes is stored.
        request.submitOnLineProgress(offlineUrl, 90, 0);
        assertEquals(1, offline.getUnLineTime().size());
        assertEquals(2, offline.getUnLineTime().get(0).studytime);

        // Posting to the real server succeeds, and the stored record is dropped.
        request.submitOnLineProgress(Urls.BaseApiUrl + "study/knowledges/kng-video-1", 30, 0);
        assertTrue(offline.getUnLineTime().isEmpty());
        // 6 is the 5 seeded minutes plus 1 for 30 seconds, rounded up. The dropped record's 2
        // minutes are not in the total.
        assertEquals(6, minutes("kng-video-1"));
    }

    @Test
    public void sameVersionShowsNoDialog() {
        // The server offers version "1", not forced, which the test expects the app to treat as
        // its own version.
        version("1", 0);
        check();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A forced update offers only "update now", and a dialog once shown is not shown by the next check. */
    @Test
    public void newerForcedVersionOffersOnlyUpdateAndIsShownOnce() {
        // Offers version "2" with isUpdate set to 1, the forced case.
        version("2", 1);
        check();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_forceupdate).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_normalupdate).getVisibility());

        // Clears the last dialog, so the null check below reflects only the second check.
        ShadowDialog.reset();
        check();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void version(String appVersion, int forced) {
        // Edits the server's version answer in place; the reset in signedIn restores it for the
        // next test.
        JsonObject version = server.state().getAsJsonObject("play").getAsJsonObject("appVersion");
        version.addProperty("appVersionNum", appVersion);
        version.addProperty("isUpdate", forced);
        // The H5 version is "h" plus the app version, which check uses to tell that an answer was
        // stored.
        version.addProperty("htmlVersionNum", "h" + appVersion);
    }

    /** One check; done once the answer was read (it stores the H5 version first). */
    private void check() {
        // Cleared first, so the wait below can only pass once this check has stored a new H5
        // version.
        spf.putString("H5_VERSION", "");
        // A bare activity is enough to host the check and any dialog it shows.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new CheckVersion(host).update();
        waitFor(() -> spf.getString("H5_VERSION", "").startsWith("h"));
    }
}

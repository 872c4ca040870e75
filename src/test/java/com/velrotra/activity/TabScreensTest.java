/*
 * Opens the tab screens after a session is handed to the app and checks what they show against the
 * test server's data. This covers the home modules, the course tab's carousel and course-set
 * entry, and the study plan quota. It also covers the enterprise tiles per role, the "My" tab's
 * profile and history, and the head photo change through camera and gallery. login() sends a
 * user_reg prompt through Common_Utils.getUserAllInfo and waits for it to settle. Each test then
 * opens screens with Host and reads views, dialogs and the server's state. Some tests change the
 * server's state mid-test to switch the app's path.
 */
package com.velrotra.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.App;
import com.velrotra.R;
import com.google.gson.JsonObject;
import com.velrotra.activity.gallery.AC_Cropper;
import com.velrotra.entity.EtpModule;
import com.velrotra.entity.MyinfoModule;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.widget.HorizontaListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.host.DeviceApps;
import standin.host.Host;
import standin.host.StandInTestBase;
import standin.host.StandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tab screens show what the stand-in server holds for the logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TabScreensTest extends StandInTestBase {
    /**
     * Recreated before each test.
     */
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(null, null);
    }

    /** The H5 login page hands the session to the app (user_reg prompt). */
    private void login(String user, String id, String role) throws Exception {
        // Derives the whole session from the account name, all in org 2001. For example,
        // login("bob", "1002", "100001") gives password bob123 and token tok-bob-1.
        String json = "{\"userName\":\"" + user + "\",\"password\":\"" + user + "123\",\"userid\":\"" + id
                + "\",\"orgid\":\"2001\",\"token\":\"tok-" + user + "-1\",\"roleId\":\"" + role + "\",\"code\":\"acme\"}";
        Common_Utils.getUserAllInfo(app, "yxtapp:ntv_util:user_reg?param=" + URLEncoder.encode(json, "UTF-8"));
        // Lets the requests started by the session hand-off finish before any screen opens.
        host.settle(Host.STEP_MILLIS);
    }

    @Test
    public void homeShowsModulesCoursesAndHeadlines() throws Exception {
        login("alice", "1001", "100004");
        Activity index = host.open(new Intent(app, IndexActivity.class));
        GridView modules = (GridView) index.findViewById(R.id.gridview_module);
        assertEquals(4, modules.getAdapter().getCount());
        assertEquals(4, ((GridView) index.findViewById(R.id.gridview_course)).getAdapter().getCount());
        assertEquals(2, ((GridView) index.findViewById(R.id.gridview_courseware)).getAdapter().getCount());
        // host.texts() holds the visible texts, and passing it as the message shows them if the
        // headline is missing.
        assertTrue(host.texts().toString(), host.texts().contains("销售入门"));
    }

    @Test
    public void courseTabShowsOfflineCoursesAndTheAdminsCourseSet() throws Exception {
        login("alice", "1001", "100004");
        CourseActivity course = (CourseActivity) host.open(new Intent(app, CourseActivity.class));
        assertEquals(2, course.mSlideShowView.imageViewsList.size());
        assertEquals(View.VISIBLE, course.findViewById(R.id.msg).getVisibility());
        // Under the first account's role, the msg view is shown and tagged course_set; under the
        // second account's role the next test finds it GONE.
        assertEquals("course_set", course.findViewById(R.id.msg).getTag());
    }

    @Test
    public void courseTabHasNoCourseSetForAMember() throws Exception {
        login("bob", "1002", "100001");
        Activity course = host.open(new Intent(app, CourseActivity.class));
        assertEquals(View.GONE, course.findViewById(R.id.msg).getVisibility());
    }

    @Test
    public void createPlanWithinTheQuotaOpensTheFormAndAnUsedUpQuotaPromptsToBuy() throws Exception {
        login("alice", "1001", "100004");
        CourseActivity course = (CourseActivity) host.open(new Intent(app, CourseActivity.class));
        // Reports the study plan page as finished, which is what readies the right_textview action
        // to start a plan.
        course.pagefinished(course.webView, "http://m.course.example/#/org/studyplan");
        host.step("tap:right_textview");
        assertTrue(host.top() instanceof HtmlBackActivity);
        assertEquals("http://m.portal.example/#/org/studyplan/creat", host.top().getIntent().getStringExtra("webview_url"));
        host.back();
        // Waits after going back so the course screen's resumed work completes before the quota is
        // changed.
        host.settle(Host.STEP_MILLIS);
        // The org has used its 3 plans: the page asks to buy the learning package instead.
        JsonObject org = StandIn.server().state().getAsJsonArray("orgs").get(0).getAsJsonObject();
        // Only the server's copy changes, so the app can see the used-up quota only by asking the
        // server again.
        org.addProperty("studyPlanCount", 3);
        course.pagefinished(course.webView, "http://m.course.example/#/org/studyplan");
        host.step("tap:right_textview");
        // The course screen stays on top, and a dialog replaces the plan form.
        assertTrue(host.top() instanceof CourseActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dialog texts appear in host.texts() with the "[dialog] " prefix.
        assertTrue(host.texts().toString(), host.texts().contains("[dialog] " + app.getString(R.string.studyMsg)));
    }

    @Test
    public void enterpriseTabShowsTasksAndTheAdminsTilesWithoutTheUnpaidSalesPackage() throws Exception {
        login("alice", "1001", "100004");
        Activity etp = host.open(new Intent(app, EnterPriseActivity.class));
        assertEquals(View.GONE, etp.findViewById(R.id.gold_dedal).getVisibility());
        // Eight tiles for the first account, against five for the second account in the next test.
        assertEquals(8, ((GridView) etp.findViewById(R.id.etp_gridlist)).getAdapter().getCount());
        // One page per task of the month; the carousel moves on by itself.
        assertEquals(2, ((LinearLayout) etp.findViewById(R.id.linearlayout)).getChildCount());
        String task = ((TextView) etp.findViewById(R.id.dash_top)).getText().toString();
        // The carousel advances by itself, so either task title may be showing when this is read.
        assertTrue(task, task.equals("三月销售目标") || task.equals("新客户拜访"));
    }

    @Test
    public void enterpriseTabHidesStatisticsUsersAndTheUnboughtPackageFromAMember() throws Exception {
        login("bob", "1002", "100001");
        Activity etp = host.open(new Intent(app, EnterPriseActivity.class));
        GridView tiles = (GridView) etp.findViewById(R.id.etp_gridlist);
        List<String> tags = new ArrayList<String>();
        // Collects tile tags in adapter order, so both which tiles appear and their order are
        // checked.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            tags.add(((EtpModule) tiles.getAdapter().getItem(i)).getTag());
        }
        assertEquals("[QYWK, XXJH, KSZX, QXDD, KCSC]", tags.toString());
    }

    @Test
    public void myTabShowsProfileCountsAndHistory() throws Exception {
        login("alice", "1001", "100004");
        Activity my = host.open(new Intent(app, MyHomeActivity.class));
        assertEquals("Alice Chen", ((TextView) my.findViewById(R.id.myName)).getText().toString());
        assertEquals("13800000001", ((TextView) my.findViewById(R.id.myAccount)).getText().toString());
        assertEquals("3", ((TextView) my.findViewById(R.id.mygrade)).getText().toString());
        assertEquals("5", ((TextView) my.findViewById(R.id.myCourse)).getText().toString());
        assertEquals("120", ((TextView) my.findViewById(R.id.mypoint)).getText().toString());
        HorizontaListView history = (HorizontaListView) my.findViewById(R.id.history_list);
        // Two history entries come from the server for the first account.
        assertEquals(2, history.getAdapter().getCount());
        host.step("tap:rel_download");
        assertTrue(host.top() instanceof DownLoadActivity);
    }

    /** After alice logs out on a page and bob logs in, his "My" tab (the server answers paging null) shows no history. */
    @Test
    public void myTabOfTheNextUserWithoutHistoryShowsNone() throws Exception {
        login("alice", "1001", "100004");
        Activity my = host.open(new Intent(app, MyHomeActivity.class));
        // Keeps the view reference so its visibility can be checked on the same instance after the
        // screen returns to the top.
        View history = my.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, history.getVisibility());
        host.open(new Intent(app, HtmlBackActivity.class).putExtra("webview_url", "http://m.learning.example/#/my"));
        // The logout prompt arrives through the web page screen, not through the My tab.
        host.prompt("yxtapp:ntv_util:user_logout");
        login("bob", "1002", "100001");
        // Going back returns to the same MyHomeActivity instance, which must pick up the user
        // change and hide the history list.
        host.step("back");
        assertTrue(host.top() == my);
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void newHeadPhotoIsUploadedSavedAndAnswered() throws Exception {
        login("alice", "1001", "100004");
        MyInfoModelManagerActivity info = (MyInfoModelManagerActivity) host.open(new Intent(app, MyInfoModelManagerActivity.class)
                .putExtra("myinfo_load_url", "http://m.elearn.example/#/my/Info"));
        // The take-photo prompt opens a choice dialog. dialog_title leads to the camera and
        // dialog_message, as the gallery test uses it, to the gallery.
        host.prompt("yxtapp:ntv_util:user_takephoto");
        // The device's camera app takes the picture into the file the screen asked for.
        host.step("tap:dialog_title");
        assertTrue(host.top() instanceof AC_Cropper);
        // Confirming the crop uploads the picture and saves it for the user before returning to
        // the info screen.
        host.step("tap:right_textview");
        assertTrue(host.top() instanceof MyInfoModelManagerActivity);
        JsonObject alice = StandIn.server().state().getAsJsonArray("users").get(0).getAsJsonObject();
        String saved = alice.get("imageUrl").getAsString();
        // The server stores a relative path under users/img/ and records the same path among its
        // uploads.
        assertTrue(saved, saved.startsWith("users/img/"));
        assertTrue(StandIn.server().state().getAsJsonObject("tabs").getAsJsonObject("uploads").has(saved));
        String answered = Shadows.shadowOf(info.webView).getLastLoadedUrl();
        // The web page receives the result as a javascript: URL calling the bridge callback, with
        // takephoto among its arguments.
        assertTrue(answered, answered.startsWith("javascript:window.y_bridge_public.ntvCB(") && answered.contains("takephoto"));
        // The "my" page shows the saved photo next time: it loads the picture the server now serves.
        MyHomeActivity my = (MyHomeActivity) host.open(new Intent(app, MyHomeActivity.class));
        // myinfoModule is private, so it is read by reflection.
        MyinfoModule shown = ReflectionHelpers.getField(my, "myinfoModule");
        // The head image URL is Urls.PicUrl joined with the relative path the server saved.
        assertEquals(Urls.PicUrl + saved, shown.getHeadImageUrl());
        HttpURLConnection pic = (HttpURLConnection) new URL(shown.getHeadImageUrl()).openConnection();
        // Fetching it shows the server actually serves the uploaded file.
        assertEquals(200, pic.getResponseCode());
        pic.disconnect();
    }

    @Test
    public void galleryListsAllPhotosBeforeEveryAlbumAndItsPickIsSaved() throws Exception {
        login("alice", "1001", "100004");
        // The camera roll holds the device's photo; an older one is in another album.
        File older = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), "WeiXin/mm1.jpg");
        // A second picture in another DCIM folder forms an album apart from Camera.
        DeviceApps.picture(older, 1);
        // Backdated by an hour (3,600,000 ms); the album list must still place Camera ahead of
        // this album.
        older.setLastModified(System.currentTimeMillis() - 3600_000L);
        host.open(new Intent(app, MyInfoModelManagerActivity.class).putExtra("myinfo_load_url", "http://m.elearn.example/#/my/Info"));
        host.prompt("yxtapp:ntv_util:user_takephoto");
        host.step("tap:dialog_message");
        List<String> texts = host.texts();
        int all = texts.indexOf(app.getString(R.string.title_all_photo));
        // Order is judged by positions in the screen's text: the all-photos entry first, then
        // Camera, then the other album.
        assertTrue(texts.toString(), all >= 0 && all < texts.indexOf("Camera") && texts.indexOf("Camera") < texts.indexOf("WeiXin"));
        // Picks the album row at position 2, then the first picture in its grid.
        host.step("item:listView=2");
        host.step("item:gridview=0");
        // The first tap confirms the pick and opens the cropper; the second confirms the crop and
        // uploads it.
        host.step("tap:right_textview");
        assertTrue(host.top() instanceof AC_Cropper);
        host.step("tap:right_textview");
        String saved = StandIn.server().state().getAsJsonArray("users").get(0).getAsJsonObject().get("imageUrl").getAsString();
        assertTrue(saved, saved.startsWith("users/img/"));
    }
}

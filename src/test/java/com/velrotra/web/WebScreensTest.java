/*
 * Drives the app's web-view screens under Robolectric through the Host set up in WebTestBase,
 * opening each with the intent extras it reads, then checking the URL its web view was asked to
 * load, the native views around it, and where a tap, bridge prompt or back step leads. Most tests
 * call host.open, host.type, host.step or host.prompt and then host.settle, so posted work and
 * server answers arrive before the asserts. The two ad tests instead build AdInfoActivity with
 * Robolectric and advance the main looper themselves. loaded() and web() reach the web view
 * through BaseWebViewActivity, and one test edits StandIn.server() state before the page reports
 * back.
 */
package com.velrotra.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrotra.R;
import com.velrotra.activity.AC_Common;
import com.velrotra.activity.AC_Common_Meeting;
import com.velrotra.activity.AdImageLoadActivity;
import com.velrotra.activity.AdInfoActivity;
import com.velrotra.activity.BaseWebViewActivity;
import com.velrotra.activity.EditEnterPriseNameActivity;
import com.velrotra.activity.IndexSearchPageActivity;
import com.velrotra.activity.IndexSecondPageActivity;
import com.velrotra.activity.JpushActivity;
import com.velrotra.activity.MainActivity;
import com.velrotra.activity.TodayKnowLedgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.LearningApi;
import standin.host.Host;
import standin.host.StandIn;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The web screens, each opened as its callers open it (or, without one in the app, as the host opens it). */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends WebTestBase {
    /**
     * Robolectric's shadow records the last URL passed to loadUrl, so this shows what the screen
     * asked for, not where later navigation inside the page went; the back check in the suggestion
     * test reads getUrl for that.
     */
    static String loaded(Activity screen) {
        return Shadows.shadowOf(web(screen)).getLastLoadedUrl();
    }

    /** The search page as the portal opens it, with the word typed and its suggestions asked for. */
    private Activity searchPageWith(String word) {
        // The search page URL given here is the one the suggestion test expects the web view to
        // return to after going back from a result.
        Activity screen = host.open(new Intent(app, IndexSearchPageActivity.class)
                .putExtra("index_second_page_url", "http://m.portal.example/#/app/search"));
        // Typing starts the suggestion request, and the one-step settle lets the server's answer
        // reach the list before callers read it.
        host.type("edittext_search_text", word);
        host.settle(Host.STEP_MILLIS);
        return screen;
    }

    @Test
    public void secondPageShowsCourseSwitchAndItsSearchIconOpensSearch() {
        // The second page loads its extra URL unchanged, selects the position_power tab and tags
        // its msg icon "search"; that icon opens the portal search page, not a page under the
        // second page's host.
        Activity screen = host.open(new Intent(app, IndexSecondPageActivity.class)
                .putExtra("index_second_page_url", "http://m.learning.example/#/courses"));
        assertEquals("http://m.learning.example/#/courses", loaded(screen));
        assertTrue(host.find("position_power").isSelected());
        assertEquals("search", host.find("msg").getTag());

        host.step("tap:msg");
        assertTrue(host.top() instanceof IndexSearchPageActivity);
        assertEquals("http://m.portal.example/#/app/search", loaded(host.top()));
    }

    @Test
    public void searchPageSuggestsKeywordsFromServerAndOpensResult() {
        // This word is one the server has two suggestions for, and the first one reads as asserted
        // below.
        Activity screen = searchPageWith("销售");

        ListView list = (ListView) host.find("search_list");
        assertEquals(2, list.getCount());
        assertEquals("销售技巧", list.getItemAtPosition(0));
        // Tapping a suggestion loads the result page in the same web view and hides the list, so
        // the screen object stays the same.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://m.yxt.com/#/app/search/searchResult/%E9%94%80%E5%94%AE%E6%8A%80%E5%B7%A7", loaded(screen));
        assertEquals(View.GONE, list.getVisibility());
        // Back walks the web view's history instead of closing the activity, which is why getUrl,
        // not the last loadUrl, shows the search page again.
        host.step("back"); // the result page goes back to the search page
        assertSame(screen, host.top());
        assertEquals("http://m.portal.example/#/app/search", web(screen).getUrl());
    }

    /** A word with no suggestion (the server answers null) clears the previous word's list. */
    @Test
    public void searchForAWordWithNoSuggestionClearsTheList() {
        // Starting from a word whose list is visible makes the later GONE prove the list was
        // cleared, not that it was never shown.
        Activity screen = searchPageWith("销售");
        View list = screen.findViewById(R.id.search_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Typing replaces the earlier word, and one settle step is enough for the second answer to
        // arrive.
        host.type("edittext_search_text", "xyz");
        host.settle(Host.STEP_MILLIS);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void editNamePageClosesOnOpenNativeAndNameIsFetchedAgain() throws Exception {
        Activity screen = host.open(new Intent(app, EditEnterPriseNameActivity.class)
                .putExtra("webview_url", "http://m.portal.example/#/org/editshortname"));
        // the page has saved the new short name on the server
        JsonObject org = LearningApi.find(StandIn.server().state(), "orgs", "id", "2001");
        // The org record for ORGID 2001, the value set in WebTestBase, changes on the server
        // before the prompt, so the name found in the preferences afterwards can only come from a
        // fresh fetch.
        org.addProperty("shortName", "Acme Group");

        // The page calls the bridge's open_native with ntvName editorgname; the screen answers by
        // finishing and fetching the org name again into ENTERPRISENAME.
        host.prompt(WebBridgeTest.prompt("ntv_util:open_native", "{\"ntvName\":\"editorgname\"}", null));
        host.settle(Host.STEP_MILLIS);
        assertTrue(screen.isDestroyed());
        assertEquals("Acme Group", spf.getString("ENTERPRISENAME", ""));
    }

    @Test
    public void todayKnowledgeMenuOpensAndBackCloses() {
        Activity screen = host.open(new Intent(app, TodayKnowLedgeActivity.class)
                .putExtra("webview_url", "http://m.portal.example/#/sales/daily/12"));
        assertEquals("http://m.portal.example/#/sales/daily/12", loaded(screen));
        // The msg icon on this screen opens a popup menu rather than search; its preKng item
        // carries the web_menu_previous text.
        host.step("tap:msg");
        PopupWindow menu = Shadows.shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(app.getString(R.string.web_menu_previous), ((TextView) menu.getContentView().findViewById(R.id.preKng)).getText().toString());
        // Closing the menu first leaves the back step to act on the screen itself.
        menu.dismiss();

        host.step("back");
        assertTrue(screen.isDestroyed());
        // Closing this screen also sets jumptosecond to true in the preferences.
        assertTrue(spf.getBoolean("jumptosecond", false));
    }

    @Test
    public void pushLandingLoadsItsPageWithSession() {
        Activity screen = host.open(new Intent(app, JpushActivity.class).putExtra("url", "http://m.portal.example/#/app/message/9"));
        // The push landing adds the session from the preferences as query parameters, so the page
        // URL gains "?token=tok-alice-1&userId=1001&orgId=2001".
        assertEquals("http://m.portal.example/#/app/message/9?token=tok-alice-1&userId=1001&orgId=2001", loaded(screen));
        assertEquals(app.getString(R.string.positionAbility), ((TextView) screen.findViewById(R.id.position_power)).getText().toString());

        host.step("back");
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void meetingPageOpensModalPageAsHalfPage() throws Exception {
        // The meeting page is opened through AC_Common, and its open_h5 prompt with target "modal"
        // is what opens AC_Common_Meeting.
        host.open(new Intent(app, AC_Common.class).putExtra("url", "http://m.meeting.example/x/#/huihui/instruction"));
        host.prompt(WebBridgeTest.prompt("ntv_util:open_h5", "{\"url\":\"http://m.meeting.example/x/#/huihui/update\",\"target\":\"modal\"}", null));
        host.settle(Host.STEP_MILLIS);

        Activity half = host.top();
        assertTrue(half instanceof AC_Common_Meeting);
        assertEquals("http://m.meeting.example/x/#/huihui/update", loaded(half));
        View page = ((BaseWebViewActivity) half).mPullRefreshWebView;
        // A positive top margin on the pull-refresh web view is how the modal page shows as a half
        // page, pushed down from the top of its layout.
        assertTrue(((RelativeLayout.LayoutParams) page.getLayoutParams()).topMargin > 0);
    }

    @Test
    public void adShowsServerPictureAndItsTapOpensAdPage() {
        Intent intent = new Intent(app, AdInfoActivity.class)
                .putExtra("imgInfo", StandIn.server().url() + "files/web/ad-spring.png")
                .putExtra("adUrl", "http://m.learnapp.example/#/news/spring")
                .putExtra("title", "Spring learning festival");
        ActivityController<AdInfoActivity> ad = Robolectric.buildActivity(AdInfoActivity.class, intent).setup();
        ImageView picture = ad.get().findViewById(R.id.img_ad);
        // The picture is fetched off the main thread, so this polls for up to 5 seconds of real
        // time, advancing the main looper by 10 ms and sleeping 20 ms each round.
        long end = System.currentTimeMillis() + 5000;
        while (picture.getDrawable() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // Volley hands answers on in batches
            sleep(20);
        }
        // A width of 720 shows the drawable is the bitmap decoded from the served file.
        assertEquals(720, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // Tapping the picture starts AdImageLoadActivity and finishes the ad screen in the same
        // step.
        picture.performClick();
        Intent page = Shadows.shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(AdImageLoadActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(ad.get().isFinishing());

        // Opening the captured intent in the host carries adUrl and title over, which become the
        // page URL and the toolbar title.
        Activity shown = host.open(page);
        assertEquals("http://m.learnapp.example/#/news/spring", loaded(shown));
        assertEquals("Spring learning festival", ((TextView) shown.findViewById(R.id.toolbar_title)).getText().toString());
        host.step("back");
        // The ad screen has already finished, so back from the ad page lands on MainActivity.
        assertTrue(host.top() instanceof MainActivity);
    }

    /**
     * On interrupt, the flag is restored instead of an exception being thrown, so a polling caller
     * still ends at its own deadline.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void adCountdownLeadsToTabHost() {
        // With no extras, only the countdown is tested: idleFor moves Robolectric's clock, so
        // after one second the time view reads "2s" and after the next the screen finishes and
        // starts MainActivity, with no real waiting.
        ActivityController<AdInfoActivity> ad = Robolectric.buildActivity(AdInfoActivity.class,
                new Intent(app, AdInfoActivity.class)).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2s", ((TextView) ad.get().findViewById(R.id.time)).getText().toString());
        assertFalse(ad.get().isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.get().isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(ad.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

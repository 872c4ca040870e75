/*
 * Checks the launch paths. On a first run the welcome screen shows the guide in SplashActivity,
 * then MainActivity. Once KEY_IS_GUIDE_SHOWN is set, launch goes to AdInfoActivity when the server
 * offers a start ad. It goes straight to MainActivity when there is no ad, or when the ad request
 * fails. Each test picks its path by setting preferences, the server's state or Urls.BaseApiUrl
 * before launch, then follows the screens through Host.
 */
package com.velrotra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.velrotra.activity.AdInfoActivity;
import com.velrotra.activity.MainActivity;
import com.velrotra.activity.SplashActivity;
import com.velrotra.activity.WelcomeActivity;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.host.StandIn;
import standin.host.StandInTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The welcome screen leads to the guide the first time, the guide to the tab host; later to the start ad. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTestBase {
    /**
     * Every tab activity the tab bar may hold; tabsInBuild counts how many are present.
     */
    private static final String[] TABS = {"IndexActivity", "CourseActivity", "EnterPriseActivity",
            "CommunicationActivity", "AC_NativeZoom", "MyHomeActivity"};

    @Test
    public void welcomeLeadsToGuideThenTabHost() {
        Host host = new Host(null, null);
        host.launch();
        assertEquals(SplashActivity.class, host.top().getClass());
        RadioGroup dots = (RadioGroup) host.find("rg_indicator");
        // One indicator dot per guide page, so there are four pages.
        assertEquals(4, dots.getChildCount());

        // Three left swipes move from page 0 to page 3, the last one.
        for (int i = 0; i < 3; i++) {
            host.step("swipe:left");
        }
        assertTrue(dots.getChildAt(3).isSelected());
        host.step("tap:last_page");

        assertEquals(MainActivity.class, host.top().getClass());
        // Finishing the guide records this flag, which sends later launches down the ad path.
        assertTrue(new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).getBoolean("KEY_IS_GUIDE_SHOWN", false));
        // The tab bar must have one child for each tab activity that both loads and is declared in
        // the package.
        assertEquals(tabsInBuild(), ((LinearLayout) host.find("main_tab_bar")).getChildCount());
    }

    /** A returning user sees the server's start ad (its picture, page and title handed on), counting down to the tab host. */
    @Test
    public void onceGuideWasShownWelcomeShowsStartAdThenTabHost() {
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).putBoolean("KEY_IS_GUIDE_SHOWN", true);
        Host host = new Host(null, null);
        Activity ad = host.launch();
        assertEquals(AdInfoActivity.class, ad.getClass());
        // The expected picture URL is the server's own address plus the ad's file path, so it
        // follows whatever port the server uses.
        assertEquals(StandIn.server().url() + "files/web/ad-spring.png", ad.getIntent().getStringExtra("imgInfo"));
        assertEquals("http://m.learnapp.example/#/news/spring", ad.getIntent().getStringExtra("adUrl"));
        assertEquals("Spring learning festival", ad.getIntent().getStringExtra("title"));
        // 3000 ms lets the ad's countdown run out before checking the top screen.
        host.settle(3000);
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void withoutStartAdWelcomeLeadsReturningUserToTabHost() {
        // Removes the appads entry under key "1", leaving the server with no start ad to return.
        StandIn.server().state().getAsJsonObject("tabs").getAsJsonObject("appads").remove("1");
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).putBoolean("KEY_IS_GUIDE_SHOWN", true);
        Host host = new Host(null, null);
        host.launch();
        assertEquals(MainActivity.class, host.top().getClass());
    }

    /** Opened from a meeting link while the start ad can't be fetched, the app still keeps the meeting to join. */
    @Test
    public void meetingLinkIsKeptWhenTheStartAdRequestFails() {
        SharedPreferencesUtil spf = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
        spf.putBoolean("KEY_IS_GUIDE_SHOWN", true);
        // BaseApiUrl is a shared static, so the original is saved before pointing it at a path the
        // server does not serve, and restored afterwards.
        String api = Urls.BaseApiUrl;
        Urls.BaseApiUrl = StandIn.server().url() + "gone/";
        try {
            Host host = new Host(null, null);
            // The meeting link reaches WelcomeActivity as a VIEW intent, and its meetingid and
            // type are read from the query.
            host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("yxtapplecai://meeting?meetingid=700100&type=j"))
                    .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
            host.settle(5000);
            assertEquals(MainActivity.class, host.top().getClass());
            // Even though the ad request failed, the meeting id and the join flag are kept in
            // preferences.
            assertEquals("700100", spf.getString("H5MEETINGID", ""));
            assertTrue(spf.getBoolean("ISFROMH5JUMPTOJOINMEETING", false));
        } finally {
            // Restored in finally so later tests get the real base even if an assertion fails.
            Urls.BaseApiUrl = api;
        }
    }

    /**
     * Counts the TABS entries whose class loads and whose activity the package manager knows;
     * either lookup failing leaves that tab out. For example, four loadable and declared classes
     * give 4.
     */
    private static int tabsInBuild() {
        int n = 0;
        for (String tab : TABS) {
            try {
                Class.forName("com.velrotra.activity." + tab);
                RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                        new ComponentName(RuntimeEnvironment.getApplication(), "com.velrotra.activity." + tab), 0);
                n++;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // not in this build
            }
        }
        return n;
    }
}

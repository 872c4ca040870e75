package com.velrotra;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.velrotra.activity.MainActivity;
import com.velrotra.activity.SplashActivity;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.host.StandInTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the welcome screen leads to the guide the first time, the guide to the tab host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTestBase {
    private static final String[] TABS = {"IndexActivity", "CourseActivity", "EnterPriseActivity",
            "CommunicationActivity", "AC_NativeZoom", "MyHomeActivity"};

    @Test
    public void welcomeLeadsToGuideThenTabHost() {
        Host host = new Host(null, null);
        host.launch();
        assertEquals(SplashActivity.class, host.top().getClass());
        RadioGroup dots = (RadioGroup) host.find("rg_indicator");
        assertEquals(4, dots.getChildCount());

        for (int i = 0; i < 3; i++) {
            host.step("swipe:left");
        }
        assertTrue(dots.getChildAt(3).isSelected());
        host.step("tap:last_page");

        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).getBoolean("KEY_IS_GUIDE_SHOWN", false));
        assertEquals(tabsInBuild(), ((LinearLayout) host.find("main_tab_bar")).getChildCount());
    }

    @Test
    public void onceGuideWasShownWelcomeLeadsToTabHost() {
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).putBoolean("KEY_IS_GUIDE_SHOWN", true);
        Host host = new Host(null, null);
        host.launch();
        assertEquals(MainActivity.class, host.top().getClass());
    }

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

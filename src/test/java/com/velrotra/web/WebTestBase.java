package com.velrotra.web;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.velrotra.activity.BaseWebViewActivity;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.host.StandIn;

/**
 * The setup the web screens' tests share: the stand-in server for the class, its state fresh for
 * each test, and Alice signed in as the login screen leaves her (the preferences the pages read).
 */
public abstract class WebTestBase {
    Application app;
    SharedPreferencesUtil spf;
    Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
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
    public void loggedIn() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        spf = new SharedPreferencesUtil(app);
        spf.putBoolean("ISLOGIN", true);
        spf.putString("TOKEN", "tok-alice-1");
        spf.putString("USERID", "1001");
        spf.putString("ORGID", "2001");
        host = new Host(null, null);
    }

    static WebView web(Activity screen) {
        return ((BaseWebViewActivity) screen).webView;
    }
}

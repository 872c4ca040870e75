package com.velrotra.web;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.velrotra.activity.BaseWebViewActivity;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.host.StandInTestBase;

/**
 * The setup the web screens' tests share: the stand-in server for the class, its state fresh for
 * each test, and Alice signed in as the login screen leaves her (the preferences the pages read).
 */
public abstract class WebTestBase extends StandInTestBase {
    Application app;
    SharedPreferencesUtil spf;
    Host host;

    @Before
    public void loggedIn() throws Exception {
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

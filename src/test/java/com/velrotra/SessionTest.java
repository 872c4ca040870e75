/*
 * Drives login the way the web login page does. Host opens LoginActivity and feeds it a user_login
 * prompt, then a user_changeorg prompt carrying the chosen org's session, then lets pending work
 * run. The tests read SharedPreferencesUtil to see what was stored and what the follow-up server
 * calls filled in. Common_Utils.refreshToken is exercised by backdating TOKENPASSTIME: once with a
 * valid session, and once after the same account has logged in again on the server.
 */
package com.velrotra;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.velrotra.activity.LoginActivity;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LearningApi;
import standin.host.Host;
import standin.host.StandInTestBase;
import standin.host.StandIn;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The session from the H5 login page, and its token refresh. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends StandInTestBase {
    /**
     * Recreated before each test; spf reads the same application preferences the app writes.
     */
    private Application app;
    private SharedPreferencesUtil spf;
    private Host host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        spf = new SharedPreferencesUtil(app);
        host = new Host(null, null);
    }

    /**
     * Builds a prompt such as yxtapp:ntv_util:user_login?param=<encoded
     * JSON>&CBPluginName=user_login. The JSON is URL-encoded so its quotes, commas and colons stay
     * inside one parameter value.
     */
    static String prompt(String command, String json) throws Exception {
        return "yxtapp:ntv_util:" + command + "?param=" + URLEncoder.encode(json, "UTF-8") + "&CBPluginName=" + command;
    }

    /** The login page's prompts: the user's name, then the session of the org chosen. */
    private void logIn() throws Exception {
        host.open(new Intent(app, LoginActivity.class));
        host.prompt(prompt("user_login", "{\"username\":\"alice\",\"password\":\"alice123\"}"));
        host.prompt(prompt("user_changeorg", "{\"userid\":\"1001\",\"orgid\":\"2001\",\"token\":\"tok-alice-1\","
                + "\"clientKey\":\"ck-alice-1\",\"roleId\":\"100004\",\"code\":\"acme\"}"));
        // Advances Host by STEP_MILLIS so the requests started by the two prompts finish before
        // callers check preferences.
        host.settle(Host.STEP_MILLIS);
    }

    @Test
    public void loginPromptStoresSessionAndReachesServer() throws Exception {
        logIn();
        assertTrue(spf.getBoolean("ISLOGIN", false));
        assertEquals("tok-alice-1", spf.getString("TOKEN", ""));
        assertEquals("2001", spf.getString("ORGID", ""));
        assertEquals("", spf.getString("PASSWORD", "")); // the password is not kept on the device
        // follow-up calls answered from the server's state
        assertEquals("Alice Chen", spf.getString("USERFULLNAME", ""));
        assertEquals("Acme", spf.getString("ENTERPRISENAME", ""));
        assertEquals(3, spf.getInt("ORIGINALSTUDYPLANCOUNT", -1));
        assertFalse(spf.getBoolean("ISJOINSTRUTS", true));
        // After login, some screen other than LoginActivity is on top.
        assertFalse(host.top() instanceof LoginActivity);
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        logIn();
        // Backdates the token time by 91 minutes (91 × 60 × 1000 = 5,460,000 ms) so refreshToken
        // treats the token as expired.
        spf.putLong("TOKENPASSTIME", System.currentTimeMillis() - 91 * 60 * 1000L);
        Common_Utils.refreshToken(app);
        host.settle(Host.STEP_MILLIS);

        String token = spf.getString("TOKEN", "");
        assertNotEquals("tok-alice-1", token);
        // The new token must be the one the server now records for user 1001 in its tokens
        // collection.
        JsonObject session = LearningApi.find(StandIn.server().state(), "tokens", "userId", "1001");
        assertEquals(LearningApi.str(session, "token"), token);
        assertTrue(spf.getBoolean("ISLOGIN", false));
    }

    @Test
    public void loggedInElsewhereClearsSession() throws Exception {
        logIn();
        // the same user logs in on another device (the H5 login page's call there)
        assertEquals(200, StandIn.post("api/tokens", "{\"userName\":\"alice\",\"password\":\"alice123\"}"));

        spf.putLong("TOKENPASSTIME", System.currentTimeMillis() - 91 * 60 * 1000L);
        Common_Utils.refreshToken(app);
        host.settle(Host.STEP_MILLIS);

        // The default of true means the check passes only if ISLOGIN was actually written as
        // false.
        assertFalse(spf.getBoolean("ISLOGIN", true));
        // With "x" as the default, a removed key would fail the check, so TOKEN must be stored as
        // the empty string.
        assertEquals("", spf.getString("TOKEN", "x"));
    }
}

/*
 * Tests two helpers the session code relies on. URLUtils parses bridge prompts and launch-link
 * queries, and HttpUtils returns the body on success and otherwise throws CommonException carrying
 * a code. A local server from StandIn is started once for the class and stopped after all tests.
 * server() adds one route answering PUT with 204.
 */
package com.velrotra;

import com.velrotra.http.CommonException;
import com.velrotra.http.HttpUtils;
import com.velrotra.util.URLUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.host.StandIn;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the session jobs rest on: the bridge's URL parameters and the HTTP client's codes. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Shared by every test; it is set in server() before any test runs.
     */
    private static StandInServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = StandIn.start();
        // Answers with 204 and an empty body, so the test can show that a success code other than
        // 200 still ends in an exception.
        server.route("PUT", "/api/probe/saved", call -> new Reply(204, new byte[0], "application/json"));
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void promptParamIsDecodedEvenWithAmpersandsAndEquals() throws Exception {
        // URLEncoder turns & into %26, = into %3D and the space into +. Only the outer & therefore
        // splits parameters, and the decoded value must equal the JSON exactly, with "p 1"
        // regaining its space.
        String json = "{\"userName\":\"a&b=c\",\"password\":\"p 1\"}";
        Map<String, String> p = URLUtils.URLParseParam3("yxtapp:ntv_util:user_login?param="
                + URLEncoder.encode(json, "UTF-8") + "&CBPluginName=login");
        assertEquals(json, p.get("param"));
        assertEquals("login", p.get("CBPluginName"));
    }

    @Test
    public void launchLinkParamsStayAsGivenAndNoQueryGivesNone() {
        // URLParseParam2 leaves values undecoded: "12%3" is not a full escape and comes back as
        // given. A key with no '=' maps to the empty string.
        Map<String, String> p = URLUtils.URLParseParam2("yxtapplecai://open?meetingid=12%3&type=j&flag");
        assertEquals("12%3", p.get("meetingid"));
        assertEquals("j", p.get("type"));
        assertEquals("", p.get("flag"));
        // A prompt without '?' gives an empty map rather than null.
        assertTrue(URLUtils.URLParseParam3("yxtapp:ntv_util:user_logout").isEmpty());
    }

    @Test
    public void okAnswerIsTheBody() throws Exception {
        // A 200 answer comes back as the raw response body string.
        assertTrue(HttpUtils.getHttpRequestJson2(server.url() + "api/orgs/2001").contains("\"shortName\":\"Acme\""));
    }

    @Test
    public void otherAnswersAreCommonExceptionsWithTheirCode() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("imageUrl", "x");
        // Each HTTP status becomes the exception's error code: 204 for the PUT, 401 for an unknown
        // token, 404 for the sales path.
        assertEquals(204, codeOf(() -> HttpUtils.putHttpRequestJson3(server.url() + "api/probe/saved", body, "tok-alice-1")));
        assertEquals(401, codeOf(() -> HttpUtils.getHttpRequestJson3(server.url() + "mall/currentuser", "no-such-token")));
        assertEquals(404, codeOf(() -> HttpUtils.getHttpRequestJson(server.url() + "api/sales/self", "tok-alice-1")));
        // Connecting to port 1 on the loopback address gets no HTTP answer, so the code is
        // CommonException.NO_ANSWER instead of a status.
        assertEquals(CommonException.NO_ANSWER, codeOf(() -> HttpUtils.getHttpRequestJson2("http://127.0.0.1:1/api/none")));
    }

    /**
     * Lets codeOf accept lambdas over the different HttpUtils calls, which all throw the checked
     * CommonException.
     */
    interface Call {
        String run() throws CommonException;
    }

    /**
     * Returns the error code of the CommonException the call throws. If the call returns normally,
     * fail throws an AssertionError, which this catch does not take, so the return 0 is never
     * reached.
     */
    private static int codeOf(Call call) {
        try {
            call.run();
            fail("expected a CommonException");
            return 0;
        } catch (CommonException e) {
            return e.getErrorCode();
        }
    }
}

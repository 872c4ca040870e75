/*
 * Robolectric tests that send the web screens' prompt hook each bridge command and check where it
 * lands: a started screen, a server record, a dialog, a log line or a callback loaded into the
 * page. prompt builds the command string, page opens a web screen on a URL through the host from
 * WebTestBase, and heard turns the last javascript: URL the WebView loaded back into the JSON the
 * page would get. Most tests call host.settle after prompting, so asynchronous work has finished
 * before host.top() or the server state is checked. The @After clears the location properties set
 * by the location test.
 */
package com.velrotra.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrotra.R;
import com.velrotra.activity.BaseWebViewActivity;
import com.velrotra.activity.DownLoadActivity;
import com.velrotra.activity.DownLoadCacheActivity;
import com.velrotra.activity.EnterPriseManagerActivity;
import com.velrotra.activity.EnterPriseModelManagerActivity;
import com.velrotra.activity.HelpToWorkMateActivity;
import com.velrotra.activity.HtmlBackActivity;
import com.velrotra.activity.ImageLoadActivity;
import com.velrotra.activity.LoginActivity;
import com.velrotra.activity.TodayKnowLedgeActivity;
import com.velrotra.download.entity.Course;
import com.velrotra.play.PlayVideoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.host.Host;
import standin.host.StandIn;
import us.zoom.ui.activity.ZoomSetMeetingNameActivity;

import java.net.URLDecoder;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The JS bridge (BaseWebViewActivity.onJsPrompt): each command the H5 page prompts, and what it reaches. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends WebTestBase {
    /**
     * Detail page of kng-video-1; the share test expects this URL to be shared when the command's
     * shareUrl is empty.
     */
    static final String PAGE = "http://m.portal.example/#/kng/detail/kng-video-1";

    @After
    public void noPosition() {
        // System properties are JVM-wide, so they are cleared after each test; otherwise a later
        // test would still see the position.
        System.clearProperty("standin.location");
        System.clearProperty("standin.location.city");
        System.clearProperty("standin.location.address");
    }

    /** The bridge's form: yxtapp:GROUP:COMMAND?param=JSON&CBPluginName=NAME, the JSON URL-encoded. */
    static String prompt(String command, String json, String plugin) throws Exception {
        // Example: ("ntv_util:pay_ali", "{\"a\":1}", "appAliPay") gives
        // yxtapp:ntv_util:pay_ali?param=%7B%22a%22%3A1%7D&CBPluginName=appAliPay; with a null
        // plugin the &CBPluginName part is left off.
        return "yxtapp:" + command + "?param=" + URLEncoder.encode(json, "UTF-8")
                + (plugin == null ? "" : "&CBPluginName=" + plugin);
    }

    Activity page(Class<? extends Activity> screen, String url) {
        // Web screens read the page to load from the "webview_url" extra.
        return host.open(new Intent(app, screen).putExtra("webview_url", url));
    }

    /** What the page heard last: the JSON of window.y_bridge_public.ntvCB('...'), or null. */
    static JSONObject heard(WebView web) throws Exception {
        String last = Shadows.shadowOf(web).getLastLoadedUrl();
        String head = "javascript:window.y_bridge_public.ntvCB('";
        // Null when nothing was loaded or the last load was a page rather than a callback, so
        // assertNull(heard(...)) means the page got no answer.
        if (last == null || !last.startsWith(head)) {
            return null;
        }
        // Drops the head and the closing "')" (two characters) before decoding, so
        // "javascript:window.y_bridge_public.ntvCB('%7B%7D')" yields {}.
        return new JSONObject(URLDecoder.decode(last.substring(head.length(), last.length() - 2), "UTF-8"));
    }

    @Test
    public void shareCommandShowsShareIconAndShareReachesUmengWithPageTitleAndUrl() throws Exception {
        Activity screen = page(HtmlBackActivity.class, PAGE);
        host.prompt(prompt("ntv_bar:set_navbar_share", "{\"shareUrl\":\"\",\"shareImg\":\"\",\"title\":\"Welcome to the team\",\"desc\":\"\"}", "share"));
        // The share command turns the toolbar's msg view into a share icon tagged "share".
        View icon = host.find("msg");
        assertEquals("share", icon.getTag());

        // Clears the log first so entry 0 for the tag is this share and not an earlier one.
        ShadowLog.clear();
        host.step("tap:msg");
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // The share board lists four targets; clicking item 0 logs one line for the first
        // platform.
        assertEquals(4, board.getListView().getCount());
        Shadows.shadowOf(board).clickOnItem(0);
        String shared = ShadowLog.getLogsForTag("ShareAction").get(0).msg;
        // With an empty shareUrl the page URL is shared, and the title also fills the text.
        assertTrue(shared, shared.contains("platform=WEIXIN title=Welcome to the team text=Welcome to the team url=" + PAGE));

        host.prompt(prompt("ntv_bar:set_navbar", "{\"title\":\"Detail\"}", null));
        // A plain set_navbar command hides the share icon again.
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void weixinPayPostsTradeToMallAndPageHearsUnpaid() throws Exception {
        Activity screen = page(HtmlBackActivity.class, "http://m.portal.example/#/pay/order/O-77");
        host.prompt(prompt("ntv_util:pay_weixin", "{\"traddingId\":\"T-77\",\"orderId\":\"O-77\",\"type\":1}", "appWxPay"));
        host.settle(Host.STEP_MILLIS);

        // The server records each pay request under web.payRequests with trading id, user id and
        // paid flag.
        JsonArray requests = StandIn.server().state().getAsJsonObject("web").getAsJsonArray("payRequests");
        assertEquals(1, requests.size());
        JsonObject request = requests.get(0).getAsJsonObject();
        assertEquals("T-77", request.get("tradingId").getAsString());
        assertEquals("1001", request.get("userId").getAsString());
        assertFalse(request.get("paid").getAsBoolean());
        // The pay step leaves the pay app id in preferences under "appid".
        assertEquals("wx5d0standin01", spf.getString("appid", ""));

        assertSame(screen, host.top());
        assertEquals("http://m.portal.example/#/pay/order/O-77", web(screen).getUrl()); // the answer runs in the page
        JSONObject answer = heard(web(screen));
        assertEquals("appWxPay", answer.getString("pluginname"));
        assertEquals("O-77", answer.getJSONObject("param").getString("orderId"));
        assertEquals("不ok", answer.getJSONObject("param").getString("status"));
    }

    @Test
    public void alipayAnswersPageUnpaid() throws Exception {
        Activity screen = page(HtmlBackActivity.class, "http://m.portal.example/#/pay/order/O-78");
        host.prompt(prompt("ntv_util:pay_ali", "{\"productName\":\"Sales package\",\"productDescription\":\"One year\","
                + "\"amount\":\"199.00\",\"tradeNO\":\"T-78\",\"orderId\":\"O-78\"}", "appAliPay"));
        host.settle(Host.STEP_MILLIS);

        JSONObject answer = heard(web(screen));
        assertEquals("appAliPay", answer.getString("pluginname"));
        assertEquals("O-78", answer.getJSONObject("param").getString("orderId"));
        assertEquals("不ok", answer.getJSONObject("param").getString("status"));
    }

    @Test
    public void locationCommandAnswersWithDevicePosition() throws Exception {
        System.setProperty("standin.location", "31.2304,121.4737");
        System.setProperty("standin.location.city", "Shanghai");
        System.setProperty("standin.location.address", "People's Square@#Renmin Ave 1@#31.2310@#121.4740@#square");
        Activity screen = page(HtmlBackActivity.class, "http://m.portal.example/#/sign/in");
        // A command may carry only a plugin name and no param.
        host.prompt("yxtapp:ntv_util:sys_getlocation?CBPluginName=getlocation");
        host.settle(Host.STEP_MILLIS);

        JSONObject answer = heard(web(screen));
        assertEquals("getlocation", answer.getString("pluginname"));
        JSONObject at = answer.getJSONObject("param");
        assertEquals(31.2304, at.getDouble("latitude"), 1e-6);
        assertEquals(121.4737, at.getDouble("longitude"), 1e-6);
        assertEquals("Shanghai", at.getString("city"));
        assertEquals("People's Square", at.getJSONArray("address").getJSONObject(0).getString("displayname"));
    }

    @Test
    public void reqDownOpensCacheScreenWithCourse() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/courses/c100");
        host.prompt(prompt("ntv_util:req_down", "{\"id\":\"c100\",\"title\":\"Customer care\",\"imageUrl\":\"\","
                + "\"source\":\"online\",\"userStudyPlanID\":\"\",\"masterID\":\"c100\",\"isCourse\":true}", null));
        host.settle(Host.STEP_MILLIS);

        assertTrue(host.top() instanceof DownLoadCacheActivity);
        Course course = (Course) host.top().getIntent().getSerializableExtra("course");
        assertEquals("c100", course.id);
        assertEquals("Customer care", course.title);
        assertEquals("", course.packageId);
    }

    @Test
    public void openDownloadFromCourseTabOpensDownloads() throws Exception {
        // Marks the guide as already shown, so launch goes through the start ad straight to the
        // tab host.
        spf.putBoolean("KEY_IS_GUIDE_SHOWN", true);
        host.launch();
        host.settle(Host.STEP_MILLIS); // the start ad counts down to the tab host
        LinearLayout bar = (LinearLayout) host.find("main_tab_bar");
        // Child 1 of the tab bar is the course tab, whose page sends open_download.
        bar.getChildAt(1).performClick();
        host.settle(Host.STEP_MILLIS);

        host.prompt("yxtapp:ntv_util:open_download");
        host.settle(Host.STEP_MILLIS);
        assertTrue(host.top() instanceof DownLoadActivity);
    }

    @Test
    public void contactOpenManageOpensManagementOrLogin() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/org");
        host.prompt("yxtapp:ntv_util:contact_openmanage");
        host.settle(Host.STEP_MILLIS);
        assertTrue(host.top() instanceof EnterPriseManagerActivity);

        // A second Host opened after ISLOGIN is cleared checks the logged-out branch, which leads
        // to the login screen.
        spf.putBoolean("ISLOGIN", false);
        Host other = new Host(null, null);
        other.open(new Intent(app, HtmlBackActivity.class).putExtra("webview_url", "http://m.portal.example/#/org"));
        other.prompt("yxtapp:ntv_util:contact_openmanage");
        other.settle(Host.STEP_MILLIS);
        assertTrue(other.top() instanceof LoginActivity);
    }

    @Test
    public void meetingOpenEditOpensRenameScreen() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/x/#/huihui/detail/700100101");
        host.prompt(prompt("ntv_util:meeting_openedit", "{\"meetingid\":\"700100101\"}", null));
        host.settle(Host.STEP_MILLIS);
        assertTrue(host.top() instanceof ZoomSetMeetingNameActivity);
        // The meeting id from the command is passed on as the "roomId" extra.
        assertEquals("700100101", host.top().getIntent().getStringExtra("roomId"));
    }

    @Test
    public void openNativeColleagueHelpOpensHelpScreen() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/sales");
        host.prompt(prompt("ntv_util:open_native", "{\"ntvName\":\"colleaguehelp\"}", null));
        host.settle(Host.STEP_MILLIS);
        assertTrue(host.top() instanceof HelpToWorkMateActivity);
    }

    @Test
    public void regEventIsAnsweredByToolbarDelete() throws Exception {
        Activity screen = host.open(new Intent(app, EnterPriseModelManagerActivity.class)
                .putExtra("enterprise_load_url", "http://m.learning.example/#/task/manager/42"));
        WebView web = web(screen);
        // reg_event only registers the callback; the page hears nothing until the toolbar is
        // tapped.
        host.prompt(prompt("ntv_util:reg_event", "{\"taskId\":\"42\"}", "deleteTask"));
        assertNull(heard(web));

        host.step("tap:msg");
        // The tap answers under the registered plugin name with the taskId given at registration.
        JSONObject answer = heard(web);
        assertEquals("deleteTask", answer.getString("pluginname"));
        assertEquals("42", answer.getJSONObject("param").getString("taskId"));
    }

    @Test
    public void playVideoFetchesDetailAndOpensPlayer() throws Exception {
        page(HtmlBackActivity.class, PAGE);
        host.prompt(prompt("ntv_util:play_video", "{\"kngid\":\"kng-video-1\",\"source\":\"online\",\"masterID\":\"\","
                + "\"userStudyPlanID\":\"\"}", null));
        host.settle(Host.STEP_MILLIS);
        host.step("tap:continuebutton"); // on mobile data the user agrees to play

        assertTrue(host.top() instanceof PlayVideoActivity);
        Intent play = host.top().getIntent();
        // URL and title come from the server's detail for kng-video-1, fetched after the command.
        assertEquals(StandIn.server().url() + "files/play/welcome.mp4", play.getStringExtra("url"));
        assertEquals("Welcome to the team", play.getStringExtra("cousename"));
    }

    @Test
    public void playDocOfImageOpensImageScreen() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/kng/detail/kng-image-1");
        host.prompt(prompt("ntv_util:play_doc", "{\"kngid\":\"kng-image-1\",\"source\":\"online\",\"masterID\":\"\","
                + "\"userStudyPlanID\":\"\"}", null));
        host.settle(Host.STEP_MILLIS);

        assertTrue(host.top() instanceof ImageLoadActivity);
        // The image screen loads the item's image URL in its own WebView.
        assertEquals(StandIn.server().url() + "files/web/store-layout.png",
                Shadows.shadowOf(web(host.top())).getLastLoadedUrl());
    }

    @Test
    public void telAndQqLinksAreSwallowed() throws Exception {
        Activity screen = page(HtmlBackActivity.class, "http://m.portal.example/#/contact");
        // A tel: link starts a dial intent with the same number.
        host.prompt("tel:4008001234");
        Intent call = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());

        host.prompt("http://wpa.qq.com/msgrd?v=3&uin=123456789&site=qq&menu=yes");
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(app).getNextStartedActivity().getAction());

        // prompt returns true for these URLs, yet nothing is started and the page stays on top.
        assertTrue(host.prompt("http://webinar.vhall.com/room/1"));
        assertTrue(host.prompt("http://m.portal.example/x/#/huihui/paysuccess/0"));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        host.settle(Host.STEP_MILLIS);
        assertSame(screen, host.top());
    }

    @Test
    public void noShareIconWhereScreenHidesIt() throws Exception {
        Activity screen = host.open(new Intent(app, TodayKnowLedgeActivity.class)
                .putExtra("webview_url", "http://m.portal.example/#/sales/daily/12"));
        host.prompt(prompt("ntv_bar:set_navbar_share", "{\"shareUrl\":\"http://m.portal.example/s/12\",\"title\":\"Daily 12\"}", "share"));
        // the icon stays the screen's own menu that its page-finished shows, not a share icon
        assertEquals("more", screen.findViewById(R.id.msg).getTag());
        assertTrue(((BaseWebViewActivity) screen).isSharePage);
    }

    @Test
    public void demoVideoPlaysWithoutFetchingDetail() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/courses/c1");
        // A demourl makes the player start straight away with the given title and playTypeUrl,
        // without a detail request.
        host.prompt(prompt("ntv_util:play_video", "{\"demourl\":\"" + StandIn.server().url() + "files/play/welcome.mp4\","
                + "\"title\":\"Trailer\",\"playType\":1,\"playTypeUrl\":\"http://m.portal.example/#/courses/c1/buy\"}", null));
        host.settle(Host.STEP_MILLIS);

        assertTrue(host.top() instanceof PlayVideoActivity);
        assertEquals("Trailer", host.top().getIntent().getStringExtra("cousename"));
        assertEquals("http://m.portal.example/#/courses/c1/buy", host.top().getIntent().getStringExtra("playTypeUrl"));
    }

    @Test
    public void alipayOrderWithoutAmountIsNotSent() throws Exception {
        Activity screen = page(HtmlBackActivity.class, "http://m.portal.example/#/pay/order/O-79");
        host.prompt(prompt("ntv_util:pay_ali", "{\"productName\":\"Sales package\",\"productDescription\":\"One year\","
                + "\"tradeNO\":\"T-79\",\"orderId\":\"O-79\"}", "appAliPay"));
        host.settle(Host.STEP_MILLIS);
        // Without an amount no pay tool is created and the page receives no callback.
        assertNull(((BaseWebViewActivity) screen).payTools);
        assertNull(heard(web(screen)));
    }

    @Test
    public void otherPromptedUrlOpensInNewWebScreen() throws Exception {
        page(HtmlBackActivity.class, "http://m.portal.example/#/news");
        // Any other URL opens a new HtmlBackActivity with that URL as its webview_url.
        host.prompt("http://m.portal.example/#/news/n1");
        host.settle(Host.STEP_MILLIS);
        assertTrue(host.top() instanceof HtmlBackActivity);
        assertEquals("http://m.portal.example/#/news/n1", host.top().getIntent().getStringExtra("webview_url"));
    }
}

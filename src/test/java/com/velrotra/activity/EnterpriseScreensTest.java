/*
 * Exercises the enterprise management screens under App: importing phone contacts into the org,
 * the contact list's letter order, the server's member-limit error, the no-permission notice, the
 * QR invite screen and its share, and the ask-a-colleague helpers page. Before each test, the
 * static contacts database helper is cleared. A session for user 1001 of org 2001 is then handed
 * to the app through Common_Utils.getUserAllInfo with a user_reg prompt. DeviceContacts fills or
 * denies the phone's contacts, and Host performs the taps. Results are read from views, the latest
 * toast, the ShareAction log and the server's state.
 */
package com.velrotra.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.velrotra.Contacts.db.ContactsDBHelper;
import com.velrotra.activity.adapter.ContactsAdapter;
import com.velrotra.entity.ConnectPerson;
import com.velrotra.entity.ContactsModel;
import com.velrotra.fragment.ConnectPersonFragment;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.util.Common_Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.host.DeviceContacts;
import standin.host.Host;
import standin.host.StandInTestBase;
import standin.host.StandIn;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enterprise management: add member by QR and from the phone's contacts, the no-permission notice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EnterpriseScreensTest extends StandInTestBase {
    private Host host;
    private Application app;

    @Before
    public void login() throws Exception {
        // Clears the static sDbHelper so each test opens the contacts database for its own
        // application, not one kept from an earlier test.
        ReflectionHelpers.setStaticField(ContactsDBHelper.class, "sDbHelper", null);
        app = RuntimeEnvironment.getApplication();
        host = new Host(System.out, null);
        String json = "{\"userName\":\"alice\",\"password\":\"alice123\",\"userid\":\"1001\",\"orgid\":\"2001\","
                + "\"token\":\"tok-alice-1\",\"roleId\":\"100004\",\"code\":\"acme\"}";
        // The JSON is URL-encoded into param so it stays one query value; after settling, the app
        // holds this session.
        Common_Utils.getUserAllInfo(app, "yxtapp:ntv_util:user_reg?param=" + URLEncoder.encode(json, "UTF-8"));
        host.settle(Host.STEP_MILLIS);
    }

    /**
     * Opens the manager screen, taps add member, then the contacts entry, and returns whatever is
     * on top. That is the contact list, or the notice when contacts can't be read.
     */
    private Activity contactsScreen() {
        host.open(new Intent(app, EnterPriseManagerActivity.class));
        host.step("tap:rel_add_par");
        host.step("tap:rel_constacts");
        return host.top();
    }

    /**
     * Reads names straight from the adapter, so the list keeps the adapter's sorted order; every
     * item is cast to ContactsModel.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((ContactsModel) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    @Test
    public void phoneContactsAreImportedIntoTheOrg() throws Exception {
        // Numbers are given with spaces and a +86 prefix. The server must end up holding them as
        // 13900000003 and 13900000004.
        DeviceContacts.fill(new String[]{"王芳", "139 0000 0003"}, new String[]{"陈杰", "+8613900000004"},
                new String[]{"Alice Chen", "13800000001"});
        Activity screen = contactsScreen();
        assertTrue(screen instanceof EnterpriseContactsActivity);
        ListView list = (ListView) screen.findViewById(R.id.country_lvcountry);
        List<String> names = names(list);
        assertEquals(3, names.size());
        // Alice is already in the org: marked, and not selectable.
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        for (int i = 0; i < names.size(); i++) {
            ContactsModel m = adapter.getItem(i);
            // The contact's name is the failure message. isAddInTo must be true only for the
            // contact matching the logged-in user, who is already a member.
            assertEquals(m.getName(), "Alice Chen".equals(m.getName()), m.isAddInTo);
            // Positions are offset by the header count. Clicking all three rows still leaves only
            // two selected, because the member's row can't be selected.
            list.performItemClick(list, i + list.getHeaderViewsCount(), i);
        }
        assertEquals(2, adapter.getSelectedDatas().size());
        // Submits the selected contacts to the server.
        host.step("tap:right_textview");
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        List<String> org = new ArrayList<String>();
        for (JsonElement e : StandIn.server().state().getAsJsonArray("users")) {
            org.add(e.getAsJsonObject().get("mobile").getAsString());
        }
        // The stored numbers are the failure message, so a mismatch shows what the server holds.
        assertTrue(org.toString(), org.contains("13900000003") && org.contains("13900000004"));
    }

    @Test
    public void contactsAreSortedByPinyinLetterWithOthersLast() throws Exception {
        DeviceContacts.fill(new String[]{"张伟", "13900000005"}, new String[]{"1号客户", "13900000006"},
                new String[]{"安琪", "13900000007"}, new String[]{"Bob Li", "13800000002"});
        ListView list = (ListView) contactsScreen().findViewById(R.id.country_lvcountry);
        // Names are ordered by their first pinyin or Latin letter, and a name starting with a
        // digit goes under # at the end: 安琪 gives A, Bob Li gives B, 张伟 gives Z, 1号客户 gives #.
        assertEquals("[安琪, Bob Li, 张伟, 1号客户]", names(list).toString());
        List<String> letters = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            letters.add(((ContactsModel) list.getAdapter().getItem(i)).getSortLetters());
        }
        assertEquals("[A, B, Z, #]", letters.toString());
    }

    @Test
    public void importOverTheOrgsLimitShowsTheServersMessage() throws Exception {
        // Sets org 2001's member limit to 3. With two users already stored, adding two more would
        // make 4, over the limit.
        StandIn.server().state().getAsJsonObject("tabs").getAsJsonObject("memberLimit").addProperty("2001", 3);
        DeviceContacts.fill(new String[]{"王芳", "13900000003"}, new String[]{"陈杰", "13900000004"});
        ListView list = (ListView) contactsScreen().findViewById(R.id.country_lvcountry);
        list.performItemClick(list, 0, 0);
        list.performItemClick(list, 1, 1);
        host.step("tap:right_textview");
        // The toast is the server's own message, naming the first contact in the selection.
        assertEquals("错误：列表中王芳用户已达到企业数量上限", ShadowToast.getTextOfLatestToast());
        // Neither contact is added; the users list keeps its two entries.
        assertEquals(2, StandIn.server().state().getAsJsonArray("users").size());
    }

    @Test
    public void unreadableContactsShowTheNotice() {
        // With contacts denied, the same taps end on EnterpriseWithNoPermissionActivity.
        DeviceContacts.deny();
        assertTrue(contactsScreen() instanceof EnterpriseWithNoPermissionActivity);
    }

    @Test
    public void qrScreenShowsTheServersInviteLinkAndSharesIt() {
        host.open(new Intent(app, EnterPriseManagerActivity.class));
        host.step("tap:rel_add_par");
        host.step("tap:rel_scan");
        Activity qr = host.top();
        assertTrue(qr instanceof EnterPriseManager2ScanActivity);
        // The QR image has been drawn once the invite link arrived.
        assertTrue(((android.widget.ImageView) qr.findViewById(R.id.two_code)).getDrawable() != null);
        host.step("tap:wx_share");
        // The share is observed through the first log entry under the ShareAction tag.
        String shared = ShadowLog.getLogsForTag("ShareAction").get(0).msg;
        // The expected code is the one the server stored under orgId:inviterId, here 2001:1001.
        String code = StandIn.server().state().getAsJsonObject("tabs").getAsJsonObject("invites").get("2001:1001").getAsString();
        assertTrue(shared, shared.contains("platform=WEIXIN") && shared.contains("orgId=2001&inviterId=1001&code=" + code));
        assertFalse(shared.contains(" "  + "http"));
    }

    /**
     * Kept as a field so a test can pause and resume the hosting activity after the page is shown.
     */
    private ActivityController<FragmentActivity> helpersScreen;

    /** The sales helpers page as the ask-a-colleague screen pages to it. */
    private Fragment helpersPage() {
        // A plain FragmentActivity hosts ConnectPersonFragment alone. commitNow attaches it at
        // once, so its view exists before the settle and the return.
        helpersScreen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity screen = helpersScreen.get();
        Fragment page = new ConnectPersonFragment();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        host.settle(Host.STEP_MILLIS);
        return page;
    }

    @Test
    public void askAColleagueListsTheSalesHelpers() {
        // getRefreshableView gives the inner ListView. The count subtracts header and footer views
        // so only data rows are compared.
        ListView list = ((PullToRefreshListView) helpersPage().getView().findViewById(R.id.connet_person)).getRefreshableView();
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first data row sits right after the header views.
        ConnectPerson first = (ConnectPerson) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("王强", first.getFullName());
        assertEquals("华东大区", first.getName());

        // Back from the dialer: the rows stay shown while the page fetches them again.
        helpersScreen.pause().resume();
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        host.settle(Host.STEP_MILLIS);
        // After the refetch completes there are still two rows, not a doubled list.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void askAColleagueShowsTheEmptyViewToANonSalesMember() throws Exception {
        String json = "{\"userName\":\"bob\",\"password\":\"bob123\",\"userid\":\"1002\",\"orgid\":\"2001\","
                + "\"token\":\"tok-bob-1\",\"roleId\":\"100001\",\"code\":\"acme\"}";
        // Replaces the session with user 1002 before the page is built, so the page loads for this
        // account.
        Common_Utils.getUserAllInfo(app, "yxtapp:ntv_util:user_reg?param=" + URLEncoder.encode(json, "UTF-8"));
        host.settle(Host.STEP_MILLIS);
        // With no helpers for this account, the page shows empty_layout.
        assertEquals(View.VISIBLE, helpersPage().getView().findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void askAColleagueWithoutAnOrgInChatOffersToCreateOne() {
        host.open(new Intent(app, HelpToWorkMateActivity.class));
        assertEquals(View.VISIBLE, host.find("create_org").getVisibility());
    }
}

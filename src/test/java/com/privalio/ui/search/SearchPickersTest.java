/*
 * Covers the search screens and the member pickers against the chat host's seeded data. Each test
 * signs in with the administrator's token, opens a search or picker activity, and types with a
 * pause so the search has run. It then checks the rows shown, the activity a tap opens, the
 * server's data or the result intent. rows reads the names from the result list's adapter, leaving
 * out the header and footer views. addMember writes extra users and members into the host's data
 * before sign-in, so the app loads them with the rest.
 */
package com.privalio.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.ChatHost;
import com.privalio.ChatHostTestBase;
import com.privalio.R;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.search.activity.SearchAllActivity;
import com.privalio.ui.search.activity.SearchContactActivity;
import com.privalio.ui.search.activity.SearchGroupDepActivity;
import com.privalio.ui.search.activity.SearchSelectMemberActivity;
import com.privalio.ui.select.activity.CreateConversationActivity;
import com.privalio.ui.select.activity.SelectAtMemberActivity;
import com.privalio.ui.select.activity.SelectMemberFromOrgHierarchyActivity;
import com.privalio.ui.select.activity.SendMsgToHierarchyMemberActivity;
import com.velrotra.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search and the pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SearchPickersTest extends ChatHostTestBase {
    /**
     * "li" is in two members' names, in a member of the launch group and in two messages with Bob;
     * "Sales" is a department.
     */
    @Test
    public void searchFindsMembersGroupsAndMessages() {
        chat.signIn("tok-alice-1");
        chat.open(SearchAllActivity.class);
        // typeAndPause leaves time for the search to run before any row is checked.
        chat.typeAndPause("search_input", "li");
        assertTrue(chat.shows("Alice Chen"));
        assertTrue(chat.shows("Bob Li"));
        assertTrue(chat.shows("Product launch"));
        // The matching messages appear as one summary row with their count, two here, not as
        // separate hits.
        assertTrue(chat.shows("2条相关聊天记录"));
        chat.back();

        chat.open(SearchGroupDepActivity.class);
        chat.typeAndPause("search_input", "Sales");
        // Counted rather than just found: the text Sales must appear exactly twice among the shown
        // texts.
        assertEquals(2, java.util.Collections.frequency(chat.texts(), "Sales"));
        assertTrue(chat.shows(text(R.string.search_section_groups)));
    }

    /**
     * The contact search lists departments and groups with the members, each hit under its own name (a
     * group found by a member's name, a member by her position); a hit opens its detail.
     */
    @Test
    public void contactSearchFindsGroupsAndDepartments() {
        chat.signIn("tok-alice-1");
        chat.open(SearchContactActivity.class);
        chat.typeAndPause("search_input", "launch");
        assertTrue(chat.shows("Product launch"));
        // The same field is retyped, so each query replaces the last one's rows.
        chat.typeAndPause("search_input", "Carol");
        // rows() compares the whole list in order, so an extra or missing hit fails.
        assertEquals(Arrays.asList("Carol Wang", "Product launch"), rows());
        chat.typeAndPause("search_input", "Manager");
        // Manager matches the member's position, yet her row shows her name.
        assertEquals(Arrays.asList("Alice Chen"), rows());
        chat.tapText("Alice Chen");
        assertTrue(chat.top() instanceof MemberDetailActivity);
        chat.back();
        chat.typeAndPause("search_input", "Region");
        // Tapping a department hit opens the department detail screen.
        chat.tapText("North Region");
        assertTrue(chat.top() instanceof DepartmentDetailActivity);
    }

    /** The member picker's search shows the first page and loads the next ones when pulled. */
    @Test
    public void pickerSearchPagesOn() {
        // Adds 31 members, ids 1101 to 1131 named Tester 01 to Tester 31, all in department 3003.
        // They are added before sign-in, and 31 makes two full pages of 15 plus a last page of
        // one.
        for (int i = 1; i <= 31; i++) {
            addMember(1100 + i, String.format("Tester %02d", i));
        }
        chat.signIn("tok-alice-1");
        Activity search = chat.open(SearchSelectMemberActivity.class);
        chat.typeAndPause("search_input", "Tester");
        ListView list = ((PullToRefreshListView) search.findViewById(R.id.result_list)).getRefreshableView();
        // Only the result rows are counted: the adapter's count minus the list's header and footer
        // views.
        assertEquals(15, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Each pull-up appends the next page: 15 more, then the single remaining member.
        chat.pullUp("result_list");
        assertEquals(30, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        chat.pullUp("result_list");
        assertEquals(31, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        chat.tapText("Tester 02");
        chat.tap("actionbar_right_text");
        Intent result = shadowOf(search).getResultIntent();
        // Tester 02 has id 1100 + 2 = 1102.
        assertEquals("1102", result.getStringExtra("extra_selected_member"));
    }

    /** Two members picked from the org tree make a group of three on the server. */
    @Test
    public void conversationWithTwoMembersMakesGroup() {
        chat.signIn("tok-alice-1");
        chat.open(CreateConversationActivity.class);
        // The org tree is reached from the create screen's own entry. Back between the two picks
        // climbs to the root and keeps the first pick.
        chat.tapText(text(R.string.select_from_org_hierarchy));
        assertTrue(chat.top() instanceof SelectMemberFromOrgHierarchyActivity);
        chat.tapText("Sales");
        chat.tapText("Bob Li");
        chat.back();
        chat.tapText("Training");
        chat.tapText("Carol Wang");
        chat.tap("actionbar_right_text");
        JsonObject group = null;
        // The new group is any group other than the seeded 4001. If several qualified, the last in
        // the list would win.
        for (JsonElement e : ChatHost.chat().getAsJsonArray("groups")) {
            if (e.getAsJsonObject().get("id").getAsLong() != 4001) group = e.getAsJsonObject();
        }
        assertNotNull(group);
        JsonArray members = group.getAsJsonArray("members");
        // Three members: the two picked, 1002 and 1003, plus the signed-in creator, 1001.
        assertEquals(3, members.size());
        assertTrue(ChatHost.holds(members, 1001) && ChatHost.holds(members, 1002) && ChatHost.holds(members, 1003));
        assertEquals(1001, group.get("creator").getAsLong());
    }

    /** The @-member picker and the forward-to-member picker hand back whom the user tapped. */
    @Test
    public void pickersReturnTheirSelection() {
        chat.signIn("tok-alice-1");
        // The @ picker is opened for conversation key 4001_1. A single tap on a member sets the
        // result, with no confirm step.
        Activity at = chat.open(SelectAtMemberActivity.class, SelectAtMemberActivity.EXTRA_PEER_CONTACT_KEY, "4001_1");
        chat.tapText("Carol Wang");
        assertEquals("1003", shadowOf(at).getResultIntent().getStringExtra(SelectAtMemberActivity.EXTRA_SELECTED_MEMBER));

        // The forward picker is walked like the org tree. It also sets its result on the member's
        // tap, but as a long extra, where the @ picker returns a string.
        Activity forward = chat.open(SendMsgToHierarchyMemberActivity.class);
        chat.tapText("Sales");
        chat.tapText("North Region");
        chat.tapText("David Zhao");
        assertEquals(1004L, shadowOf(forward).getResultIntent().getLongExtra("extra_selected_member", -1));
    }

    /** The names the shown result rows show. */
    private List<String> rows() {
        // Rows are built through getView with no view to reuse, so rows scrolled off screen are
        // read too.
        ListView list = ((PullToRefreshListView) chat.top().findViewById(R.id.result_list)).getRefreshableView();
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Writes straight into the host's data: a user record and a member of org 2001 in department
     * 3003, with empty phone, avatar and position.
     */
    static void addMember(long id, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        user.addProperty("phone", "");
        user.addProperty("avatar_url", "");
        // The host's users array must already exist, since the record is added to it in place.
        ChatHost.chat().getAsJsonArray("users").add(user);
        JsonObject member = new JsonObject();
        member.addProperty("org", 2001);
        member.addProperty("user_id", id);
        member.addProperty("position", "");
        JsonArray deps = new JsonArray();
        deps.add(3003);
        member.add("departments", deps);
        ChatHost.chat().getAsJsonArray("members").add(member);
    }

    /**
     * The same string lookup as OrgScreensTest.text, kept here so this class needs no
     * cross-package reference.
     */
    static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}

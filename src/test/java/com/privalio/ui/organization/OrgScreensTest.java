/*
 * Runs each organisation screen end to end against the chat host. A test signs in with the
 * administrator's token, opens a detail screen, and drives it with taps and typing. It then checks
 * two things: the server's data, read through ChatHost.byId, member, admin and holds, and what the
 * screen shows and which activity is on top afterwards. Renames go through EditContentActivity,
 * and adding to a group goes through the org tree picker. text reads a string resource and is
 * shared with OrgRulesTest.
 */
package com.privalio.ui.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privalio.ChatHost;
import com.privalio.ChatHostTestBase;
import com.privalio.R;
import com.privalio.ui.organization.activity.GroupDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.select.activity.SelectMemberFromOrgHierarchyActivity;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.EditContentActivity;
import com.velrotra.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The organisation screens: org tree, department and group details, member details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OrgScreensTest extends ChatHostTestBase {
    @Test
    public void renamedDepartmentIsRenamedOnServerAndShown() {
        chat.signIn("tok-alice-1");
        // Department 3002, shown as Sales before the rename.
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3002L);
        assertTrue(chat.shows("Sales"));
        chat.tap("name_layout");
        // Tapping the name row opens the shared edit screen instead of editing in place.
        assertTrue(chat.top() instanceof EditContentActivity);
        chat.type("edit_content_input", "Sales and Marketing");
        chat.tap("actionbar_right_text");
        // Checked right after the save tap: the host's department record already holds the new
        // name.
        assertEquals("Sales and Marketing", ChatHost.byId("departments", 3002).get("name").getAsString());
        // Saving closes the edit screen and returns to the department screen, which shows the new
        // name.
        assertTrue(chat.top() instanceof DepartmentDetailActivity);
        assertTrue(chat.shows("Sales and Marketing"));
    }

    @Test
    public void renamedGroupIsRenamedOnServerAndShown() {
        chat.signIn("tok-alice-1");
        // The same flow for group 4001. Its name row has an id of its own.
        chat.open(GroupDetailActivity.class, "extra_contact_id", 4001L);
        assertTrue(chat.shows("Product launch"));
        chat.tap("group_name_layout");
        assertTrue(chat.top() instanceof EditContentActivity);
        chat.type("edit_content_input", "Summer launch");
        chat.tap("actionbar_right_text");
        assertEquals("Summer launch", ChatHost.byId("groups", 4001).get("name").getAsString());
        assertTrue(chat.top() instanceof GroupDetailActivity);
        assertTrue(chat.shows("Summer launch"));
    }

    @Test
    public void memberAddedToGroupIsListed() {
        chat.signIn("tok-alice-1");
        chat.open(GroupDetailActivity.class, "extra_contact_id", 4001L);
        assertFalse(chat.shows("David Zhao"));
        // Three members, then the add tile.
        chat.tap("avatar4");
        // The add tile opens the org tree picker. Member 1004 sits two levels down, under Sales
        // and then North Region.
        assertTrue(chat.top() instanceof SelectMemberFromOrgHierarchyActivity);
        chat.tapText("Sales");
        chat.tapText("North Region");
        chat.tapText("David Zhao");
        chat.tap("actionbar_right_text");
        assertTrue(chat.top() instanceof GroupDetailActivity);
        // Member 1004 must be in the server's member array for group 4001 before the screen is
        // checked for the name.
        assertTrue(ChatHost.holds(ChatHost.byId("groups", 4001).getAsJsonArray("members"), 1004));
        assertTrue(chat.shows("David Zhao"));
    }

    @Test
    public void deletedMemberIsGone() {
        chat.signIn("tok-alice-1");
        // Member 1004 is the one listed under department 3004 (North Region).
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1004L);
        chat.show();
        assertTrue(chat.shows("David Zhao"));
        chat.tap("actionbar_right_icon");
        chat.tapText(text(R.string.TIP_DELETE_CONACT));
        chat.tap("common_dialog_right_btn");
        // ChatHost.member returns null once the server no longer has the member. The detail screen
        // has closed by then.
        assertNull(ChatHost.member(1004));
        assertFalse(chat.top() instanceof MemberDetailActivity);
        // The department that held member 1004 still exists but no longer lists the member.
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3004L);
        assertTrue(chat.shows("North Region"));
        assertFalse(chat.shows("David Zhao"));
    }

    @Test
    public void leftDepartmentNoLongerHoldsTheUser() {
        chat.signIn("tok-alice-1");
        // Department 3003 includes the signed-in user, 1001.
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3003L);
        assertTrue(chat.shows("Alice Chen"));
        chat.tap("actionbar_right_icon");
        chat.tapText(text(R.string.department_member_exit));
        chat.tap("common_dialog_right_btn");
        // Leaving takes 3003 out of the user's own departments on the server, and the department
        // screen closes.
        assertFalse(ChatHost.holds(ChatHost.member(1001).getAsJsonArray("departments"), 3003));
        assertFalse(chat.top() instanceof DepartmentDetailActivity);
    }

    @Test
    public void adminSetAndCancelChangeTheRole() {
        chat.signIn("tok-alice-1");
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1002L);
        chat.tap("actionbar_right_icon");
        chat.tapText(text(R.string.TIP_SET_ADMINISTRATOR));
        // Setting the role creates an admin record for 1002 with role admin.
        assertEquals("admin", ChatHost.admin(1002).get("role").getAsString());
        chat.tap("actionbar_right_icon");
        chat.tapText(text(R.string.TIP_CANCEL_ADMINISTRATOR));
        // Cancelling removes that record entirely, so admin(1002) returns null rather than another
        // role.
        assertNull(ChatHost.admin(1002));
    }

    /**
     * Reads the app's string, so the tests match menu entries by the app's own wording.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

package com.privalio.ui.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.privalio.ChatHost;
import com.privalio.R;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.organization.activity.ShowOrgHierarchyActivity;
import com.velrotra.App;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.StandIn;

/** The rules the organisation screens (#12) rest on: who sees the admin actions, walking the tree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OrgRulesTest {
    ChatHost chat;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void reset() throws Exception {
        StandIn.reset();
        chat = new ChatHost();
    }

    @After
    public void signOut() {
        chat.signOut();
    }

    /** An administrator manages others (not herself) and may rename departments. */
    @Test
    public void administratorSeesAdminActionsOnOthers() {
        chat.signIn("tok-alice-1");
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1002L);
        assertEquals(View.VISIBLE, view(R.id.actionbar_right_icon).getVisibility());
        chat.tap("actionbar_right_icon");
        assertTrue(chat.shows(OrgScreensTest.text(R.string.TIP_SET_ADMINISTRATOR)));
        assertTrue(chat.shows(OrgScreensTest.text(R.string.TIP_DELETE_CONACT)));
        chat.back();
        chat.back();

        chat.open(MemberDetailActivity.class, "extra_contact_id", 1001L);
        assertEquals(View.GONE, view(R.id.actionbar_right_icon).getVisibility());
        chat.back();

        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3002L);
        assertEquals(View.VISIBLE, view(R.id.name_next_icon).getVisibility());
    }

    /** A member who is no administrator gets no admin menu and can't rename a department. */
    @Test
    public void memberSeesNoAdminActions() {
        chat.signIn("tok-bob-1");
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1003L);
        assertTrue(chat.shows("Carol Wang"));
        assertEquals(View.GONE, view(R.id.actionbar_right_icon).getVisibility());
        chat.back();

        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3002L);
        assertEquals(View.GONE, view(R.id.name_next_icon).getVisibility());
        assertFalse(view(R.id.name_layout).isEnabled());
    }

    /** Drilling down happens in place; back walks up one level at a time and stops at the start. */
    @Test
    public void treeWalksUpToWhereItStarted() {
        chat.signIn("tok-alice-1");
        chat.open(ShowOrgHierarchyActivity.class);
        assertEquals("Acme Learning Co., Ltd.", title());
        chat.tapText("Sales");
        assertEquals("Sales", title());
        chat.tapText("North Region");
        assertEquals("North Region", title());
        assertTrue(chat.shows("David Zhao"));
        chat.back();
        assertEquals("Sales", title());
        assertTrue(chat.shows("Bob Li"));
        chat.back();
        assertEquals("Acme Learning Co., Ltd.", title());
        chat.back();
        assertNull(chat.top());

        chat.open(ShowOrgHierarchyActivity.class, ShowOrgHierarchyActivity.EXTRA_DEPARTMENT_ID, 3002L);
        chat.tapText("North Region");
        chat.back();
        assertEquals("Sales", title());
        chat.back();
        assertNull(chat.top());
    }

    private View view(int id) {
        return chat.top().getWindow().getDecorView().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.actionbar_title)).getText().toString();
    }
}

/*
 * Drives the organisation screens through the chat host and checks three things: which admin
 * controls each screen shows to an administrator (tok-alice-1) and to a plain member (tok-bob-1),
 * how back unwinds the hierarchy screen, and which text a refused department delete shows. Each
 * test signs in first and then opens a screen. The view and title helpers read the host's top
 * activity, so a screen must be open before they are called. The last test also loads a second
 * copy of ErrorConfig in its own class loader, so its lookup runs on static state untouched by the
 * earlier delete.
 */
package com.privalio.ui.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.privalio.ChatHostTestBase;
import com.privalio.R;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.organization.activity.ShowOrgHierarchyActivity;
import com.velrotra.App;

import io.bravitra.starfish.logic.config.ErrorConfig;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the organisation screens rest on: who sees the admin actions, walking the tree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OrgRulesTest extends ChatHostTestBase {
    /** An administrator manages others (not herself) and may rename departments. */
    @Test
    public void administratorSeesAdminActionsOnOthers() {
        // The administrator's token. Member 1002 is someone else, so the right icon in the action
        // bar should be visible.
        chat.signIn("tok-alice-1");
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1002L);
        assertEquals(View.VISIBLE, view(R.id.actionbar_right_icon).getVisibility());
        // The icon opens the admin menu. Its entries are matched by the app's own strings, read
        // through OrgScreensTest.text.
        chat.tap("actionbar_right_icon");
        assertTrue(chat.shows(OrgScreensTest.text(R.string.TIP_SET_ADMINISTRATOR)));
        assertTrue(chat.shows(OrgScreensTest.text(R.string.TIP_DELETE_CONACT)));
        chat.back();
        chat.back();

        // 1001 is the signed-in user herself, so the same icon is gone.
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1001L);
        assertEquals(View.GONE, view(R.id.actionbar_right_icon).getVisibility());
        chat.back();

        // Department 3002 is the one shown as Sales in the other tests. The arrow next to its name
        // is the way into renaming it.
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3002L);
        assertEquals(View.VISIBLE, view(R.id.name_next_icon).getVisibility());
    }

    /** A member who is no administrator gets no admin menu and can't rename a department. */
    @Test
    public void memberSeesNoAdminActions() {
        // A member without the admin role looks at someone else's detail screen.
        chat.signIn("tok-bob-1");
        chat.open(MemberDetailActivity.class, "extra_contact_id", 1003L);
        assertTrue(chat.shows("Carol Wang"));
        assertEquals(View.GONE, view(R.id.actionbar_right_icon).getVisibility());
        chat.back();

        // For this user the arrow is hidden and the name row is disabled too, so a tap can't reach
        // the rename screen.
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3002L);
        assertEquals(View.GONE, view(R.id.name_next_icon).getVisibility());
        assertFalse(view(R.id.name_layout).isEnabled());
    }

    /** Drilling down happens in place; back walks up one level at a time and stops at the start. */
    @Test
    public void treeWalksUpToWhereItStarted() {
        // With no department extra, the walk starts at the org root, whose name is the title.
        chat.signIn("tok-alice-1");
        chat.open(ShowOrgHierarchyActivity.class);
        assertEquals("Acme Learning Co., Ltd.", title());
        // Each tapText drills into a department on the same activity. Only the title changes, and
        // chat.top() stays the same screen.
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
        // Back at the starting level, one more back finishes the activity, so top() is null.
        chat.back();
        assertNull(chat.top());

        // Started at department 3002 instead of the root, the walk can climb no higher than Sales:
        // the second back closes the screen.
        chat.open(ShowOrgHierarchyActivity.class, ShowOrgHierarchyActivity.EXTRA_DEPARTMENT_ID, 3002L);
        chat.tapText("North Region");
        chat.back();
        assertEquals("Sales", title());
        chat.back();
        assertNull(chat.top());
    }

    /**
     * Deleting a department that still has a member is refused (code 74) with code 74's own text, on
     * a run's first error too: ErrorConfig loaded afresh (its enum untouched, as at a run's start).
     */
    @Test
    public void refusedDepartmentDeleteToastsItsOwnText() throws Exception {
        // Department 3004 is North Region, which still lists a member, so the server refuses the
        // delete.
        chat.signIn("tok-alice-1");
        chat.open(DepartmentDetailActivity.class, "extra_contact_id", 3004L);
        chat.tap("actionbar_right_icon");
        chat.tapText(OrgScreensTest.text(R.string.department_delete));
        // The confirm button sends the delete. The toast is the latest one shown, with the text
        // for code 74.
        chat.tap("common_dialog_right_btn");
        assertEquals("该部门存在子部门或子成员，无法删除该部门", ShadowToast.getTextOfLatestToast());

        // A child-first loader for ErrorConfig and every class whose name starts with it, nested
        // classes included. Each other name goes to the parent, so the copy defined here has
        // static state of its own.
        ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(ErrorConfig.class.getName())) return super.loadClass(name, resolve);
                // A second request for the same name returns the class already defined, since
                // defineClass would throw a LinkageError for a duplicate.
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                // The bytes come from the parent's .class resource. A missing resource leaves in
                // null, and that failure, like any other, surfaces as ClassNotFoundException.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Reflection is needed because the fresh class is a different type from the ErrorConfig
        // compiled into this test. The static method is invoked with a null receiver, and its
        // result is compared as a string.
        assertEquals("EC_DELETE_DEPARTMENT_ERROR", String.valueOf(fresh.loadClass(ErrorConfig.class.getName())
                .getMethod("getErrorMessage", int.class).invoke(null, 74)));
    }

    /**
     * Looks the id up in the top activity's window, so it fails if no activity is open.
     */
    private View view(int id) {
        return chat.top().getWindow().getDecorView().findViewById(id);
    }

    /**
     * The action bar title, which the hierarchy screen rewrites in place as the walk moves.
     */
    private String title() {
        return ((TextView) view(R.id.actionbar_title)).getText().toString();
    }
}

/*
 * Checks two rules of SelectMemberFromOrgHierarchyActivity through the chat host: members passed
 * in as already present count toward the selection limit, and they can't be picked. Each test
 * opens the picker with its intent extras and walks the tree by tapping department names. It then
 * taps members, confirms, and reads the picker's result intent, whose extra_selected_member holds
 * the chosen ids as a string. rowOf finds the list row behind a shown name, so a row's checkbox
 * can be checked directly.
 */
package com.privalio.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privalio.ChatHostTestBase;
import com.privalio.ui.select.activity.SelectMemberFromOrgHierarchyActivity;
import com.velrotra.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules the member pickers rest on: the selection limit and the existing members. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PickerRulesTest extends ChatHostTestBase {
    /** Existing members count toward the limit: with Alice in and a limit of 2, only one more is taken. */
    @Test
    public void selectionStopsAtTheLimit() {
        chat.signIn("tok-alice-1");
        // Member 1001 is passed as already present, and the limit is 2, so one pick remains. The
        // tip text is what the limit dialog shows.
        Activity picker = chat.open(SelectMemberFromOrgHierarchyActivity.class,
                SelectMemberFromOrgHierarchyActivity.EXTRA_EXITS_MEMBER, "1001",
                SelectMemberFromOrgHierarchyActivity.EXTRA_MAX_MEMBER_NUM, 2,
                SelectMemberFromOrgHierarchyActivity.EXTRA_MAX_MEMBER_TIP, "Two at most");
        chat.tapText("Training");
        chat.tapText("Carol Wang");
        // Back climbs one level inside the picker, to the root, and the pick from Training is
        // kept.
        chat.back();
        chat.tapText("Sales");
        chat.tapText("Bob Li");
        // The pick in Sales would exceed the limit, so a dialog must be showing instead.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        chat.back();
        chat.tap("actionbar_right_text");
        // Only 1003 comes back: the refused pick was never selected, and the existing 1001 is left
        // out of the result.
        assertEquals("1003", shadowOf(picker).getResultIntent().getStringExtra("extra_selected_member"));
    }

    /** A member already in the target shows a disabled box and can't be picked. */
    @Test
    public void existingMembersCannotBePicked() {
        chat.signIn("tok-alice-1");
        // Here 1003 is the member already present.
        Activity picker = chat.open(SelectMemberFromOrgHierarchyActivity.class,
                SelectMemberFromOrgHierarchyActivity.EXTRA_EXITS_MEMBER, "1003");
        chat.tapText("Training");
        // The row is found from the window's views, not through the adapter, so the box read is
        // the one on screen.
        View row = rowOf(picker.getWindow().getDecorView(), "Carol Wang");
        CheckBox box = (CheckBox) row.findViewById(com.privalio.R.id.is_check);
        assertFalse(box.isEnabled());
        chat.tapText("Carol Wang");
        assertFalse(box.isChecked());
        // The member 1001 is not excluded here, so it can be picked and is the whole result.
        chat.tapText("Alice Chen");
        chat.tap("actionbar_right_text");
        assertEquals("1001", shadowOf(picker).getResultIntent().getStringExtra("extra_selected_member"));
    }

    /** The list row (the list's child) showing this name. */
    private static View rowOf(View v, String name) {
        // A TextView whose whole text equals the name is the hit. Its ancestors are climbed up to
        // the one whose parent is an AbsListView, which is the list's row, so the name must sit
        // inside a list row.
        if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
            View row = v;
            while (!(row.getParent() instanceof android.widget.AbsListView)) {
                row = (View) row.getParent();
            }
            return row;
        }
        // Otherwise the children are searched depth-first in order, and the first match wins. null
        // means nothing in this subtree showed the name.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}

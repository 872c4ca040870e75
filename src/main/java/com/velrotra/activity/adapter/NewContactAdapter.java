/*
 * Supplies the three pages of a contact pager, chosen by position: an org hierarchy fragment, a
 * group fragment and a person fragment. Each getItem call creates a new fragment instance.
 */
package com.velrotra.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.privalio.ui.home.fragment.ContactGroupFragment;
import com.privalio.ui.home.fragment.ContactOrgHierarchyFragment;
import com.velrotra.fragment.ConnectPersonFragment;

public class NewContactAdapter extends FragmentStatePagerAdapter {

    private static final int SELECT_ORG_HIERARCHY = 0;
    private static final int SELECT_GROUP = 1;
    private static final int SELECT_TEAM = 2;


    public NewContactAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Matches the three position constants; getItem returns null for any other position.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        if (position == SELECT_ORG_HIERARCHY) {
            f = new ContactOrgHierarchyFragment();
        } else if (position == SELECT_GROUP) {
            f = new ContactGroupFragment();
        } else if (position == SELECT_TEAM) {
            f = new ConnectPersonFragment();
        }
        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes the pager destroy and recreate all pages
        // whenever notifyDataSetChanged is called, instead of keeping existing fragments.
        return POSITION_NONE;
    }
}

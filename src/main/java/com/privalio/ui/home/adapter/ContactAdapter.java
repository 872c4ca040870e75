package com.privalio.ui.home.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.privalio.ui.home.fragment.ContactGroupFragment;
import com.privalio.ui.home.fragment.ContactOrgHierarchyFragment;

/**
 * The two pages of the contacts tab (ContactFragment): 0 the org tree, 1 the groups. The app's
 * "ask a colleague" page (NewContactAdapter) adds a third.
 */
public class ContactAdapter extends FragmentStatePagerAdapter {
    private static final int SELECT_ORG_HIERARCHY = 0;
    private static final int SELECT_GROUP = 1;

    public ContactAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == SELECT_GROUP) {
            return new ContactGroupFragment();
        }
        return new ContactOrgHierarchyFragment();
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so ContactFragment.updateFragment reloads
     * both.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

/*
 * Builds the two tab fragments and one bottom-bar tab view per fragment, then shows one fragment
 * at a time through selectTab. selectTab also restyles every tab and passes the chosen fragment's
 * title, right icon and menu items to the ParentActivity action bar. The selected tab's fragment
 * tag is saved with the instance state and read before the intent extra, so a recreated activity
 * reopens the tab that was showing.
 */
package com.privalio.ui.home.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.base.fragment.ParentFragment;
import com.privalio.ui.chat.fragment.ContactFragment;
import com.privalio.ui.home.fragment.ConversationFragment;

import java.util.ArrayList;

/**
 * The chat home with a bottom bar over its two tabs, the conversation list and the contacts
 * (org tree and groups). The chat tab's contact-directory icon opens it, so it starts on the
 * contacts unless EXTRA_CURRENT_TAG names the conversation tab (NotificationActivity does). Each
 * tab gives its title, bar icons and action-bar menu (ParentFragment).
 */
public class HomeActivity extends ParentActivity {
    public static final String EXTRA_CURRENT_TAG = "extra_current_tag";

    /**
     * fragments and tabViews are index-aligned (0 conversations, 1 contacts); selectTab and the
     * tab click listeners rely on that pairing.
     */
    private final ArrayList<ParentFragment> fragments = new ArrayList<ParentFragment>();
    private final ArrayList<View> tabViews = new ArrayList<View>();
    /**
     * -1 means no tab chosen yet, so the first selectTab call is never skipped and
     * onSaveInstanceState writes nothing before it.
     */
    private int currentIndex = -1;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.home_activity);
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragments under these
        // tags; looking them up first keeps a second copy of each from being added.
        ParentFragment conversation = (ParentFragment) manager.findFragmentByTag(ParentFragment.FRAGMENT_CONVERSATION_TAG);
        ParentFragment contact = (ParentFragment) manager.findFragmentByTag(ParentFragment.FRAGMENT_CONTACT_TAG);
        FragmentTransaction transaction = manager.beginTransaction();
        if (conversation == null) {
            conversation = new ConversationFragment();
            transaction.add(R.id.home_fragment_container, conversation, ParentFragment.FRAGMENT_CONVERSATION_TAG);
        }
        if (contact == null) {
            contact = new ContactFragment();
            transaction.add(R.id.home_fragment_container, contact, ParentFragment.FRAGMENT_CONTACT_TAG);
        }
        // Both fragments start hidden, and commitNow applies this at once, so selectTab below
        // shows or hides fragments that are already added.
        transaction.hide(conversation).hide(contact).commitNow();
        fragments.add(conversation);
        fragments.add(contact);

        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.home_bottom_bar);
        for (int i = 0; i < fragments.size(); i++) {
            // The loop index is copied into a final local so each tab's listener keeps its own
            // index.
            final int index = i;
            View tab = LayoutInflater.from(this).inflate(R.layout.home_bottom_tab_item, bottomBar, false);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            bottomBar.addView(tab);
            tabViews.add(tab);
        }

        // Saved state takes precedence over the intent; a null tag or any tag other than the
        // conversation tag selects index 1, the contacts.
        String tag = savedInstanceState != null ? savedInstanceState.getString(EXTRA_CURRENT_TAG)
                : getIntent().getStringExtra(EXTRA_CURRENT_TAG);
        selectTab(ParentFragment.FRAGMENT_CONVERSATION_TAG.equals(tag) ? 0 : 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before a tab has been selected.
        if (currentIndex >= 0) {
            outState.putString(EXTRA_CURRENT_TAG, fragments.get(currentIndex).getFragmentTag());
        }
    }

    /**
     * Shows tab index, and takes its title, right icon and menu into the action bar.
     */
    private void selectTab(int index) {
        // Tapping the tab already shown changes nothing, so the action bar is not reset.
        if (index == currentIndex) {
            return;
        }
        currentIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitNow();

        for (int i = 0; i < tabViews.size(); i++) {
            ParentFragment fragment = fragments.get(i);
            View tab = tabViews.get(i);
            ImageView icon = (ImageView) tab.findViewById(R.id.home_tab_icon);
            TextView text = (TextView) tab.findViewById(R.id.home_tab_text);
            // The selected tab shows the fragment's pressed icon and its text is marked selected;
            // every other tab gets its normal icon.
            icon.setImageDrawable(i == index ? fragment.getPressDrawableIcon() : fragment.getDrawableIcon());
            text.setText(fragment.getFragmentTitle());
            text.setSelected(i == index);
        }

        ParentFragment current = fragments.get(index);
        setTitle(current.getFragmentTitle());
        // A right icon id of 0 or less hides the right button instead of setting an icon.
        if (current.getRightMenuIcon() > 0) {
            setActionBarRightIcon(current.getRightMenuIcon());
            showRightButton(true);
        } else {
            showRightButton(false);
        }
        // The menu items are replaced on every switch, so the overflow menu always belongs to the
        // shown tab.
        setRightMenuItems(current.getMenuItemList());
    }
}

/*
 * Sets up a screen that hosts the contacts fragment declared in its layout, under a back-arrow
 * toolbar titled with a fixed string. initBottomBar looks that fragment up by its container id,
 * wraps it in a MainTabBarItem and puts the item in a local list. The back icon finishes the
 * activity.
 */
package com.velrotra.activity;

import android.os.Bundle;
import android.view.View;

import com.velrotra.R;
import com.velrotra.entity.MainTabBarItem;
import com.velrotra.fragment.NewContactFragment;

import java.util.ArrayList;

/**
 * Activity for contacts
 */
public class HelpToWorkMateActivity extends BaseActivity {

    private static final int ACTION_PERSONAL_ACTIVITY = 1000;
    private static final int ACTION_CHANG_ORG = 1002;

    public static final String EXTRA_IS_NEED_CHECK_UPDATE = "extra_is_need_check_update";

    private NewContactFragment contactFragment = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_helptoworker);

        initView();
    }

    private void initView() {
        initBottomBar();
    }

    private void initBottomBar() {


        // The fragment comes from the layout set in onCreate, so setContentView must run before
        // this lookup.
        contactFragment = (NewContactFragment) getSupportFragmentManager().findFragmentById(R.id.root_fragement_contact);


        MainTabBarItem contactItem = new MainTabBarItem(this);
        contactItem.setFragment(contactFragment);

        toolbarTitle.setText("求助同事");

        showToolbarLeftIcon();
        setToolbarLeftIcon(R.drawable.blue_back);
        setToolbarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ArrayList<MainTabBarItem> mainTabBarItems = new ArrayList<>();

        mainTabBarItems.add(contactItem);
    }
}

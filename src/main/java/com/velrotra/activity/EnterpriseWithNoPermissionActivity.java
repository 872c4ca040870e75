/*
 * Shows a fixed notice page under the same title string as the contacts import screen, with a back
 * icon. The back icon and the hardware back key both close it.
 */
package com.velrotra.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import com.velrotra.R;

public class EnterpriseWithNoPermissionActivity extends BaseActivity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_manager_contact_unaccess);
        toolbarTitle.setText(getString(R.string.addparterfromcontacts));
        showToolbarLeftIcon();
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Other keys are not passed to the superclass and return false, so they are reported as not
     * handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回键 时的操作
            finishActivity(this);
        } else {

            flag = false;
        }
        return flag;
    }
}

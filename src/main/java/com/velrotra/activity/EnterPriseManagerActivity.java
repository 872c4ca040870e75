/*
 * Enterprise management menu with three rows: add member opens EnterPriseManager2PersonActivity;
 * edit name goes to the login screen unless ISLOGIN is set, and otherwise opens the name editor
 * with a page URL; department only shows a "开发中..." toast. The screen writes a "jumptosecond" flag
 * to shared preferences. The flag is set to true on both exits (back arrow and back key) and false
 * just before the name editor opens.
 */
package com.velrotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrotra.R;
import com.velrotra.util.SharedPreferencesUtil;

/**
 * 企业管理
 */

public class EnterPriseManagerActivity extends BaseActivity implements View.OnClickListener
{

    private SharedPreferencesUtil spf;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enterprise_manager_layout);

        toolbarTitle.setText(R.string.etpmanager);

        showToolbarLeftIcon();

        spf = new SharedPreferencesUtil(getApplicationContext());

        RelativeLayout rel_person = (RelativeLayout) findViewById(R.id.rel_add_par);
        RelativeLayout rel_modname = (RelativeLayout) findViewById(R.id.rel_mod_name);
        RelativeLayout rel_dept = (RelativeLayout) findViewById(R.id.rel_dept);
        rel_person.setOnClickListener(this);
        rel_modname.setOnClickListener(this);
        rel_dept.setOnClickListener(this);

        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Written before finish so that any later reader sees true; onKeyDown writes the
                // same value, so both exits agree.
                spf.putBoolean("jumptosecond",true);

                finish();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.rel_add_par:

                Intent intent = new Intent(this,EnterPriseManager2PersonActivity.class);
                startActivity(intent);

                break;

            case R.id.rel_mod_name:

                // A login state that was never written counts as logged out; in that case the flag
                // is left unchanged.
                if(!spf.getBoolean("ISLOGIN",false))
                {
                    startActivity(new Intent(this,LoginActivity.class));
                }
                else
                {
                    spf.putBoolean("jumptosecond",false);

                    Intent intent1 = new Intent(this,EditEnterPriseNameActivity.class);
                    // The editor receives the page to load under the "webview_url" extra.
                    intent1.putExtra("webview_url","http://m.learning.example/#/org/editshortname");
                    startActivity(intent1);
                }
                break;

            case R.id.rel_dept:

                Toast.makeText(this,"开发中...",Toast.LENGTH_SHORT).show();

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Same flag write as the toolbar back arrow; the key is consumed, and other keys
            // return false without calling super.
            spf.putBoolean("jumptosecond",true);

            finishActivity(this);

            return true;
        }

        return false;
    }
}

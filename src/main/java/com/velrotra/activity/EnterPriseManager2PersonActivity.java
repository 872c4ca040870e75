/*
 * Lets the user add members to an enterprise, either by opening the QR-code invite screen or by
 * picking from phone contacts. onCreate starts ContactService, which the inline comment describes
 * as reading phone contacts into a local database. When the contacts row is tapped, onClick picks
 * its path from two shared-preference flags, TAG_CONTACTS_ISLOADING and
 * TAG_CONTACTS_ISLOADINGSUCCESS. The handler field offers a second, message-based route: given a
 * loaded contact list, it opens either the contacts list or the no-permission screen.
 * progressDialog is shared between onClick and the handler.
 */
package com.velrotra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velrotra.Contacts.db.ContactsDBHelperDao;
import com.velrotra.Contacts.db.ContactsDBHelperDaoImp;
import com.velrotra.R;
import com.velrotra.entity.ContactsModel;
import com.velrotra.service.ContactService;
import com.velrotra.util.SharedPreferencesUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 企业管理 -- 添加成员
 */
public class EnterPriseManager2PersonActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Replaced by a new instance on every contacts tap, so the delayed dismiss and the handler
     * both act on whichever dialog this field holds when they run.
     */
    private ProgressDialog progressDialog = null;
    private SharedPreferencesUtil spf;
    private ContactsDBHelperDao mContactsDBHelper;//系统联系人数据库
    /**
     * Message codes for the handler's msg.what; only MESSAGE_SUCC_LOAD has its own branch, so
     * MESSAGE_SUCC_QUERY falls through to the default case and does nothing.
     */
    private final int MESSAGE_SUCC_LOAD = 0;//通讯录加载成功信息
    private final int MESSAGE_SUCC_QUERY = 1;//通讯录查询成功信息
    private List<ContactsModel> list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enterprise_manager_add_person);

        toolbarTitle.setText(getString(R.string.addparter));

        showToolbarLeftIcon();

        spf = new SharedPreferencesUtil(getApplicationContext());
        mContactsDBHelper = new ContactsDBHelperDaoImp(getApplicationContext());
        // 读取手机通讯录到本地数据库，点“通讯录”时按读取结果跳转
        startService(new Intent(this, ContactService.class));

        RelativeLayout rel_scan = (RelativeLayout) findViewById(R.id.rel_scan);
        RelativeLayout rel_contacts = (RelativeLayout) findViewById(R.id.rel_constacts);
        rel_scan.setOnClickListener(this);
        rel_contacts.setOnClickListener(this);

        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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

            case R.id.rel_scan://扫一扫

                Intent intent = new Intent(this, EnterPriseManager2ScanActivity.class);
                startActivity(intent);

                break;

            case R.id.rel_constacts://通讯录
                try
                {
                    // Logs the success flag, defaulting to false when it was never written, before
                    // the branching below reads both flags.
                    Log.e("获取系统通讯录数据：",""+spf.getBoolean("TAG_CONTACTS_ISLOADINGSUCCESS", false));

                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("正在加载联系人数据...");

                    // Three outcomes: still loading shows the dialog and does not navigate, so the
                    // user must tap again once loading ends; loaded opens the contacts list;
                    // anything else opens the no-permission screen.
                    if (spf.getBoolean("TAG_CONTACTS_ISLOADING", false))//正在加载：
                    {
                        //提示框
                        progressDialog.show();


                        // Removes the dialog after 60000 ms, that is 60 seconds, even if loading
                        // has not finished; nothing here reopens the contacts screen when the
                        // flags change.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                progressDialog.dismiss();
                            }
                        }, 60000);
                    }
                    else
                    {
                        // Reached when loading is not running; a false or never-written success
                        // flag counts as failure and leads to the no-permission screen.
                        if (spf.getBoolean("TAG_CONTACTS_ISLOADINGSUCCESS", false))//加载成功
                        {
                            Intent contactsIntent = new Intent(this, EnterpriseContactsActivity.class);
                            startActivity(contactsIntent);
                            progressDialog.dismiss();
                        }
                        else
                        {
                            Intent noPermisson = new Intent(this, EnterpriseWithNoPermissionActivity.class);
                            startActivity(noPermisson);
                            progressDialog.dismiss();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed (returns true) and closes the screen through
        // BaseActivity.finishActivity; every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            finishActivity(this);

            return true;
        }
        return false;
    }


    /**
     * Built with the no-argument Handler constructor while the activity is being created, so
     * messages run on that thread's looper, where starting activities and dismissing the dialog
     * are allowed.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MESSAGE_SUCC_LOAD://通讯录获取成功
                    List<ContactsModel> contactsList = (List<ContactsModel>) msg.obj;

                    // An empty list means there are no contacts to show, so it is routed the same
                    // way as a failed load.
                    if (contactsList != null && contactsList.size() == 0)//没有联系人数据
                    {
                        Intent loadFail = new Intent(EnterPriseManager2PersonActivity.this, EnterpriseWithNoPermissionActivity.class);
                        startActivity(loadFail);
                    }
                    else
                    {
                        Log.e("通讯录数据：",""+contactsList.size());

                        Intent contacts = new Intent(EnterPriseManager2PersonActivity.this, EnterpriseContactsActivity.class);
                        // The cast only works if the list's runtime class is Serializable (an
                        // ArrayList is); the target screen reads it back under the "contacts" key.
                        contacts.putExtra("contacts", (Serializable) contactsList);
                        startActivity(contacts);
                    }

                    progressDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

}

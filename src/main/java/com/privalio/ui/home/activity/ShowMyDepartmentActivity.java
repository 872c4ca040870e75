/*
 * Asks the server for the signed-in user's departments in the current org, resolves each returned
 * id against the local DepartmentPool and lists the departments found. A tap either returns the
 * department's id to the caller or opens that department's chat, and both finish this screen. Each
 * server callback posts its UI work through runOnUiThread, so the list, the toast and the loading
 * dialog are touched on the UI thread whichever thread the callback runs on. The loading dialog
 * shown before the request is dismissed in onFinish.
 */
package com.privalio.ui.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.organization.adapter.ShowGroupAdapter;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

/**
 * The departments the signed-in user belongs to directly, opened by the pickers. With
 * extra_get_department_contact (ChooseContactActivity) a tap returns the department's id under
 * extra_contact_id; otherwise (CreateConversationActivity) a tap opens the department's chat.
 */
public class ShowMyDepartmentActivity extends ParentActivity {
    private ShowGroupAdapter adapter;
    /**
     * The click listener's position indexes this list, which showDepartments refills and hands to
     * the adapter, so rows and taps stay in step.
     */
    private final ArrayList<Contact> departments = new ArrayList<Contact>();
    private View emptyLayout;
    private boolean isGetDepartmentContact;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.show_my_department_layout);
        setTitle(getString(R.string.my_department));
        showRightButton(false);
        // Chooses the tap mode for the whole screen: true returns a result, false opens a chat.
        isGetDepartmentContact = getIntent().getBooleanExtra("extra_get_department_contact", false);

        emptyLayout = findViewById(R.id.empty_layout);
        ListView listView = (ListView) findViewById(R.id.my_department_list);
        adapter = new ShowGroupAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Departments are held as Contact items, so the same getId and getContactKey serve
                // both tap modes.
                Contact department = departments.get(position);
                if (isGetDepartmentContact) {
                    Intent data = new Intent();
                    // The caller reads the chosen department's id from extra_contact_id in its
                    // result.
                    data.putExtra("extra_contact_id", department.getId());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Intent intent = new Intent(ShowMyDepartmentActivity.this, ChatActivity.class);
                    // ChatActivity gets the department's contact key as the conversation key and
                    // the current org id.
                    intent.putExtra("extra_conversation_key", department.getContactKey());
                    intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing ChatActivity in the task is
                    // brought forward and the activities above it are cleared, instead of another
                    // chat screen being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Finishing here keeps back from returning to this list after the chat opens.
                    finish();
                }
            }
        });
        loadDepartments();
    }

    private void loadDepartments() {
        // The dialog stays up until onFinish dismisses it.
        DialogUtil.showLoadingDialog(this, R.string.loading);
        DepartmentManager.getUserDepartment(OrgPool.getInstance().getCurrentOrgID(), Owner.getInstance().getId(), true,
                new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // The list is filled on the callback thread and handed whole to the UI
                        // thread, so departments is only changed there.
                        final ArrayList<Contact> result = new ArrayList<Contact>();
                        if (CommonUtil.isValid(strJsonData)) {
                            // The response is read as comma-separated ids, e.g. "12, 7" gives ids
                            // 12 and 7 after trimming.
                            for (String idString : strJsonData.split(",")) {
                                if (CommonUtil.isValid(idString)) {
                                    Department department = DepartmentPool.getInstance().getDepartmentById(Long.parseLong(idString.trim()));
                                    // Ids with no department in the local pool are left out, so
                                    // the list can be shorter than the response.
                                    if (department != null) {
                                        result.add(department);
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDepartments(result);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the error is shown and an empty list is bound, so the
                                // empty layout appears instead of stale rows.
                                showToast(errorCode);
                                showDepartments(new ArrayList<Contact>());
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.dismissLoadingDialog();
                            }
                        });
                    }
                });
    }

    private void showDepartments(ArrayList<Contact> result) {
        // The contents are replaced in place, keeping the same list that the click listener
        // indexes.
        departments.clear();
        departments.addAll(result);
        adapter.setContactList(departments);
        adapter.notifyDataSetChanged();
        // The empty layout shows only when no department was resolved, including after a failure.
        emptyLayout.setVisibility(departments.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

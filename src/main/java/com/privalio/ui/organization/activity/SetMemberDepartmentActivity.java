/*
 * The screen keeps three pieces of state: the checked ids, the department on screen, and a stack
 * of the departments passed on the way down. showDepartment hands the adapter the same set object
 * each time. The member's current departments are loaded into that set after the first listing is
 * drawn, and the list is then redrawn. submit sends the whole set as a JSON array, and a
 * successful reply closes the screen.
 */
package com.privalio.ui.organization.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.organization.adapter.ChooseDepartmentAdapter;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * An administrator sets the departments of the member given as member_id (MemberDetailActivity).
 * It starts checked on the member's direct departments and walks the org tree from the root: a
 * row with sub-departments opens them, back walks up (and leaves at the root). "Done" sends the
 * checked set and closes with RESULT_OK.
 */
public class SetMemberDepartmentActivity extends ParentActivity implements ChooseDepartmentAdapter.IChangeDepartListener {
    private ChooseDepartmentAdapter adapter;
    /**
     * A HashSet, so each id appears at most once in what submit sends.
     */
    private final HashSet<Long> selectDepartmentIDs = new HashSet<Long>();
    /**
     * Used as a stack: changeToDepartment pushes the department being left and goBack pops the
     * last one. An empty stack means the starting department is on screen.
     */
    private final ArrayList<Long> parentStack = new ArrayList<Long>();
    private long memberID;
    private long orgID;
    private long currentDepartmentID;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.set_member_department_layout);
        // -1 when the caller gave no member_id.
        memberID = getIntent().getLongExtra("member_id", -1);
        orgID = OrgPool.getInstance().getCurrentOrgID();
        setTitle(getString(R.string.org_general_set_department));
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);
        setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // The toolbar's back button walks up one level, like the hardware back key, and does not
        // close at once.
        setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        adapter = new ChooseDepartmentAdapter(this);
        adapter.setListener(this);
        ListView listView = (ListView) findViewById(R.id.department_list);
        listView.setAdapter(adapter);

        // The tree comes from DepartmentPool before the member's departments arrive. Rows are
        // drawn before the set is filled and are redrawn when the load succeeds.
        currentDepartmentID = DepartmentPool.getInstance().getRootDepartmentID();
        showDepartment(currentDepartmentID);
        loadMemberDepartments();
    }

    private void loadMemberDepartments() {
        DialogUtil.showLoadingDialog(this, R.string.loading);
        DepartmentManager.getUserDepartment(orgID, memberID, true, new AsyncCallback() {
            @Override
            public void onSuccess(final String strJsonData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so the reply replaces the set rather than adding to it.
                        selectDepartmentIDs.clear();
                        if (CommonUtil.isValid(strJsonData)) {
                            // The reply is a comma-separated id list. For example, "12, 15" gives
                            // 12 and 15, because trim removes the space before 15.
                            for (String idString : strJsonData.split(",")) {
                                if (CommonUtil.isValid(idString)) {
                                    selectDepartmentIDs.add(Long.parseLong(idString.trim()));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errorCode);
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

    /**
     * Lists the sub-departments of depID under depID's own (checkable) header row.
     */
    private void showDepartment(long depID) {
        currentDepartmentID = depID;
        // The sub-departments come from DepartmentPool; no request is made while walking the tree.
        adapter.setDepartments(depID, DepartmentPool.getInstance().getSubDepartment(orgID, depID), selectDepartmentIDs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void changeToDepartment(long depID) {
        // The current department is pushed before switching. Going 1 to 5 to 9 leaves [1, 5], and
        // two backs show 5 and then 1.
        parentStack.add(currentDepartmentID);
        showDepartment(depID);
    }

    private void goBack() {
        // At the start department, back closes without sending, so any change to the checks is
        // dropped.
        if (parentStack.isEmpty()) {
            finish();
        } else {
            showDepartment(parentStack.remove(parentStack.size() - 1));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // Returning true keeps the default back handling from finishing the activity mid-tree.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void submit() {
        // At least one department is required; an empty set is refused before any request is sent.
        if (selectDepartmentIDs.isEmpty()) {
            showToast(getString(R.string.department_select_none));
            return;
        }
        JSONArray departments = new JSONArray();
        // The array's order follows HashSet iteration, which is unspecified.
        for (Long id : selectDepartmentIDs) {
            departments.put(id.longValue());
        }
        DialogUtil.showLoadingDialog(this, R.string.TIP_PROCESSING);
        MemberManager.updateMemberDepartment(orgID, memberID, departments, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_OK is set only after the server accepts the change. On failure
                        // the screen stays open with the checks kept.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errorCode);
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
}

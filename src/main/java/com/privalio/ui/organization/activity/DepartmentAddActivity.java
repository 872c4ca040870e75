/*
 * initOnCreateObject reads the parent id once and wires the right text button to addDepartment.
 * addDepartment checks the name, shows a loading dialog and sends one request. Each callback posts
 * its work to the UI thread: success closes with RESULT_OK, failure toasts the error code, and
 * onFinish dismisses the dialog.
 */
package com.privalio.ui.organization.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.ui.base.activity.ParentActivity;

import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.pool.OrgPool;

/**
 * Creates a department, with no members yet, under the department given as parent_id (the org
 * tree's admin menu). It closes with RESULT_OK once the server has made it; the org tree shows it
 * on its next load, since DepartmentManager drops the parent's cached listing.
 */
public class DepartmentAddActivity extends ParentActivity {
    /**
     * Enforced by the input filter in initOnCreateObject, so typed or pasted text is cut to 30
     * characters before it can be sent.
     */
    private static final int NAME_MAX_LENGTH = 30;
    private EditText nameInput;
    private long parentID;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.department_add_layout);
        // -1 when the caller gave no parent_id; the value is sent to the server as is.
        parentID = getIntent().getLongExtra("parent_id", -1);
        setTitle(getString(R.string.department_add));
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);
        setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDepartment();
            }
        });
        nameInput = (EditText) findViewById(R.id.department_name_input);
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAX_LENGTH)});
    }

    private void addDepartment() {
        // Trimmed, so a name of only spaces counts as empty and is refused; " Sales " is sent as
        // "Sales".
        final String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            showToast(getString(R.string.department_name_empty));
            return;
        }
        // The keyboard is hidden only after the name passes the check, so a refused name leaves it
        // open for correction.
        InputMethodUtil.hideInputMethod(nameInput);
        DialogUtil.showLoadingDialog(this, R.string.TIP_PROCESSING);
        DepartmentManager.addDepartment(OrgPool.getInstance().getCurrentOrgID(), parentID, name, null,
                new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // The callbacks are not assumed to run on the UI thread, so each one posts
                        // its view work through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The caller gets RESULT_OK only on success. A failure keeps the
                                // screen open with the name still typed, so it can be sent again.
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
                                // The loading dialog is dismissed here and not in onSuccess or
                                // onFailure.
                                DialogUtil.dismissLoadingDialog();
                            }
                        });
                    }
                });
    }
}

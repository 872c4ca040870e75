/*
 * All settings come from the intent in initOnCreateObject and stay fixed for the screen's life. A
 * TextWatcher keeps the length tip in step with every edit. submit trims the text, checks
 * emptiness against canSubmitWithNull and hands the text back to the caller.
 */
package com.privalio.ui.organization.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.ui.base.activity.ParentActivity;

/**
 * Edits one text (a department or group name, a member's position). The caller gives the text
 * (extra_edit_content), the title (extra_edit_title), multi-line or not (extra_edit_isMultiLine),
 * the maximum length (extra_edit_maxLength) and whether an empty text may be submitted
 * (extra_can_submit_with_null). "Done" returns the trimmed text under extra_edit_content with
 * RESULT_OK; the caller saves it.
 */
public class EditContentActivity extends ParentActivity {
    private EditText contentInput;
    private TextView lengthTip;
    private int maxLength;
    private boolean canSubmitWithNull;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.edit_content_layout);
        Intent intent = getIntent();
        String content = intent.getStringExtra("extra_edit_content");
        String title = intent.getStringExtra("extra_edit_title");
        boolean isMultiLine = intent.getBooleanExtra("extra_edit_isMultiLine", false);
        // 0 when absent; any value of 0 or less means no length filter and a hidden tip.
        maxLength = intent.getIntExtra("extra_edit_maxLength", 0);
        canSubmitWithNull = intent.getBooleanExtra("extra_can_submit_with_null", false);

        // A missing title is shown as an empty title.
        setTitle(title != null ? title : "");
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);
        setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        contentInput = (EditText) findViewById(R.id.edit_content_input);
        lengthTip = (TextView) findViewById(R.id.edit_content_length_tip);
        if (isMultiLine) {
            contentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            contentInput.setSingleLine(false);
        } else {
            contentInput.setSingleLine(true);
        }
        if (maxLength > 0) {
            // The filter also cuts the prefilled content set below. With maxLength 20, a
            // 25-character extra keeps its first 20 characters.
            contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // The watcher is added before the prefill, so setText already updates the tip. The call
        // after the prefill covers the case with no content.
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLengthTip();
            }
        });
        if (content != null) {
            contentInput.setText(content);
            // Puts the cursor after the prefilled text so typing continues at its end.
            contentInput.setSelection(contentInput.getText().length());
        }
        updateLengthTip();
    }

    private void updateLengthTip() {
        if (maxLength > 0) {
            lengthTip.setVisibility(View.VISIBLE);
            // Counts the untrimmed text, so spaces that submit will drop still count. "ab " with
            // maxLength 10 passes 3 and 10 to the format.
            lengthTip.setText(getString(R.string.edit_content_length, contentInput.getText().length(), maxLength));
        } else {
            lengthTip.setVisibility(View.GONE);
        }
    }

    private void submit() {
        String content = contentInput.getText().toString().trim();
        // A text of only spaces trims to empty. It is refused unless the caller allowed empty, in
        // which case an empty string is returned.
        if (content.isEmpty() && !canSubmitWithNull) {
            showToast(getString(R.string.edit_content_empty));
            return;
        }
        InputMethodUtil.hideInputMethod(contentInput);
        Intent data = new Intent();
        // The trimmed text is returned, which can differ from what the field shows.
        data.putExtra("extra_edit_content", content);
        setResult(RESULT_OK, data);
        finish();
    }
}

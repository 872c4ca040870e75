/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): asks for a
 * page number and shows that page in the DocumentView.
 */
package com.poqop.document;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class GoToPageDialog extends Dialog {

    private final DocumentView documentView;
    private final DecodeService decodeService;

    public GoToPageDialog(Context context, DocumentView documentView, DecodeService decodeService) {
        super(context);
        this.documentView = documentView;
        this.decodeService = decodeService;
        setTitle("Go to page");
        LinearLayout content = new LinearLayout(context);
        final EditText number = new EditText(context);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setHint("1 - " + decodeService.getPageCount());
        Button go = new Button(context);
        go.setText("Go");
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(number.getText().toString());
            }
        });
        content.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(go);
        setContentView(content);
    }

    private void goTo(String text) {
        int page;
        try {
            page = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1 || page > decodeService.getPageCount()) {
            Toast.makeText(getContext(), "No such page: " + text, Toast.LENGTH_SHORT).show();
            return;
        }
        documentView.goToPage(page - 1);
        dismiss();
    }
}

package com.privalio.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat input field (layout chat, id chat_content). ChatActivity appends emoji spans to it and
 * deletes whole "[tag]" tokens itself; the field adds nothing to EditText.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * A row that shows a key label beside an editable value field and an arrow, and can switch to a
 * read-only row that reacts to taps as a whole. It starts editable: the row itself is neither
 * clickable nor focusable, so touches and focus reach the field. textViewMode disables the field,
 * makes the row clickable and focusable, and clears isEditable, which makes onInterceptTouchEvent
 * claim every touch for the row.
 */
package com.privalio.ui.customize;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

public class CommonItemView extends RelativeLayout {
    private TextView keyTextView;
    private View arrowLayout;
    private EditText valueEditText;
    /**
     * Read by onInterceptTouchEvent. Only textViewMode sets it to false, and nothing sets it back.
     */
    private boolean isEditable = true;

    public CommonItemView(Context context) {
        this(context, null, 0);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.common_item_layout, this);
        keyTextView = (TextView) findViewById(R.id.key);
        arrowLayout = findViewById(R.id.arraw_layout);
        valueEditText = (EditText) findViewById(R.id.value_edit);
        setClickable(false);
        setFocusable(false);
    }

    public void setText(String key, String value) {
        keyTextView.setText(key);
        valueEditText.setText(value);
    }

    public void setValueText(String value) {
        valueEditText.setText(value);
    }

    /**
     * Returns null rather than an empty string if the field has no Editable.
     */
    public String getValueText() {
        return valueEditText.getText() == null ? null : valueEditText.getText().toString();
    }

    public void setInputType(int type) {
        valueEditText.setInputType(type);
    }

    /**
     * Replaces any filters already on the field with this single length limit, so text typed
     * beyond maxLength is refused.
     */
    public void setMaxLength(int maxLength) {
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(maxLength);
        valueEditText.setFilters(new InputFilter.LengthFilter[]{filter});
    }

    public void setSingleLine(boolean isSingleLine) {
        valueEditText.setSingleLine(isSingleLine);
    }

    public void setKeyColor(int color) {
        keyTextView.setTextColor(color);
    }

    public void setKeyColorSelector(ColorStateList list) {
        keyTextView.setTextColor(list);
    }

    public void setValueColorSelector(ColorStateList list) {
        valueEditText.setTextColor(list);
    }

    public void setValueColor(int color) {
        valueEditText.setTextColor(color);
    }

    public void setColor(int keyColor, int valueColor) {
        setKeyColor(keyColor);
        setValueColor(valueColor);
    }

    /**
     * INVISIBLE keeps the arrow's space in the layout, unlike GONE.
     */
    public void hideArrow() {
        arrowLayout.setVisibility(View.INVISIBLE);
    }

    public void setArrowVisibility(int visibility) {
        arrowLayout.setVisibility(visibility);
    }

    public void showArrow() {
        arrowLayout.setVisibility(View.VISIBLE);
    }

    public void textViewMode() {
        valueEditText.setFocusable(false);
        valueEditText.setClickable(false);
        valueEditText.setEnabled(false);
        setClickable(true);
        setFocusable(true);
        isEditable = false;

    }

    public void setHint(int resid) {
        valueEditText.setHint(resid);
    }

    // In text view mode the whole item consumes touches instead of the child views
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean get;
        if (!isEditable) {
            super.onInterceptTouchEvent(ev);
            // Returning true sends the rest of each gesture to this row's own touch handling, so
            // the disabled field never sees it.
            get = true;
        } else {
            get = super.onInterceptTouchEvent(ev);
        }
        return get;
    }

    /**
     * Leaves isEditable unchanged, so a row in text view mode still intercepts touches after this
     * call.
     */
    public void disableClickAndFocus() {
        setFocusable(false);
        setClickable(false);
    }
}

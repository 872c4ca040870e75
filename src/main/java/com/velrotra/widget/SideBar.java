/*
 * Draws the letters given to setLetterList one under another in equal rows and maps a finger's
 * height to a row. When the finger enters a new row, it calls the listener with that letter and
 * shows it in the optional TextView from setTextView. Lifting or cancelling clears the highlight
 * and hides that TextView. The choose field links drawing and touch: onDraw colours the row it
 * names, and touch handling updates it.
 */
package com.velrotra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录右侧的字母索引条：竖排显示字母，手指按到某个字母时回调该字母，并在中间的提示框显示它。
 */
public class SideBar extends View {
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private List<String> letters = new ArrayList<String>();
    /**
     * Index of the highlighted letter, or -1 for none. It also makes the listener fire once per
     * row entered rather than on every move.
     */
    private int choose = -1;
    private final Paint paint = new Paint();
    private TextView mTextDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    /**
     * 设置要显示的字母（已排好序）
     */
    public void setLetterList(List<String> letterList) {
        // The list is copied, so later changes to the caller's list do not show here. The
        // highlight is reset because the old index may not fit the new letters.
        this.letters = new ArrayList<String>(letterList);
        choose = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division leaves any spare pixels below the last letter. For example, 500px for
        // 26 letters gives rows of 19px with 6px unused.
        int singleHeight = height / Math.max(letters.size(), 1);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < letters.size(); i++) {
            paint.reset();
            paint.setColor(i == choose ? Color.parseColor("#009aff") : Color.parseColor("#666666"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(12 * density);
            float xPos = width / 2f - paint.measureText(letters.get(i)) / 2f;
            // The row's bottom edge is used as the text baseline.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters.get(i), xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no letters, or before the view has a height, the event is still consumed; the
        // height check also keeps the division below from dividing by zero.
        if (letters.isEmpty() || getHeight() == 0) {
            return true;
        }
        final int action = event.getAction();
        // The row comes from the touch's fraction of the full height. For example, y = 250 of 500
        // with 26 letters gives 13. A touch above or below the view gives an index outside the
        // list, which the range check below ignores.
        final int c = (int) (event.getY() / getHeight() * letters.size());
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                if (c != choose && c >= 0 && c < letters.size()) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(letters.get(c));
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letters.get(c));
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        // Every path returns true, so the whole gesture keeps coming to this view.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}

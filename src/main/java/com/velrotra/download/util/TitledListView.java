package com.velrotra.download.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with the current chapter's name pinned over its top. The owner sets the name
 * (updateTitle) and, where a new chapter begins below it, pushes the pinned title up with the
 * rows (moveTitle).
 */
public class TitledListView extends ListView {

	private final TextView mTitle;
	private int mTitleOffset;

	public TitledListView(Context context) {
		this(context, null);
	}

	public TitledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTitle = new TextView(context);
		mTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		mTitle.setPadding(pad, pad / 2, pad, pad / 2);
		mTitle.setBackgroundColor(Color.parseColor("#eeeeee"));
		mTitle.setTextColor(Color.DKGRAY);
	}

	public void updateTitle(String title) {
		mTitle.setText(title);
		mTitleOffset = 0;
		layoutTitle();
		invalidate();
	}

	/** Moves the pinned title up by as much as the first row has scrolled out under it. */
	public void moveTitle() {
		View first = getChildAt(0);
		if (first != null) {
			mTitleOffset = Math.min(0, first.getBottom() - mTitle.getMeasuredHeight());
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutTitle();
	}

	private void layoutTitle() {
		if (getWidth() == 0) {
			return;
		}
		mTitle.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mTitle.layout(0, 0, getWidth(), mTitle.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!TextUtils.isEmpty(mTitle.getText()) && getChildCount() > 0) {
			canvas.save();
			canvas.translate(0, mTitleOffset);
			mTitle.draw(canvas);
			canvas.restore();
		}
	}
}

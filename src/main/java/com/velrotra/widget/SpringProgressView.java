/*
 * Draws a pill-shaped track across the whole view and, when max is above 0, a fill of the same
 * shape whose width is width × current / max. For example, width 400, max 100 and current 25 fill
 * 100 px. Each setter redraws at once.
 */
package com.velrotra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** The storage bar: a rounded bar filled by the share of current in max (used space of the storage). */
public class SpringProgressView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mMaxCount;
	private float mCurrentCount;

	public SpringProgressView(Context context) {
		this(context, null);
	}

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getMaxCount() {
		return mMaxCount;
	}

	public void setMaxCount(float maxCount) {
		mMaxCount = maxCount;
		invalidate();
	}

	public float getCurrentCount() {
		return mCurrentCount;
	}

	/** The filled amount, kept within 0..max when max is known. */
	public void setCurrentCount(float currentCount) {
		// Clamped against the max known at the time of this call: with max 100, 150 becomes 100;
		// with max 0 only negative values are raised to 0.
		mCurrentCount = mMaxCount > 0 ? Math.max(0, Math.min(currentCount, mMaxCount)) : Math.max(0, currentCount);
		invalidate();
	}

	/** Same as setCurrentCount. */
	public void setCurrent(float current) {
		setCurrentCount(current);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 8 dp is the default height; resolveSize lets an exact height win and caps the height by
		// an at-most limit.
		int minHeight = Math.round(8 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(minHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Using half the height as the corner radius rounds the ends into semicircles.
		float round = getHeight() / 2f;
		mPaint.setColor(Color.parseColor("#e5e5e5"));
		mRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(mRect, round, round, mPaint);
		if (mMaxCount > 0) {
			mPaint.setColor(Color.parseColor("#3aa5f5"));
			mRect.set(0, 0, getWidth() * (mCurrentCount / mMaxCount), getHeight());
			canvas.drawRoundRect(mRect, round, round, mPaint);
		}
	}
}

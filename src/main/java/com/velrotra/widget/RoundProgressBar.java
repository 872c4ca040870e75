/*
 * Draws a grey full circle and a blue arc over it from the top, clockwise, sweeping 360 degrees
 * times progress/100. setProgress clamps the value and uses postInvalidate, so it can be called
 * off the UI thread. The getter and setter are synchronized on the view.
 */
package com.velrotra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise with the progress, 0 to 100. */
public class RoundProgressBar extends View {

	private static final int MAX = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mProgress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke style is set only here; onDraw changes just the width and colour.
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	public synchronized void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the shorter side, but at least 2px. For example, a 120px
		// square gives a 10px stroke and a radius of 60 − 10 = 50.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.parseColor("#dddddd"));
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setColor(Color.parseColor("#3aa5f5"));
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// -90 starts the arc at 12 o'clock; for example, progress 25 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
	}
}

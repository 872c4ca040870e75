/*
 * Draws a gauge: a faint 270-degree track arc, a white arc over it whose sweep follows a value
 * clamped to 0–100, and the value as a centred percentage. setRealTimeValue stores the value and
 * invalidates. onDraw recomputes all geometry from the current view size on each draw.
 */
package com.velrotra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 任务完成度仪表盘：270 度的刻度弧，按 0-100 的数值画出进度弧和中间的百分数。
 */
public class DashboardView extends View {
    /**
     * Canvas angles are in degrees, clockwise from the 3 o'clock direction. Starting at 135 and
     * sweeping 270 leaves the 90-degree gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private int mRealTimeValue = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public DashboardView(Context context) {
        super(context);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置当前值（0-100），超出范围的取边界
     */
    public void setRealTimeValue(int value) {
        mRealTimeValue = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public int getRealTimeValue() {
        return mRealTimeValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 8 * density;
        // The stroke width is taken off so the half of the stroke that lies outside the oval stays
        // inside the view. For example, a 300×200 view at density 2 has a 16px stroke and a 184px
        // square with left 58 and top 8.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mRect.set(left, top, left + size, top + size);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.argb(80, 255, 255, 255));
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mPaint);
        mPaint.setColor(Color.WHITE);
        // For example, a value of 40 sweeps 270 × 40 / 100 = 108 degrees.
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE * mRealTimeValue / 100f, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size / 4f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Subtracting half of ascent (negative) plus descent moves the baseline so the text's
        // vertical middle sits on the circle's centre.
        canvas.drawText(mRealTimeValue + "%", mRect.centerX(), mRect.centerY() - (fm.ascent + fm.descent) / 2f, mPaint);
    }
}

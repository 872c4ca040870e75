/*
 * Builds a list row whose content fills the width, with a red delete holder placed beyond its
 * right edge. Scrolling the row itself between 0 and the holder width brings the holder into view.
 * The owning list passes each touch to onRequireTouchEvent, which follows horizontal drags. On
 * release the row snaps fully open or shut through smoothScrollTo, the Scroller and computeScroll.
 * The listener hears START_SCROLL on touch down and ON or OFF on release.
 */
package com.velrotra.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.velrotra.R;

/**
 * A list row that slides left to show a delete button (id "holder") behind its content. The list
 * (ListViewCompat) hands it the touches that start on it.
 */
public class SlideView extends LinearLayout {

	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	private static final int HOLDER_WIDTH_DP = 80;

	private final FrameLayout mContent;
	private final FrameLayout mHolder;
	private final Scroller mScroller;
	private final int mHolderWidth;
	private OnSlideListener mOnSlideListener;
	private float mLastX;
	private float mLastY;
	private boolean mSliding;

	public SlideView(Context context) {
		this(context, null);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		// 80 dp in pixels, e.g. 160 at density 2; this is also the largest scroll offset.
		mHolderWidth = Math.round(HOLDER_WIDTH_DP * getResources().getDisplayMetrics().density);
		mContent = new FrameLayout(context);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHolder = new FrameLayout(context);
		mHolder.setId(R.id.holder);
		mHolder.setBackgroundColor(Color.RED);
		TextView delete = new TextView(context);
		delete.setText(R.string.download_delete);
		delete.setTextColor(Color.WHITE);
		delete.setGravity(Gravity.CENTER);
		mHolder.addView(delete, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mHolder, new LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
	}

	public void setContentView(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mOnSlideListener = listener;
	}

	/** Closes the row. */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/** Handles one touch event of a gesture that started on this row. */
	public void onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch stops a running snap animation, so the drag starts from the current
				// offset.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mSliding = false;
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - mLastX;
				// A drag counts as a slide only once a move goes more sideways than up or down.
				// After that the parent is told not to intercept, so the list cannot take the
				// gesture away.
				if (!mSliding && Math.abs(dx) > Math.abs(y - mLastY)) {
					mSliding = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mSliding) {
					// A finger moving left gives a negative dx and so a larger offset: from offset
					// 0, dx -30 gives 30, clamped to 0..mHolderWidth.
					int target = (int) Math.max(0, Math.min(mHolderWidth, getScrollX() - dx));
					scrollTo(target, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Snaps open when past half the holder width: with a width of 160, offset 90 opens
				// to 160 and offset 70 closes to 0.
				int end = getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0;
				smoothScrollTo(end);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, end == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
				}
				break;
			default:
				break;
		}
		// Saved for every event, including DOWN, so the first MOVE is measured from the touch-down
		// point.
		mLastX = x;
		mLastY = y;
	}

	private void smoothScrollTo(int x) {
		int from = getScrollX();
		// The duration is 3 ms per pixel, e.g. 160 px takes 480 ms.
		mScroller.startScroll(from, 0, x - from, 0, Math.abs(x - from) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its position and asks for another frame
		// until it finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}

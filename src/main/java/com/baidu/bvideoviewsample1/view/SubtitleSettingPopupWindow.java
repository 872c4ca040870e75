/*
 * Builds a focusable popup that controls a SubtitleManager directly. It is sized from dimension
 * resources and drawn on a translucent black background. The switch shows and hides subtitles, and
 * the two buttons add or subtract 500 ms from the manager's delay. The prompt is redrawn from the
 * delay the manager reports, once at construction and again after each press.
 */
package com.baidu.bvideoviewsample1.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.bvideoviewsample1.R;
import com.baidu.cyberplayer.subtitle.SubtitleManager;

/**
 * 字幕设置弹窗：字幕开关和字幕相对视频的延迟（每次 0.5 秒）
 */
public class SubtitleSettingPopupWindow extends PopupWindow {

	/**
	 * One press changes the subtitle delay by half a second.
	 */
	private static final long DELAY_STEP_MS = 500;

	private final SubtitleManager mSubtitleManager;
	private final TextView mAdjustPrompt;

	public SubtitleSettingPopupWindow(Context context, SubtitleManager subtitleManager) {
		super(LayoutInflater.from(context).inflate(R.layout.subtitle_setting_layout, null),
				context.getResources().getDimensionPixelSize(R.dimen.subtitle_setting_width),
				context.getResources().getDimensionPixelSize(R.dimen.subtitle_setting_height), true);
		mSubtitleManager = subtitleManager;
		// A background drawable is set as well, since older platform versions need one before an
		// outside touch dismisses the window.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xcc000000));

		View content = getContentView();
		CompoundButton switchButton = (CompoundButton) content.findViewById(R.id.subtitle_switch);
		mAdjustPrompt = (TextView) content.findViewById(R.id.adjust_prompt);
		Button slowDown = (Button) content.findViewById(R.id.slow_down);
		Button speedUp = (Button) content.findViewById(R.id.speed_up);

		// Set before the listener is attached, so showing the initial state does not call
		// setVisible.
		switchButton.setChecked(mSubtitleManager.isVisible());
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSubtitleManager.setVisible(isChecked);
			}
		});
		slowDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slowing down adds a positive delay, so subtitles appear later.
				adjustDelay(DELAY_STEP_MS);
			}
		});
		speedUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustDelay(-DELAY_STEP_MS);
			}
		});
		showDelay();
	}

	private void adjustDelay(long stepMs) {
		// Reads the manager's current delay and adds the step, so presses accumulate; no bound is
		// applied here.
		mSubtitleManager.setDelay(mSubtitleManager.getDelay() + stepMs);
		showDelay();
	}

	private void showDelay() {
		// Shows seconds with a sign and one decimal: 1500 ms gives "+1.5 s" and -500 ms gives
		// "-0.5 s".
		mAdjustPrompt.setText(String.format("%+.1f s", mSubtitleManager.getDelay() / 1000f));
	}
}

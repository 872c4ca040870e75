/*
 * A view with the two basic constructors and nothing else; it draws nothing beyond the base View.
 */
package com.velrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度（PDF 下载页面只声明了这个类型的字段，进度用 ProgressDialog 显示）
 */
public class ProgressWheel extends View {

	public ProgressWheel(Context context) {
		super(context);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

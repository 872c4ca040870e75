/*
 * Lets page script in a WebView show or hide one view; each method posts the change to the
 * activity's UI thread, because JavascriptInterface calls arrive on a WebView background thread.
 */
package com.velrotra;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

public class YxtAppInterface {
	private Activity activity;
	private View view;

	public YxtAppInterface(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	// 隐藏标题栏方法
	@JavascriptInterface
	public void hideTitleBar(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		});
	}

	// 显示标题栏方法
	@JavascriptInterface
	public void showTitleBar(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	// 隐藏菜单栏方法
	@JavascriptInterface
	public void hideMenuBar(){
		// Same view as hideTitleBar, so both calls set it to GONE.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		});
	}

	// 显示菜单栏方法
	@JavascriptInterface
	public void showMenuBar(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}
}

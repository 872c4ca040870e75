/*
 * Shows an update prompt for a newer app version and starts the APK download when the user
 * confirms. The constructor only stores the version data; onCreate makes the window non-cancelable
 * and then builds one of two button layouts, chosen by isUpdate. Confirm buttons pass the URL to
 * DownloadApkService and set the "isupdating" preference. The dialog also registers as a listener
 * on its own UpdateManager. Status callbacks, which UpdateRunnable sends from its worker thread,
 * are posted to handler, so views and install are handled on the thread that built the dialog.
 */
package com.velrotra.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.util.SharedPreferencesUtil;

/**
 * 更新提示框
 */

public class UpdateDialog extends Dialog implements UpdateListener{
	private int versionCode;
	private String apkURL;
	private String apkDes;
	/**
	 * A value of 1 selects the forced layout with a single confirm button; any other value shows
	 * confirm and cancel.
	 */
	private int isUpdate;
	private Context context;
	private boolean isClick = false;
	private UpdateManager updateManager;
	private TextView update_progress_tv;
	private LinearLayout ll_force;
	private LinearLayout ll_normal;
	private TextView tv_confirm;
	private SharedPreferencesUtil spf;
	private TextView tv_cancle;
	private TextView tv_forceconfirm;
	
	/**
	 * Views are only found in onCreate, so view fields stay null until the dialog is first shown.
	 */
	public UpdateDialog(Context context, int versionCode, String apkURL, String apkDes, int isUpdate) {
		super(context, R.style.dialog_style);
		this.context = context;
		spf = new SharedPreferencesUtil(context);
		this.versionCode = versionCode;
		this.apkURL = apkURL;
		this.apkDes = apkDes;
		this.isUpdate = isUpdate;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		
		initDialog();
		initView();
		
		// cancel() uses this field, so cancel() may only run after onCreate has created the
		// manager.
		updateManager = new UpdateManager(context, versionCode, apkURL);
		updateManager.addListener(this);
	}
	/**
	 * msg.what carries the UpdateManager status; STATUS_RUNNING messages (percent in arg1) fall to
	 * default and leave the text unchanged.
	 */
	private Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case UpdateManager.STATUS_FINISHED:
				cancel();
				// cancel() first detaches this listener, then the file the manager wrote is handed
				// to the installer.
				App.installAPK(context, updateManager.getUpdateFile());
				
				break;
			case UpdateManager.STATUS_FAILED:
				cancel();
				break;
			case UpdateManager.STATUS_STARTED:
				update_progress_tv.setText(context.getResources().getString(R.string.update_start));
				break;
			default:
				break;
			}
		}
	};
	
	private void initView(){
		update_progress_tv = (TextView)findViewById(R.id.update_progress_tv);
		update_progress_tv.setText(apkDes);
		tv_confirm = (TextView)findViewById(R.id.confirm);
		tv_cancle = (TextView)findViewById(R.id.cancle);
		tv_forceconfirm = (TextView) findViewById(R.id.forceconfirm);
		ll_force = (LinearLayout) findViewById(R.id.ll_forceupdate);
		ll_normal = (LinearLayout) findViewById(R.id.ll_normalupdate);
		// Forced mode never dismisses on tap, and back and outside touches are disabled, so the
		// prompt stays up while the service downloads.
		if (isUpdate == 1) {
			ll_force.setVisibility(View.VISIBLE);
			tv_forceconfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					spf.putBoolean("isupdating", true);
					Intent intent = new Intent(context,DownloadApkService.class);
					intent.putExtra("url", apkURL);
					intent.putExtra("appName", "lecai.apk");
					context.startService(intent);
					Toast toast = Toast.makeText(context, "正在升级到最新应用,请稍等", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}else {
			ll_normal.setVisibility(View.VISIBLE);
			tv_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					spf.putBoolean("isupdating", true);
					Intent intent = new Intent(context,DownloadApkService.class);
					intent.putExtra("url", apkURL);
					intent.putExtra("appName", "lecai.apk");
					context.startService(intent);
					// Clearing this flag lets CheckVersion show the prompt again on a later check.
					spf.putBoolean("TAG_ISSHOW_UPDATE", false);
					dismiss();
				}
			});
			tv_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					spf.putBoolean("TAG_ISSHOW_UPDATE", false);
				}
			});
		}
	}
	
	/**
	 * dialog和背景设置
	 */
	private void initDialog(){
		//获取dialog的Window对象
		Window dialogWindow = getWindow();
		
		//设置大小
		dialogWindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//设置背景框居中
		dialogWindow.setGravity(Gravity.CENTER);

		//设置不可以在外部被取消
		setCanceledOnTouchOutside(false);
		//设置不可以被back键取消
		setCancelable(false);
		
	}
	@Override
	public void onStatusChanged(int status) {
		// The status becomes msg.what; arg1 and arg2 are unused here and set to zero.
		handler.obtainMessage(status, 0,0).sendToTarget();
	}
	@Override
	public void onPercentChanged(int percent) {
		// Percent travels in arg1 under the running status, e.g. 40% gives what = STATUS_RUNNING,
		// arg1 = 40.
		handler.obtainMessage(UpdateManager.STATUS_RUNNING, percent,0).sendToTarget();
	}
	@Override
	public void cancel() {
		// Removing the listener stops later download callbacks from reaching this closed dialog.
		super.cancel();
		updateManager.removeListener(this);
	}
}

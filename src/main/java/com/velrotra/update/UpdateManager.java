/*
 * Tracks one APK download's status and forwards its reports to registered listeners. The target
 * file is fixed at construction. beginDownload starts an UpdateRunnable on a new thread, and that
 * runnable calls notifyStatus and notifyPercent. Both update currentStatus and call every listener
 * on the reporting thread.
 */
package com.velrotra.update;

import android.content.Context;

import com.velrotra.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateManager {
	private int currentStatus;
	private File updateFile;
	private String apkURL;
	//取消
	public static final int STATUS_STOPED = -111;
	//失败
	public static final int STATUS_FAILED = -110;
	//开始
	public static final int STATUS_STARTED = 115;
	//进行中
	public static final int STATUS_RUNNING = 116;
	//完成
	public static final int STATUS_FINISHED = 117;
	/**
	 * Copy-on-write lets a listener remove itself during a callback, as UpdateDialog.cancel does,
	 * without breaking the loop that is notifying it.
	 */
	private List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();
	
	public UpdateManager(Context context, int versionCode, String apkURL) {
		this.apkURL = apkURL;
		updateFile = FileUtil.createSDCardFile(context, "lecai", "lecai.apk");
	}
	/**
	 * 获取更新文件
	 * @return
	 */
	public File getUpdateFile() {
		return updateFile;
	}
	/**
	 * 开始下载
	 */
	public void beginDownload(){
		// currentStatus starts at 0, so the first call proceeds. Calls while STARTED or RUNNING
		// are ignored; after FINISHED, FAILED or STOPED a new download starts.
		if(!isRunning()){
			try {
				// The status is set before the thread starts, so a second call made right away
				// already sees isRunning() true.
				currentStatus = STATUS_STARTED;
				notifyStatus(currentStatus);
				UpdateRunnable updateRunnable = new UpdateRunnable(this, apkURL, updateFile);
				new Thread(updateRunnable).start();
			} catch (Exception e) {
				e.printStackTrace();
				currentStatus = STATUS_FAILED;
				notifyStatus(currentStatus);
			}
		}
	}
	/**
	 * 下载状态是否正在下载
	 * @return
	 */
	public boolean isRunning(){
		return currentStatus == STATUS_RUNNING || currentStatus == STATUS_STARTED;
	}
	/**
	 * 添加更新监听接口
	 * @param listener
	 */
	public void addListener(UpdateListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	/**
	 * 移除更新监听接口
	 * @param listener
	 */
	public void removeListener(UpdateListener listener){
		listeners.remove(listener);
	}
	/**
	 * 通知状态改变
	 * @param status
	 */
	public void notifyStatus(int status){
		currentStatus = status;
		for(UpdateListener linstener:listeners){
			linstener.onStatusChanged(status);
		}
	}
	/**
	 * 通知百分比改变
	 * @param percent
	 */
	protected void notifyPercent(int percent){
		// Any percent report implies the download is running, even if no running status was sent
		// first.
		currentStatus = STATUS_RUNNING;
		for(UpdateListener linstener:listeners){
			linstener.onPercentChanged(percent);
		}
	}
}

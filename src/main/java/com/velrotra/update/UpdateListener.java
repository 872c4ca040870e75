package com.velrotra.update;

/**
 * 更新监听回调接口
 */
public interface UpdateListener {
	/**
	 * 当更新状态改变时回调
	 * @param status
	 */
	public void onStatusChanged(int status);
	/**
	 * 当更新百分比变化时回调
	 * @param percent
	 */
	public void onPercentChanged(int percent);
}

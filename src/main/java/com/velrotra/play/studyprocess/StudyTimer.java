/*
 * Counts study seconds on a java.util.Timer that ticks every 1000 ms, adding to the counts only
 * while not paused. play and pause flip isPause, and destroy zeroes both counters and cancels the
 * timer. Each counted tick reports both totals to the listener on the timer thread.
 */
package com.velrotra.play.studyprocess;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class StudyTimer implements Controller {

	/** 单位为秒 */
	public static final int ONEMINUTE = 120;
	private TimerTask timerTask;
	private Timer timer;
	private int studySecond = 0, totalStudySecond =0;
	/**
	 * Starts paused, so ticks are ignored until play() is called.
	 */
	private boolean isPause = true;
	private StudyTimerListener studyTimerListener;
	private static StudyTimer instance = new StudyTimer();

	private StudyTimer() {

	}

	public static StudyTimer getInstance() {
		if (instance == null) {
			return new StudyTimer();
		}
		return instance;
	}

	// 设置监听接口
	public void setStudyTimerListener(StudyTimerListener studyTimerListener) {
		this.studyTimerListener = studyTimerListener;
	}

	@Override
	public void create() {
		// A cancelled Timer cannot schedule again, which is why destroy nulls it and create builds
		// a new one.
		if (timer == null) {
			timer = new Timer();
		}
		// Cancelling any earlier task keeps a repeated create from running two counting tasks at
		// once.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timerTask == null) {
			timerTask = new TimerTask() {
				public void run() {
					if (!isPause) {
						// 非暂停状态，累加计时
						studySecond++;
						totalStudySecond++;
						Log.e("Studytime : ",""+studySecond);//默认是以秒为单位的
						// 将累计的学习秒数给到监听器
							if (studyTimerListener != null) {
								studyTimerListener.studySecond(totalStudySecond, studySecond);
							}
					}

				}
			};
		}
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	public void play() {
		isPause = false;
	}

	@Override
	public void pause() {
		isPause = true;
	}

	@Override
	public void destroy(int pageSize) {
		studySecond = 0;
		totalStudySecond = 0;
		isPause = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	public int getCurrentStudySecond() {
		return studySecond;
	}

	public int getCurrentTotalStudySecond() {
		return totalStudySecond;
	}


}

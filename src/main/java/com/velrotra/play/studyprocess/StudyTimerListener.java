/*
 * Callback contract that receives study timer ticks each second and each minute, with running
 * totals.
 */
package com.velrotra.play.studyprocess;

public interface StudyTimerListener {
	public void studySecond(int secondCount,int totalCount);
	public void studyOneMinute(int minuteCount,int totalCount,StudyTimerCallBack callBack);
	
}

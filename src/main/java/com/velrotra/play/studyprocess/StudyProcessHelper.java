/*
 * Connects the player activity to the shared StudyTimer. init builds the StudyProcessRequest,
 * create registers this helper as the timer's listener and schedules ticks, play and pause switch
 * counting on and off, and destroy posts the current counts before resetting the timer. Each
 * counted second is passed on to the OnProgressListener.
 */
package com.velrotra.play.studyprocess;

import android.content.Context;
import android.util.Log;

import com.velrotra.entity.StudyTimeModule;

public class StudyProcessHelper implements StudyTimerListener, Controller {

	private StudyTimer studyTimer;

	private StudyProcessRequest studyProcessRequest = null;
	private OnProgressListener onProgressListener;
	/**
	 * A single shared instance, so init and setOnProgressListener from a new activity replace the
	 * earlier request and listener.
	 */
	private static StudyProcessHelper instance = new StudyProcessHelper();
	
	public static StudyProcessHelper getInstance() {
		if (instance == null) {
			return new StudyProcessHelper();
		}
		return instance;
	}

	private StudyProcessHelper(){
		
	}

	public void init(Context context, String url, StudyTimeModule module) {
		studyProcessRequest = new StudyProcessRequest(context, url,module);
	}

	@Override
	public void studySecond(int totalStudySecond, int studySecond) {
		if(null != onProgressListener){
			onProgressListener.getCurrentProgress();
		}
	}

	@Override
	public void studyOneMinute(int totalStudySecond, int studySecond, StudyTimerCallBack callBack) {
		studyProcessRequest.postStudyProcess(totalStudySecond, studySecond);
	}


	@Override
	public void create() {
		Log.e("StudyProcessHelper---", "start");
		studyTimer = StudyTimer.getInstance();
		studyTimer.setStudyTimerListener(this);
		studyTimer.create();
	}

	@Override
	public void play() {
		Log.e("StudyProcessHelper---", "play");
		studyTimer.play();
	}

	@Override
	public void pause() {
		Log.e("StudyProcessHelper---", "pause");
		studyTimer.pause();
	}

	@Override
	public void destroy(int pageSize) {
		Log.e("StudyProcessHelper---", "destroy");
		// The counts are read before studyTimer.destroy, which zeroes them. init must have run
		// first, or studyProcessRequest is null.
		studyProcessRequest.postStudyProcess(studyTimer.getCurrentTotalStudySecond(), studyTimer.getCurrentStudySecond());
		studyTimer.destroy(pageSize);
	}

	public void setOnProgressListener(OnProgressListener listener){
		onProgressListener = listener;
	}

	public int getStudyTime(){
		return studyTimer.getCurrentStudySecond();
	}
}

/*
 * Declares success and failure callbacks, each taking no arguments.
 */
package com.velrotra.play.studyprocess;

public interface StudyTimerCallBack {
	void CallbackSuccess();
	void CallbackFail();
}

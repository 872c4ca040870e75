/*
 * Lazily starts one background HandlerThread and schedules repeating tasks on it, keyed by message
 * id. startPollTask removes any pending message with that id, then posts one delayed by the
 * interval. After each run, PollExecutorHandler posts the next one. stopPollTask removes the
 * pending message, which ends the chain.
 */
package com.velrotra.poll;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

public class PollWorker {
	private static PollWorker mPollHandler;
	private Context mContext;
	private PollExecutorHandler mHandler;

	private PollWorker(Context context) {
		mContext = context;
	}

	/**
	 * Only the context from the first call is kept; contexts passed later are ignored.
	 */
	public static PollWorker getInstance(Context context) {
		if (mPollHandler == null) {
			synchronized (PollWorker.class) {
				if (mPollHandler == null) {
					mPollHandler = new PollWorker(context);
				}
			}
		}

		return mPollHandler;
	}

	private void initHandler() {
		HandlerThread mHandlerThread = new HandlerThread(
				"poll_handler_thread");
		mHandlerThread.start();
		mHandler = new PollExecutorHandler(mContext, mHandlerThread.getLooper());
	}

	public void startPollTask(int taskId, long interval) {
		if (mHandler == null) {
			initHandler();
		}

		// Clearing first keeps at most one pending message per id, so calling start twice does not
		// run two chains in parallel.
		stopPollTask(taskId);
		mHandler.sendMessageDelayed(
				Message.obtain(mHandler, taskId, interval), interval);
	}

	public void stopPollTask(int taskId) {
		if (mHandler != null) {
			mHandler.removeMessages(taskId);
		}
	}
}

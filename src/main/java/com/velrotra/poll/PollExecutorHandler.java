/*
 * Runs on a background looper. For each message it sends a token-refresh broadcast, then reposts a
 * message with the same id and interval, delayed by that interval. This keeps one chain of
 * messages alive until PollWorker.stopPollTask removes it.
 */
package com.velrotra.poll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PollExecutorHandler extends Handler {

    private final String TAG = PollExecutorHandler.class.getSimpleName();

    private final Context context;
    public static final int TASK_REFRESH_TOKEN = 1;

    public PollExecutorHandler(final Context context, final Looper looper) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        Log.i(TAG, "--> handleMessage()");
        int taskId = msg.what;
        // msg.obj must be a boxed Long, which PollWorker.startPollTask supplies by autoboxing its
        // interval.
        long interval = (Long) msg.obj;
        // This runs on the poll thread, not the main thread.
        RefreshTokenHandler.getInstance(context).refreshToken();

        // send a message again with task id and an interval until stop.
        sendMessageDelayed(obtainMessage(taskId, interval), interval);
    }
}

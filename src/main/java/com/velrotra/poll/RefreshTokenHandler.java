/*
 * Singleton that starts and stops the repeating refresh poll through PollWorker. On each tick it
 * sends an implicit broadcast whose action is "ACTION_SEND". PollExecutorHandler calls
 * refreshToken on the poll thread, first after ALARM_DURATION and then once every ALARM_DURATION.
 */
package com.velrotra.poll;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RefreshTokenHandler {

    private static final String TAG = RefreshTokenHandler.class.getSimpleName();
    private static RefreshTokenHandler instance;
    private final Context context;

    private RefreshTokenHandler(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept, and that context is later used to send
     * broadcasts.
     */
    public static RefreshTokenHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (RefreshTokenHandler.class) {
                if (instance == null) {
                    instance = new RefreshTokenHandler(context);
                }
            }
        }

        return instance;
    }

    /**
     * 3600000 ms is one hour. 3600000 * 3 = 10,800,000, which fits in int, and dividing by 2 gives
     * 5,400,000 ms, or 90 minutes.
     */
    public  static final  long ALARM_DURATION = 3600000 * 3 / 2;

    public void initAlarmTask() {
        PollWorker.getInstance(context).startPollTask(PollExecutorHandler.TASK_REFRESH_TOKEN, ALARM_DURATION);
    }

    public void stopAlarmTask() {
        PollWorker.getInstance(context).stopPollTask(PollExecutorHandler.TASK_REFRESH_TOKEN);
    }

    public void refreshToken() {
        Log.d(TAG, "--> refreshToken()");
        Intent intent = new Intent("ACTION_SEND");
        context.sendBroadcast(intent);
    }
}

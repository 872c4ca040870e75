/*
 * An Android Service that keeps a native connection open for the signed-in owner and feeds its
 * messages to JMessageHandler. onStartCommand calls startSubscriber, which compares the owner's
 * id, endpoint, session key and token with the last values used and, when not connected, queues a
 * task on JMaxwellMainThread that builds and starts a MaxwellManager with this service as its
 * callback target. Callbacks from the native side then move the static connectState between not
 * connected, connecting and connected. on_failure tears the manager down and drives sign-in
 * retries, while on_notify pulls stored messages in batches. stateLock guards connectState, and
 * maxwellLock serialises creating and stopping the manager.
 */
package io.bravitra.maxwell.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.bravitra.maxwell.common.JMaxwellConfig;
import io.bravitra.maxwell.listener.JMaxwellListenerInterface;
import io.bravitra.maxwell.manager.JMaxwellManager;
import io.bravitra.maxwell.manager.JMessageHandler;
import io.bravitra.maxwell.swig.MaxwellManager;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.eventbus.common.EventInitialFinish;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellFailed;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnConnect;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnLoading;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellUnConnect;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.initial.presenter.InitialPresenter;

import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class JMaxwellService extends Service implements JMaxwellListenerInterface {

    /**
     * connected sate
     */
    public static final int CONNECT_NOT_CONNECTED = 1;
    public static final int CONNECT_CONNECTING = 2;
    /**
     * NOT_CONNECTED becomes CONNECTING in startSubscriber, CONNECTED on a heartbeat or
     * on_connected, and returns to NOT_CONNECTED on failure, stop, an identity change or a
     * heartbeat timeout.
     */
    public static final int CONNECT_CONNECTED = 3;

    
    /**
     * maxwell sync states
     */
    public static final int MAXWELL_STATE_UNDEFINE = 0;
    /**
     * Set only by on_notify (type 2 gives SYNC_START, type 3 gives SYNC_END) and stays UNDEFINE
     * until the first such notification.
     */
    public static final int MAXWELL_STATE_SYNC_START = 1;
    public static final int MAXWELL_STATE_SYNC_END = 2;

    private static final String TAG = JMaxwellService.class.getSimpleName();
    /**
     * Caps consecutive sign-in retries in on_failure; since each retry first sleeps
     * RETRY_WAIT_TIME (1000 ms), the cap spans at least 7200 s of waiting before the sign-out
     * branch is reached.
     */
    private static final int MAX_RETRY_TIME = 7200;
    private static final int RETRY_WAIT_TIME = 1000;

    /**
     * Static, so every instance of the service shares it; startSubscriber, on_failure,
     * stopSubscriber and the connect callbacks change connectState while holding it.
     */
    private static Lock stateLock = new ReentrantLock();
    private static int connectState = JMaxwellService.CONNECT_NOT_CONNECTED;
    private static int maxwellState = JMaxwellService.MAXWELL_STATE_UNDEFINE;
    /**
     * Identity used for the most recent connect attempt; startSubscriber compares current values
     * against these, and the queued start task validates these fields rather than its captured
     * locals.
     */
    private static long lastUserId = -1;
    private static String lastEndPoint = "";
    private static String lastSessionKey = "";
    private static String lastRememberToken = "";
    /**
     * Id of the last message handed to the handler; a value of 0 or less makes the next fetch use
     * the form without an id, and each new connection resets it to -1.
     */
    private static long lastReceiveMsgID = -1;
    private static MaxwellManager maxwellManager = null;

    /**
     * Per-instance lock held while the shared maxwellManager is stopped, replaced or created
     * inside queued tasks.
     */
    private ReentrantLock maxwellLock = new ReentrantLock();

    /**
     * Sign-in retries since the last success; each heartbeat and each onStartCommand resets it to
     * 0.
     */
    private int tryToLoginTimes = 0;

    public static int getConnectState() {
        return connectState;
    }

    public static int getMaxwellState() {
        return maxwellState;
    }

    public JMaxwellService() {
        super();
    }


    /**
     * This is responsible to start maxwell
     */
    private void startSubscriber() {
        final long userId = Owner.getInstance().getId();
        final String endPoint = JMaxwellConfig.getMaxWellEndPoint();
        final String sessionKey = Owner.getInstance().getSessionKey();
        final String rememberToken = Owner.getInstance().getToken();


        stateLock.lock();
        try {
            // Any change in user, endpoint, session key or token forces a reconnect even when
            // already connected or connecting, e.g. after a new session key is stored.
            if (userId != lastUserId || !endPoint.equals(lastEndPoint) || !sessionKey.equals(lastSessionKey) || !rememberToken.equals(lastRememberToken)) {
                Logger.d(TAG, "user state change lead connect state change to CONNECT_NOT_CONNECTED!");
                connectState = JMaxwellService.CONNECT_NOT_CONNECTED;
            }

            // The timestamp is persisted by on_send_heartbeat, on_notify and on_connected; if the
            // state is connected but the last beat is older than 50000 ms, e.g. 60 s ago, it is
            // treated as stale. A missing preference reads as 0, which always counts as timed out.
            long lastHeartBeat = PrefConfig.getLong("maxwell_last_heart_beat", 0L);
            if (connectState == JMaxwellService.CONNECT_CONNECTED
                    && System.currentTimeMillis() - lastHeartBeat > 50000) {
                //heartbeat timeout so think should reconnect
                Logger.d(TAG, "heartbeat time out so change connect state to CONNECT_NOT_CONNECTED!");
                connectState = JMaxwellService.CONNECT_NOT_CONNECTED;
            }


            Logger.d(TAG, "start maxwell client now, current connect state:" + connectState);
            // Only NOT_CONNECTED starts anything; CONNECTING or CONNECTED leave the existing
            // connection alone, so repeated start commands do not build a second manager.
            switch (connectState) {
                case JMaxwellService.CONNECT_NOT_CONNECTED:

                    // The state and the last* fields are written while stateLock is still held and
                    // before the task runs, so a concurrent call already sees CONNECTING and
                    // skips.
                    connectState = JMaxwellService.CONNECT_CONNECTING;

                    lastUserId = userId;
                    lastEndPoint = endPoint;
                    lastSessionKey = sessionKey;
                    lastRememberToken = rememberToken;

                    Logger.d(TAG, "sessionKey valid: " + CommonUtil.isValid(sessionKey) + ", remember token valid:" + CommonUtil.isValid(rememberToken));
                    JMaxwellMainThread.addTask(new Runnable() {
                        @Override
                        public void run() {
                            Logger.v(TAG, "start subscriber, userId:" + userId + ", dataPath:" +
                                    JMaxwellManager.getDatabasePath(userId) + ", endpoint:" + endPoint);

                            //start to create subscribe
                            maxwellLock.lock();
                            try {
                                // A previous manager is stopped and dropped before the new one is
                                // created, so the old one is not left running.
                                if (maxwellManager != null) {
                                    maxwellManager.stop();
                                    maxwellManager = null;
                                }

                                // Missing identity is reported through on_failure; because the
                                // state is CONNECTING here, on_failure resets it and takes the
                                // retry path instead of ignoring the call.
                                if (lastUserId < 0 || !CommonUtil.isValid(lastEndPoint) || !CommonUtil.isValid(lastSessionKey)) {
                                    JMaxwellService.this.on_failure(-1, "lastUserID:" + lastUserId + ", lastEndpoint:" + lastEndPoint + ", lastSessionKey valid:" + CommonUtil.isValid(lastSessionKey) + " may not correct");
                                    return;
                                }
                                // Each new connection reads messages from the start of its store.
                                lastReceiveMsgID = -1;

                                maxwellManager = new MaxwellManager();
                                maxwellManager.setLoggerListener(JMaxwellManager.getMaxwellLogListener());
                                // The shared callback adapter now forwards every native callback
                                // to this service instance.
                                maxwellManager.setListener(JMaxwellManager.getMaxwellListener(JMaxwellService.this));

                                maxwellManager.setEndpoint(endPoint);
                                maxwellManager.setSessionId(userId, sessionKey);
                                maxwellManager.setDataBasePath(JMaxwellManager.getDatabasePath(userId));

                                // Without global initial data for the owner, any old database file
                                // is deleted and start gets false, and the service registers with
                                // EventDelegate so onEvent(EventInitialFinish) can later call
                                // start_sync; otherwise the existing store is kept and start gets
                                // true.
                                if (!InitialLogic.hasGlobalInitial(Owner.getInstance().getId())) {
                                	if (FileUtil.isFileExist(JMaxwellManager.getDatabasePath(userId))) {
                                		FileUtil.deleteFile(JMaxwellManager.getDatabasePath(userId));
                                	}
                                    maxwellManager.start("", false);
                                    EventDelegate.register(JMaxwellService.this);
                                } else {
                                    Logger.v(TAG, "start");
                                    maxwellManager.start("", true);
                                }

                            } finally {
                                maxwellLock.unlock();
                            }
                        }
                    });

                    break;
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void on_failure(int errcode, String errmsg) {
        // Called through the callback adapter and also directly from the start and message tasks
        // in this class.
        Logger.e(TAG, "onFailure:" + errmsg + ", retry time:" + tryToLoginTimes);

        stateLock.lock();
        try {
            // Only the first failure while connecting or connected schedules a teardown; later
            // failures before a new start find NOT_CONNECTED and do nothing.
            if (connectState != JMaxwellService.CONNECT_NOT_CONNECTED) {
                connectState = JMaxwellService.CONNECT_NOT_CONNECTED;
                JMaxwellMainThread.addTask(new Runnable() {
                    @Override
                    public void run() {
                        Logger.v(TAG, "stop subscriber");
                        maxwellLock.lock();
                        try {
                            if (maxwellManager != null) {
                                maxwellManager.stop();
                                maxwellManager = null;
                            }

                            EventDelegate.unregister(JMaxwellService.this);

                        } finally {
                            maxwellLock.unlock();
                        }

                        // After teardown each failure waits RETRY_WAIT_TIME (1000 ms) before
                        // choosing a retry branch.
                        try {
                            Thread.sleep(RETRY_WAIT_TIME);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                        // A non-zero InitialPresenter state skips retrying and only reports
                        // failure; below the cap a sign-in is requested, and its failure callback
                        // also reports failure.
                        if (InitialPresenter.getInstance().getState() != 0) {
                            EventDelegate.sendEventMsg(new EventMaxwellFailed());
                        } else if (tryToLoginTimes < MAX_RETRY_TIME) {
                            RESTClient.getInstance().signIn(true, new AsyncCallback() {
                                @Override
                                public void onFailure(int errorCode) {
                                    EventDelegate.sendEventMsg(new EventMaxwellFailed());
                                }
                            });

                            // Counted when the sign-in is requested, not when it fails; only a
                            // later heartbeat or onStartCommand resets it.
                            tryToLoginTimes++;

                            EventDelegate.sendEventMsg(new EventMaxwellUnConnect());

                        } else {

                        	 // Once the cap is reached, the token is marked invalid before signing
                        	 // out, so repeated failures after that sign the user out only while
                        	 // the token is still valid.
                        	 if (RESTClient.getInstance().isTokenValid()) {
                                 RESTClient.getInstance().setTokenValid(false);
                                 Logger.d(TAG, "sign in failure, so current user has to sign off");
                                 StarfishSDKApplication.getInstance().onSignOut(ErrorConfig.ErrorMessage.EC_CLIENT_CONNECT_INTERRUPT.getErrorCode());
                             }

                            EventDelegate.sendEventMsg(new EventMaxwellFailed());
                        }
                    }
                });
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void on_send_heartbeat() {
        Logger.v(TAG, "on_send_heartbeat");

        //should set if maxwell is in a heart beat manner
        PrefConfig.setLong("maxwell_last_heart_beat", System.currentTimeMillis());

        // A heartbeat also sets CONNECTED, so the state is correct even without a preceding
        // on_connected.
        stateLock.lock();
        try {
            connectState = JMaxwellService.CONNECT_CONNECTED;
        } finally {
            stateLock.unlock();
        }

        // Each heartbeat restores the full retry budget and calls startSipService on the
        // application.
        tryToLoginTimes = 0;

        StarfishSDKApplication.getInstance().startSipService();
    }

    @Override
    public void on_notify(int type) {
        // Any notification counts as liveness and refreshes the timestamp that startSubscriber
        // checks against 50000 ms.
        PrefConfig.setLong("maxwell_last_heart_beat", System.currentTimeMillis());
        Logger.v(TAG, "on_notify, type:" + type);
        // Type 0 is only logged, 1 starts fetching messages, and 2 and 3 mark sync start and end;
        // other values do nothing.
        if (type == 0) {
            Logger.v(TAG, "on_notify, undefined!");
        } else if (type == 1) {
            Logger.v(TAG, "on_notify, receive message!");
            JMaxwellMainThread.addTask(new Runnable() {
                @Override
                public void run() {
                    String msgs = "";
                    int count = 0;
                    long beginTime = System.currentTimeMillis();
                    // The task runs later, so the manager may have been stopped meanwhile; then
                    // nothing is read.
                    if (maxwellManager == null) {
                        return;
                    }
                    // Requests a batch with 100L, also passing lastReceiveMsgID once it is
                    // positive.
                    if (lastReceiveMsgID <= 0) {
                        msgs = maxwellManager.getMsgs(100L);
                    } else {
                        msgs = maxwellManager.getMsgs(lastReceiveMsgID, 100L);
                    }
                    // Batches are drained only while connected and a user is signed in; a teardown
                    // or sign-out between batches ends the loop.
                    while (CommonUtil.isValid(msgs)
                            && connectState == JMaxwellService.CONNECT_CONNECTED
                            && Owner.getInstance().getId() > 0) {
                        try {
                            JSONArray msgArrayJson = new JSONArray(msgs);
                            boolean processMsgSuccess = true;
                            for (int i = 0; i < msgArrayJson.length(); i ++) {
                                count++;
                                JSONObject msgJson = msgArrayJson.getJSONObject(i);
                                long msgID = -1;

                                if (!msgJson.isNull("id")) {
                                    msgID = msgJson.getLong("id");
                                }
                                if (!msgJson.isNull("created_at")) {
                                    msgJson.getLong("created_at");
                                }

                                if (!msgJson.isNull("payload")) {
                                    String payload = msgJson.getString("payload");
                                    long processBegin = System.currentTimeMillis();
                                    // Messages are handed over only while both a user and a
                                    // current org are set; otherwise the batch stops at this
                                    // message and processMsgSuccess becomes false.
                                    if (Owner.getInstance().getId() > 0 && OrgPool.getInstance().getCurrentOrgID() > 0) {
                                        JMessageHandler.receiveMaxWell(StarfishSDKApplication.getContext(), payload);
                                         Logger.v(TAG, "[processMessage] process time:" + (System.currentTimeMillis() - processBegin));
                                    } else {
                                        processMsgSuccess = false;
                                        break;
                                    }
                                }

                                // count restarts every 100 messages, so each timing log covers one
                                // block of 100.
                                if (count == 100) {
                                    long endTime = System.currentTimeMillis();
                                    Logger.v(TAG, "count:" + count + ", time:" + (endTime - beginTime));
                                    count = 0;
                                    beginTime = System.currentTimeMillis();
                                }

                                // Set after each message, so a message without "id" stores -1 and
                                // the next fetch uses the form without an id.
                                lastReceiveMsgID = msgID;
                            }
                            
                            // Re-checked after the loop because the user or org may have been
                            // cleared while the last message was processed.
                            if (!(Owner.getInstance().getId() > 0 && OrgPool.getInstance().getCurrentOrgID() > 0)) {
                                processMsgSuccess = false;
                            }
                            
                            // processed messages are removed later on the maxwell main thread
                            final int length = msgArrayJson.length();
                            // After a 2000 ms timer, removal is queued with this batch's full
                            // length, e.g. 100 for a full batch.
                            if (processMsgSuccess) {
                                if (msgArrayJson.length() > 0) {
                                    TimerUtil.addTask(new TimerTask() {
                                        @Override
                                        public void run() {
                                            JMaxwellMainThread.addTask(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (maxwellManager == null) {
                                                        return;
                                                    }
                                                    Logger.v(TAG, "remove msgs length:" + length);
                                                    maxwellManager.removeMsgs(length);
                                                }
                                            });
                                        }
                                    }, 2000L);
                                }

                                
                                if (lastReceiveMsgID <= 0) {
                                    msgs = maxwellManager.getMsgs(100L);
                                } else {
                                    msgs = maxwellManager.getMsgs(lastReceiveMsgID, 100L);
                                }
                                
                                // An empty next batch ends the loop; otherwise it waits length ×
                                // 20 ms first, e.g. 100 messages give 2000 ms, matching the delay
                                // of the pending removal.
                                JSONArray newMsgArrayJson = new JSONArray(msgs);
                                if (newMsgArrayJson.length() == 0) {
                                    break;
                                } else {
                                    Thread.sleep(length * 20);
                                }
                                
                            } else {
                                // A missing user or org is treated as a connection failure:
                                // on_failure tears down the manager, and this batch is never
                                // removed.
                                JMaxwellService.this.on_failure(-1, "currentUserID:"
                                        + Owner.getInstance().getId() + ", currentOrgID:"
                                        + OrgPool.getInstance().getCurrentOrgID() + ", lastEndpoint:"
                                        + lastEndPoint + ", lastSessionKey valid:" + CommonUtil.isValid(lastSessionKey)
                                        + " may not correct");
                                break;
                            }

                        } catch (Exception e) {
                            // A parse or processing error is logged, and msgs is cleared before
                            // the loop condition is tested again.
                            Logger.logException(e);
                            msgs = "";
                        }
                    }

                    long endTime = System.currentTimeMillis();
                    Logger.v(TAG, "count:" + count + ", time:" + (endTime - beginTime));
                }
            });
        } else if (type == 2) {
            Logger.v(TAG, "on_notify, sync start!");

            // Sync start and end send the same event type, so only maxwellState tells them apart.
            maxwellState = JMaxwellService.MAXWELL_STATE_SYNC_START;
            EventDelegate.sendEventMsg(new EventMaxwellOnLoading());

        } else if (type == 3) {
            Logger.v(TAG, "on_notify, sync stop!");

            maxwellState = JMaxwellService.MAXWELL_STATE_SYNC_END;

            EventDelegate.sendEventMsg(new EventMaxwellOnLoading());
        }
    }

    @Override
    public void on_connected() {
        Logger.v(TAG, "on_connected");

        // Connection also seeds the heartbeat timestamp, so startSubscriber's 50000 ms check
        // counts from now.
        PrefConfig.setLong("maxwell_last_heart_beat", System.currentTimeMillis());
        stateLock.lock();
        try {
            connectState = JMaxwellService.CONNECT_CONNECTED;
        } finally {
            stateLock.unlock();
        }

        EventDelegate.sendEventMsg(new EventMaxwellOnConnect());
    }

    /**
     * Static, so it works through the static maxwellManager; the queued task acts only when
     * connected and when global initial data has not been loaded for the owner.
     */
    public static void adjustToLatest() {
        JMaxwellMainThread.addTask(new Runnable() {
            @Override
            public void run() {
                if (connectState == JMaxwellService.CONNECT_CONNECTED) {
                    if (!InitialLogic.hasGlobalInitial(Owner.getInstance().getId())) {
                        Logger.v(TAG, "adjust to latest");
                        maxwellManager.adjust_to_latest();
                    }
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        
        // Teardown is queued, so the native manager may still be stopping after super.onDestroy
        // returns.
        stopSubscriber();

        super.onDestroy();
    }

    /**
     * Delivered only after startSubscriber registered this service in the branch without global
     * initial data; it queues start_sync(1) on the current manager, if there is one.
     */
    public void onEvent(EventInitialFinish event) {

        Logger.v(TAG, "receive initial finish");

        JMaxwellMainThread.addTask(new Runnable() {
            @Override
            public void run() {
                if (maxwellManager != null) {
                    Logger.v(TAG, "start_sync");
                    maxwellManager.start_sync(1);
                }
            }
        });
    }

    private void stopSubscriber() {
        stateLock.lock();
        try {
            // Uses the same guard as on_failure but with no retry or sign-in, so stopping an
            // already disconnected service does nothing.
            if (connectState != JMaxwellService.CONNECT_NOT_CONNECTED) {
                connectState = JMaxwellService.CONNECT_NOT_CONNECTED;
                JMaxwellMainThread.addTask(new Runnable() {
                    @Override
                    public void run() {
                        Logger.v(TAG, "stop subscriber");
                        maxwellLock.lock();
                        try {
                            if (maxwellManager != null) {
                                maxwellManager.stop();
                                maxwellManager = null;
                            }

                            EventDelegate.unregister(JMaxwellService.this);
                        } finally {
                            maxwellLock.unlock();
                        }
                    }
                });
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);
        // A fresh start command clears the retry count before connecting.
        tryToLoginTimes = 0;
        startSubscriber();

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

}

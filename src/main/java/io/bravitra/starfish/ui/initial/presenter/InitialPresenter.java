/*
 * Runs the first full data load after login as a state machine held in one process-wide instance.
 * beginInitial checks the network, claims the state under stateLock, starts a once-a-second timer
 * that moves the shown progress toward a per-stage ceiling, and then waits for the server
 * connection. Each fetch's completion callback calls continueInitial, which reads the current
 * state, advances it, resets the progress range and starts the next fetch. The per-organization
 * stages send one request per organization and count replies in a map under resultLock. Any
 * failure goes through initialError, which sets STATE_ERROR so that a later beginInitial can
 * retry.
 */
package io.bravitra.starfish.ui.initial.presenter;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.eventbus.common.EventInitialFinish;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellFailed;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnConnect;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellUnConnect;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.manager.server.AdminManager;
import io.bravitra.starfish.logic.manager.server.AppAccountManager;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.manager.server.OrgManager;
import io.bravitra.starfish.logic.manager.server.SystemMessageManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.SystemMessagePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a process-wide presenter for the first data load. It connects to the server, then runs
 * six fetch stages in order, one at a time. It reports progress, error or completion to one
 * IViewListener.
 */
public class InitialPresenter {

    /**
     * Values of state. Only NOT_BEGIN and ERROR let beginInitial start a run. Each STEP value
     * names the fetch now in flight, so STATE_STEP_1 means the organization list is being fetched.
     */
    public static final int STATE_NOT_BEGIN = 0;
    public static final int STATE_ERROR = -1;
    public static final int STATE_MAXWELL_CONNECTING = 1;
    public static final int STATE_STEP_1 = 2;
    public static final int STATE_STEP_2 = 3;
    public static final int STATE_STEP_3 = 4;
    public static final int STATE_STEP_4 = 5;
    public static final int STATE_STEP_5 = 6;
    /**
     * Set while system messages are fetched. The continueInitial call that then finds this state
     * runs the completion work and puts state back to STATE_NOT_BEGIN.
     */
    public static final int STATE_STEP_END = 100;

    private static final String TAG = InitialPresenter.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned unchanged afterward.
     */
    private static InitialPresenter sInstance;

    /**
     * Transitions happen under stateLock. getState reads it without the lock.
     */
    private int state = STATE_NOT_BEGIN;
    private Lock stateLock = new ReentrantLock();
    private IViewListener viewListener;
    /**
     * Set by showErrorLayout and cleared at the start of beginInitial. While it is true,
     * updateProgress drops timer ticks so they do not replace the error view.
     */
    private boolean isShowError = false;

    /**
     * currentProgress is the value the timer shows. maxProgress is the ceiling for the running
     * stage. Each stage sets current to the previous ceiling and raises the ceiling, and the timer
     * adds one per second up to it. For example, step 2 sets 20 and 35, so a slow hierarchy fetch
     * shows 20, 21, … and stops at 35.
     */
    private int currentProgress, maxProgress;
    private Timer timer = null;

    /**
     * Serializes the callbacks of one per-organization stage, so the size check and the
     * all-success scan see the whole map. One lock serves every stage because stages run one after
     * another.
     */
    private Lock resultLock = new ReentrantLock();

    public static InitialPresenter getInstance() {
        if (sInstance == null) {
            sInstance = new InitialPresenter();
        }
        return sInstance;
    }

    /**
     * Read without taking stateLock.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Registers for the event bus so the onEvent methods get connection events. It must run before
     * beginInitial waits for a connect event, and its listener receives every progress, error and
     * completion call.
     */
    public void init(IViewListener listener) {
        this.viewListener = listener;
        EventDelegate.register(this);
    }

    /**
     * Stops the timer, unregisters from events and drops the view. State is reset only while still
     * waiting for the connection, so beginInitial can start over. A run already in a fetch stage
     * keeps its state and finishes with no view to report to.
     */
    public void onDestroy() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        EventDelegate.unregister(this);
        this.viewListener = null;
        stateLock.lock();
        try {
            if (this.state == STATE_MAXWELL_CONNECTING) {
                this.state = STATE_NOT_BEGIN;
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * synchronized serializes concurrent calls. The state check below still decides whether a run
     * starts.
     */
    public synchronized void beginInitial() {
        // 初始进度条正在显示，如果无网络，直接显示失败
        isShowError = false;
        // With neither Wi-Fi nor mobile data, initialError also sets STATE_ERROR, so the next call
        // passes the state check.
        if (!StarfishSDKApplication.getIsWifiConnected()
                && !StarfishSDKApplication.getIsGPRSConnected()) {
            initialError();
            return;
        }

        stateLock.lock();
        try {
            // A run already connecting or fetching is left alone, so repeated calls do not start a
            // second pipeline.
            if (this.state != STATE_NOT_BEGIN && this.state != STATE_ERROR) {
                // 在开始及失败时才能启动
                return;
            }
            // Claimed before the service starts, so an early connect event finds
            // STATE_MAXWELL_CONNECTING and is accepted.
            this.state = STATE_MAXWELL_CONNECTING;
        } finally {
            stateLock.unlock();
        }

        StarfishSDKApplication.getInstance().startJMaxwellService();
        // The range starts at 0 to 0, so the first tick shows 0 until a ceiling is set below.
        this.currentProgress = 0;
        this.maxProgress = 0;
        updateProgress(0);
        // Cancels any earlier timer so only one timer ticks at a time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first tick runs at once, then one runs every 1000 ms on the timer's own thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Clamps the value down to the ceiling first, then steps one unit toward it. For
                // example, current 38 with max 40 shows 39, then 40, then stays at 40.
                if (currentProgress > maxProgress) {
                    currentProgress = maxProgress;
                }
                if (currentProgress < maxProgress) {
                    currentProgress++;
                }
                updateProgress(currentProgress);
            }
        }, 0L, 1000L);
        // 3: 已连接服务器
        if (JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED) {
            // When already connected, the connect event is not awaited and the first stage starts
            // at once.
            JMaxwellService.adjustToLatest();
            continueInitial();
        } else {
            // Gives the bar a 0 to 10 range to move through while the connection is pending.
            adjustMaxProgress(10);
            // 等待EventMaxwellOnConnect，EventMaxwellUnConnect，EventMaxwellFailed
        }
    }

    /**
     * 继续获取初始数据
     */
    private void continueInitial() {
        // Each call makes exactly one transition from the state left by the previous call, so each
        // completed stage must call it once. Extra calls would skip a stage.
        stateLock.lock();
        try {
            switch (this.state) {
            case STATE_MAXWELL_CONNECTING:
                // 连接服务器成功，开始初始请求
                Logger.v(TAG, "begin");
                this.state = STATE_STEP_1;
                // Current is not reset here, so the bar continues from wherever the connect wait
                // left it, up to 10, toward 15.
                adjustMaxProgress(15);
                fetchOrgInfo();
                break;
            case STATE_STEP_1:
                // 已经更新组织列表，开始更新所有组织的管理员列表
                Logger.v(TAG, "step 1");
                this.state = STATE_STEP_2;
                // Ceilings over the run are 15, 20, 35, 40, 90, 99 and 100. Each stage starts at
                // the previous ceiling, so the bar never jumps backward between stages.
                adjustCurProgress(15);
                adjustMaxProgress(20);
                fetchAllOrgAdmin();
                break;
            case STATE_STEP_2:
                // 已经更新所有组织的管理员列表，开始更新所有组织的架构列表
                Logger.v(TAG, "step 2");
                this.state = STATE_STEP_3;
                adjustCurProgress(20);
                adjustMaxProgress(35);
                fetchAllOrgHierarchy();
                break;
            case STATE_STEP_3:
                // 已经更新所有组织的架构列表，开始获取所有的群组列表
                Logger.v(TAG, "step 3");
                this.state = STATE_STEP_4;
                adjustCurProgress(35);
                adjustMaxProgress(40);
                fetchAllGroup();
                break;
            case STATE_STEP_4:
                // 已经获取所有的群组列表，获取所有会话的消息
                Logger.v(TAG, "step 4");
                this.state = STATE_STEP_5;
                adjustCurProgress(40);
                // The conversation stage gets the widest span, 40 to 90, so the bar can keep
                // moving for up to 50 ticks while it runs.
                adjustMaxProgress(90);
                fetchAllConversation();
                break;
            case STATE_STEP_5:
                // 已经获取所有会话的消息
                Logger.v(TAG, "step 5");
                this.state = STATE_STEP_END;
                adjustCurProgress(90);
                adjustMaxProgress(99);
                // The system messages (invitations) come last; their completion calls
                // continueInitial, which may run while stateLock is still held (a ReentrantLock).
                fetchAllSystemMessage();
                break;
            case STATE_STEP_END:
                // 初始工作完成
                adjustCurProgress(100);
                adjustMaxProgress(100);
                Logger.v(TAG, "end");
                // 发送初始成功事件
                EventDelegate.sendEventMsg(new EventInitialFinish());
                // Records completion for the owner as a whole, then for each organization the pool
                // lists now.
                InitialLogic.setGlobalInitial(Owner.getInstance().getId());
                ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
                for (Organization org : allOrgList) {
                    InitialLogic.setOrgInitial(Owner.getInstance().getId(), org.getId());
                }
                // The view hears of completion before state returns to STATE_NOT_BEGIN.
                showInitialComplete();
                this.state = STATE_NOT_BEGIN;
                // 获取应用助手推送消息
                AppAccountManager.getPushAppHelperMessages(OrgPool.getInstance().getCurrentOrgID(), null);
                break;
            // Reached when state is NOT_BEGIN or ERROR, for example a late callback after
            // initialError. Nothing changes then.
            default:
                break;
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 获取所有组织列表
     */
    private void fetchOrgInfo() {
        // Clears the user-level organization table before the request, even if the request then
        // fails.
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            daoSession.getOrganizationDao().deleteAll();
        }
        OrgManager.fetchOrgList(Owner.getInstance().getId(), new AsyncCallback() {

            @Override
            public void onSuccess(String strJsonData) {
                // 删除所有原数据
                ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
                for (Organization organization : allOrgList) {
                    // Per-organization tables are cleared for each organization OrgPool lists when
                    // the reply arrives, before the next stage refills them.
                    DaoSession daoSession = DatabaseManager.getUserOrgSession(organization.getId());
                    if (daoSession != null) {
                        daoSession.getAdminDao().deleteAll();
                        daoSession.getDepartmentDao().deleteAll();
                        daoSession.getDiscussionGroupDao().deleteAll();
                        daoSession.getExternalContactDao().deleteAll();
                        daoSession.getMemberDao().deleteAll();
                        daoSession.getConversationDao().deleteAll();
                        daoSession.getUnreadMessageDao().deleteAll();
                        daoSession.getReadFeedbackDao().deleteAll();
                        daoSession.getUnreadMessageDao().deleteAll();
                        daoSession.getUploadFileDao().deleteAll();
                    }
                }
                // Moves from STATE_STEP_1 to the admin stage.
                continueInitial();
            }

            @Override
            public void onFailure(int errorCode) {
                initialError();
            }
        });
    }

    /**
     * Sends one admin request per organization. Replies are recorded by organization ID, and the
     * reply that brings the map size up to the list size decides the outcome. For example, with
     * three organizations replying true, false, true, the third reply finds a false and calls
     * initialError. Counting by distinct keys assumes each organization ID appears once in the
     * list.
     */
    private void fetchAllOrgAdmin() {
        ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
        final HashMap<Long, Boolean> result = new HashMap<Long, Boolean>();
        // When the check on the list fails, no requests are sent and the stage ends at once
        // through continueInitial.
        if (CommonUtil.isValid(allOrgList)) {
            for (Organization org : allOrgList) {
                final long orgID = org.getId();
                AdminManager.getAdministrators(orgID, new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        resultLock.lock();
                        try {
                            result.put(orgID, true);
                            // Compares against the list read when the stage began, not the pool's
                            // current list.
                            if (result.size() == allOrgList.size()) {
                                boolean allSuccess = true;
                                for (long orgKey : result.keySet()) {
                                    if (!result.get(orgKey)) {
                                        allSuccess = false;
                                        break;
                                    }
                                }
                                // All entries true means every organization succeeded, so exactly
                                // one callback, the last, advances the state.
                                if (allSuccess) {
                                    // 全部完成
                                    continueInitial();
                                } else {
                                    initialError();
                                }
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        resultLock.lock();
                        try {
                            result.put(orgID, false);
                            // A failure ends the stage only if it is the last reply. Otherwise
                            // earlier or later successes still arrive, and the last one's scan
                            // finds this false.
                            if (result.size() == allOrgList.size()) {
                                // 全部完成，无需判断
                                initialError();
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }
                });
            }
        } else {
            // 没有组织数据
            continueInitial();
        }
    }

    /**
     * Same fan-out and counting as the admin stage, but it requests each organization's hierarchy
     * with the owner's ID.
     */
    private void fetchAllOrgHierarchy() {
        long userID = Owner.getInstance().getId();
        ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
        final HashMap<Long, Boolean> result = new HashMap<Long, Boolean>();
        if (CommonUtil.isValid(allOrgList)) {
            for (Organization org : allOrgList) {
                final long orgID = org.getId();
                OrgManager.fetchOrgHierarchy(orgID, userID, new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        resultLock.lock();
                        try {
                            result.put(orgID, true);
                            if (result.size() == allOrgList.size()) {
                                boolean allSuccess = true;
                                for (long orgKey : result.keySet()) {
                                    if (!result.get(orgKey)) {
                                        allSuccess = false;
                                        break;
                                    }
                                }
                                if (allSuccess) {
                                    // 全部完成
                                    continueInitial();
                                } else {
                                    initialError();
                                }
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        resultLock.lock();
                        try {
                            result.put(orgID, false);
                            if (result.size() == allOrgList.size()) {
                                // 全部完成，无需判断
                                initialError();
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }
                });
            }
        } else {
            // 没有组织数据
            continueInitial();
        }
    }

    /**
     * Same fan-out and counting, requesting each organization's group list with 1 and
     * Integer.MAX_VALUE as the numeric arguments.
     */
    private void fetchAllGroup() {
        ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
        // A concurrent map is used, but reads and writes still happen under resultLock, which
        // keeps the size check and the scan together.
        final ConcurrentHashMap<Long, Boolean> result = new ConcurrentHashMap<Long, Boolean>();
        if (CommonUtil.isValid(allOrgList)) {
            for (Organization org : allOrgList) {
                final long orgID = org.getId();
                GroupManager.fetchGroupList(orgID, 1, Integer.MAX_VALUE, new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        resultLock.lock();
                        try {
                            result.put(orgID, true);
                            // Logs the running count so a stalled stage shows how many
                            // organizations have replied.
                            Logger.v(TAG, "group: orgID:" + orgID + ", result size:"
                                    + result.size());
                            if (result.size() == allOrgList.size()) {
                                boolean allSuccess = true;
                                for (long orgKey : result.keySet()) {
                                    if (!result.get(orgKey)) {
                                        allSuccess = false;
                                        break;
                                    }
                                }
                                if (allSuccess) {
                                    // 全部完成
                                    continueInitial();
                                } else {
                                    initialError();
                                }
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        resultLock.lock();
                        try {
                            result.put(orgID, false);
                            Logger.v(TAG, "group: orgID:" + orgID + ", result size:"
                                    + result.size());
                            // A failure that is the last reply goes straight to initialError
                            // without scanning the map.
                            if (result.size() == allOrgList.size()) {
                                // 全部完成
                                initialError();
                            } else {
                                // 未全部完成，等待其它结果
                                return;
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    }
                });
            }
        } else {
            // 没有组织数据
            continueInitial();
        }
    }

    /**
     * Same fan-out and counting for each organization's conversation messages. This is the stage
     * with the widest progress span.
     */
    private void fetchAllConversation() {
        ArrayList<Organization> allOrgList = OrgPool.getInstance().getOrgList();
        final ConcurrentHashMap<Long, Boolean> result = new ConcurrentHashMap<Long, Boolean>();
        if (CommonUtil.isValid(allOrgList)) {
            for (Organization org : allOrgList) {
                final long orgID = org.getId();
                ConversationManager.fetchAllConversationMsg(orgID, Owner.getInstance().getId(),
                        new AsyncCallback() {

                            @Override
                            public void onSuccess(String strJsonData) {
                                resultLock.lock();
                                try {
                                    result.put(orgID, true);
                                    if (result.size() == allOrgList.size()) {
                                        boolean allSuccess = true;
                                        for (long orgKey : result.keySet()) {
                                            if (!result.get(orgKey)) {
                                                allSuccess = false;
                                                break;
                                            }
                                        }
                                        if (allSuccess) {
                                            // 全部完成
                                            continueInitial();
                                        } else {
                                            initialError();
                                        }
                                    } else {
                                        // 未全部完成，等待其它结果
                                        return;
                                    }
                                } finally {
                                    resultLock.unlock();
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                resultLock.lock();
                                try {
                                    // 其中一个请求出错，需要重新来过
                                    result.put(orgID, false);
                                    // Logs the count at failure, matching the group stage's log,
                                    // to show which reply failed.
                                    Logger.v(TAG, "[initialPresenter] conversation: orgID:" + orgID
                                            + ", result size:" + result.size());
                                    if (result.size() == allOrgList.size()) {
                                        initialError();
                                    } else {
                                        // 未全部完成，等待其它结果
                                        return;
                                    }
                                } finally {
                                    resultLock.unlock();
                                }
                            }
                        });
            }
        } else {
            // 没有组织数据
            continueInitial();
        }
    }

    /**
     * Clears the stored system messages and sets the last system message ID to -1, then fetches
     * from -1. On success it asks for the latest message ID. Both requests must succeed before
     * continueInitial runs the completion case.
     */
    private void fetchAllSystemMessage() {
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            daoSession.getSystemMessageDao().deleteAll();
        }
        SystemMessagePool.getInstance().setLastSystemMsgID(Owner.getInstance().getId(), -1L);
        SystemMessageManager.fetchSystemMessages(Owner.getInstance().getId(), -1L,
                new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        // Chained inside the first success, so the latest ID is requested only
                        // after the message fetch has finished.
                        SystemMessageManager.getLastSystemMessageID(Owner.getInstance().getId(),
                                new AsyncCallback() {

                                    @Override
                                    public void onSuccess(String strJsonData) {
                                        continueInitial();
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        initialError();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        initialError();
                    }
                });
    }

    /**
     * Zeroes the progress range, shows the error view and sets STATE_ERROR. The timer keeps
     * running, but its ticks stop reaching the view because isShowError is now true. Any callback
     * still in flight afterward hits the default case of continueInitial.
     */
    private void initialError() {
        adjustCurProgress(0);
        adjustMaxProgress(0);
        showErrorLayout();
        stateLock.lock();
        try {
            this.state = STATE_ERROR;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Plain write. The timer thread reads this field on its next tick.
     */
    private void adjustCurProgress(int value) {
        this.currentProgress = value;
    }

    /**
     * Plain write. The timer clamps current to this value on its next tick.
     */
    private void adjustMaxProgress(int value) {
        this.maxProgress = value;
    }

    /**
     * Skips the call when no view is attached or an error is showing, so a late tick cannot hide
     * the error layout.
     */
    private void updateProgress(int progress) {
        if (viewListener != null && !isShowError) {
            viewListener.showProgress(progress);
        }
    }

    private void showErrorLayout() {
        isShowError = true;
        if (viewListener != null) {
            viewListener.showErrorLayout();
        }
    }

    private void showInitialComplete() {
        if (viewListener != null) {
            viewListener.showInitialComplete();
        }
    }

    /**
     * Acts only while waiting for the connection. The lock is released before continueInitial,
     * which takes it again for the first transition.
     */
    public void onEvent(EventMaxwellOnConnect event) {
        stateLock.lock();
        try {
            if (this.state != STATE_MAXWELL_CONNECTING) {
                // 不是准备连接服务器的状态
                return;
            }
        } finally {
            stateLock.unlock();
        }

        JMaxwellService.adjustToLatest();
        continueInitial();

    }

    /**
     * Calls initialError in any state, so a failure during a fetch stage also ends the run with
     * STATE_ERROR.
     */
    public void onEvent(EventMaxwellFailed event) {
        initialError();
    }

    /**
     * Like a failure, a disconnect in any state, even after completion, leaves STATE_ERROR and
     * shows the error view.
     */
    public void onEvent(EventMaxwellUnConnect event) {
        initialError();
    }

    /**
     * Receives progress values from 0 to 100, the error view request and the completion notice.
     * The timer thread sends progress, so implementations must accept calls from it.
     */
    public interface IViewListener {
        void showProgress(int progress);

        void showErrorLayout();

        void showInitialComplete();
    }
}

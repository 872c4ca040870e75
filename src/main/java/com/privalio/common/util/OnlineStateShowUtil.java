/*
 * Batches server refreshes of users' online state for image views. addUser queues a view under its
 * user id on the data thread pool and starts a one-shot timer. When the timer fires, all pending
 * ids go out in one comma-separated request. On success, each queued view whose tag still names
 * that user gets its icon set on the UI thread from the pooled user record. pendingLock guards the
 * pending map and the timer field, and a failed request reschedules the timer with the entries
 * still queued.
 */
package com.privalio.common.util;

import android.widget.ImageView;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.common.AvatarShowLogic;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.UserPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 *
 * [显示的用户id,类型：用户还是部门]
 *
 * [监听的用户id]
 * [刷新时间间隔]
 * [保存的信息]
 *
 *
 */
public class OnlineStateShowUtil {
    private static final String TAG = AvatarShowLogic.class.getSimpleName();
    /**
     * Delay in milliseconds between the first queued user and the request, so views added within
     * that window share a single request.
     */
    private static final int UPDATE_TIME_INTERVAL = 1000;
    private static OnlineStateShowUtil instance;
    private Timer updateTimer;
    /**
     * Maps a user id to the views waiting for that user; the same view added twice for an id
     * appears twice.
     */
    private HashMap<Long, ArrayList<Content>> pendingUsers = new HashMap<>();
    private Lock pendingLock = new ReentrantLock();

    public static OnlineStateShowUtil getInstance() {
        if (instance == null) {
            instance = new OnlineStateShowUtil();
        }
        return instance;
    }

    /**
     * The tag is written at once on the caller's thread, so if the view is rebound to another user
     * before the response, the tag check on success skips it. A null view still submits a job, but
     * the job changes nothing.
     */
    public void addUser(final long userID, final ImageView imageView) {
        if (imageView != null) {
            imageView.setTag(userID + "_" + Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal());
        }
        Job job = new Job() {
            @Override
            protected void run() {
                if (imageView != null) {
                    pendingLock.lock();
                    try {
                        if (!pendingUsers.containsKey(userID)) {
                            pendingUsers.put(userID, new ArrayList<Content>());
                        }
                        pendingUsers.get(userID).add(new Content(imageView));
                        // Called under the lock, so concurrent adds cannot create two timers.
                        startUpdateTimer();
                    } finally {
                        pendingLock.unlock();
                    }
                }
            }
        };
        DataThreadPool.submit(job);
    }

    private void startUpdateTimer() {
        // At most one timer exists at a time; while one is pending, new users just join the map
        // and go out with its request.
        if (updateTimer == null && pendingUsers.size() > 0) {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doUpdateFromServer();
                }
            }, UPDATE_TIME_INTERVAL);
        }
    }

    private void doUpdateFromServer() {
        pendingLock.lock();
        try {
            if (pendingUsers.size() > 0) {
                // The id list is a snapshot. Users with new ids added after this point wait for a
                // later timer, which addUser can start because the finally block clears
                // updateTimer.
                final String idList = StringUtils.join(pendingUsers.keySet(), ',');
                MemberManager.getAgentInfo(idList, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // Ids come back from the snapshot string rather than the live map, so a
                        // view added later under a snapshot id is also served by this response.
                        ArrayList<Long> ids = StringUtils.getLongArrayFromSplit(idList, ",");
                        // Re-locked because the map is shared with addUser; the lock is reentrant,
                        // so this also works if the callback runs on a thread that still holds it.
                        pendingLock.lock();
                        try {
                            for (long id : ids) {
                                ArrayList<Content> contents = pendingUsers.get(id);
                                pendingUsers.remove(id);
                                if (CommonUtil.isValid(contents)) {
                                    for (final Content content : contents) {
                                        if (content.imageView != null) {
                                            final String contactKey = (String) content.imageView.getTag();

                                            // The view is updated only if its tag still matches
                                            // this user, e.g. id 42 needs the tag "42_" followed
                                            // by the member type's ordinal.
                                            if (CommonUtil.isValid(contactKey) && contactKey.equalsIgnoreCase(id + "_" + Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())) {
                                                final long userID = id;
                                                UiThreadUtil.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The user record is read when the runnable runs; an
                                                        // absent record leaves the icon unchanged.
                                                        User user = UserPool.getInstance().getUserById(userID);
                                                        if (user != null) {
                                                            content.imageView.setImageResource(user.getOnline() ? R.drawable.online_status_icon : R.drawable.no_online_icon);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                // 重叠的请求可能已处理并移除该用户
                                if (contents != null) {
                                    contents.clear();
                                }
                            }
                        } finally {
                            pendingLock.unlock();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Logger.w(TAG, "fetch user info error:" + errorCode);
                        // The pending entries were not removed, so they are retried after another
                        // interval.
                        startUpdateTimer();
                    }
                });
            }
        } finally {
            // Cancelling ends the timer's thread once this task returns, and clearing the field
            // lets startUpdateTimer schedule a fresh one.
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = null;
            pendingLock.unlock();
        }
    }

    /**
     * Holds a strong reference to a waiting view until its user's entry is processed.
     */
    class Content {
        ImageView imageView;

        public Content(ImageView imageView) {
            this.imageView = imageView;
        }
    }
}

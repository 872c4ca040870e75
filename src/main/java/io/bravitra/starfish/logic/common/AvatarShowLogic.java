/*
 * Callers hand in image views through addContact or addUser, and add files each one under its user
 * id, starting a Timer when no batch is waiting. doUpdateFromServer runs on that timer's thread,
 * takes the whole batch, asks the server for those users and, on success, posts one task per view
 * to the UI thread. pendingUsers, viewKeys and updateTimer are shared by caller, timer and UI
 * threads and are touched only under pendingLock.
 */
package io.bravitra.starfish.logic.common;

import android.widget.ImageView;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.UserPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Avatars the local data has no URL for. The image views wait with their default picture; one
 * second after the first request the users' details are fetched for all waiting views at once,
 * and each view whose user now has an avatar shows it, unless the view has since been given to
 * another contact.
 */
public class AvatarShowLogic {
    private static final String TAG = AvatarShowLogic.class.getSimpleName();
    /**
     * Milliseconds from a batch's first request to its fetch; views added meanwhile join the same
     * fetch.
     */
    private static final int UPDATE_TIME_INTERVAL = 1000;
    private static AvatarShowLogic instance;

    /**
     * Grouped by user id, so each user is requested once however many views wait for them.
     */
    private final HashMap<Long, ArrayList<Content>> pendingUsers = new HashMap<>();
    /** The contact key each image view was last asked to show. */
    private final Map<ImageView, String> viewKeys = new WeakHashMap<>();
    private final Lock pendingLock = new ReentrantLock();
    /**
     * Non-null only while a batch is scheduled, so add starts one Timer per batch.
     */
    private Timer updateTimer;

    public static synchronized AvatarShowLogic getInstance() {
        if (instance == null) {
            instance = new AvatarShowLogic();
        }
        return instance;
    }

    /**
     * Only members have a user behind them; other contacts keep their default picture.
     */
    public void addContact(Contact contact, ImageView imageView, int defaultPic) {
        if (contact == null || imageView == null) {
            return;
        }
        if (contact.getType() != Contact.CONTACT_TYPE.CONTACT_MEMBER) {
            pendingLock.lock();
            try {
                // Recording the key still matters: it makes any pending member avatar for this
                // view stale, so that picture is not shown over this contact.
                viewKeys.put(imageView, contact.getContactKey());
            } finally {
                pendingLock.unlock();
            }
            return;
        }
        add(contact.getId(), imageView, defaultPic);
    }

    public void addUser(User user, ImageView imageView, int defaultPic) {
        if (user == null || imageView == null) {
            return;
        }
        add(user.getId(), imageView, defaultPic);
    }

    private void add(long userID, ImageView imageView, int defaultPic) {
        String key = Contact.getContactKey(userID, Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal());
        pendingLock.lock();
        try {
            // Stored before the id check, so a view given an invalid id still cancels its earlier
            // pending avatar; ids of zero or below are never fetched.
            viewKeys.put(imageView, key);
            if (userID <= 0) {
                return;
            }
            if (!pendingUsers.containsKey(userID)) {
                pendingUsers.put(userID, new ArrayList<Content>());
            }
            pendingUsers.get(userID).add(new Content(imageView, defaultPic, key));
            if (updateTimer == null) {
                updateTimer = new Timer();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doUpdateFromServer();
                    }
                }, UPDATE_TIME_INTERVAL);
            }
        } finally {
            pendingLock.unlock();
        }
    }

    private void doUpdateFromServer() {
        final HashMap<Long, ArrayList<Content>> requested = new HashMap<>();
        pendingLock.lock();
        try {
            // Cancel ends this Timer's thread; nulling it lets the next add schedule a fresh
            // batch.
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = null;
            // Copy and clear under the lock, so views added during the fetch go into the next
            // batch.
            requested.putAll(pendingUsers);
            pendingUsers.clear();
        } finally {
            pendingLock.unlock();
        }
        if (requested.isEmpty()) {
            return;
        }
        // Ids are joined with commas, e.g. users 3 and 8 give "3,8" in HashMap order. On failure
        // the views keep their default picture and are not queued again.
        MemberManager.fetchUserInfoList(StringUtils.join(requested.keySet(), ","), new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                for (Map.Entry<Long, ArrayList<Content>> entry : requested.entrySet()) {
                    // The reply JSON is not read here; each user is looked up in UserPool, and
                    // users without an avatar URL are skipped.
                    User user = UserPool.getInstance().getUserById(entry.getKey());
                    if (user == null || !CommonUtil.isValid(user.getAvatarUrl())) {
                        continue;
                    }
                    final String avatar = user.getAvatarPathSmall();
                    for (final Content content : entry.getValue()) {
                        UiThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                String key;
                                pendingLock.lock();
                                try {
                                    key = viewKeys.get(content.imageView);
                                } finally {
                                    pendingLock.unlock();
                                }
                                // Shows the avatar only if the view still carries this request's
                                // key; a view since given another contact is left alone.
                                if (content.key.equals(key)) {
                                    ImageLoaderUtil.disPlay(avatar, content.imageView, content.defaultPic);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Logger.w(TAG, "fetch user info error:" + errorCode);
            }
        });
    }

    /**
     * One waiting view, with the default picture for the loader and the key it had when queued.
     */
    private static class Content {
        final ImageView imageView;
        final int defaultPic;
        final String key;

        Content(ImageView imageView, int defaultPic, String key) {
            this.imageView = imageView;
            this.defaultPic = defaultPic;
            this.key = key;
        }
    }
}

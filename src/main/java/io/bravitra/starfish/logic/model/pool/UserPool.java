package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.greendao.UserDao;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * User profiles, shared by all orgs. They live in the default database, the same place the org
 * snapshot writes its users to. Loaded users are cached through soft references, so the online
 * flag and agent list set on a cached user (neither is stored) stay with it while it is in use.
 */
public class UserPool {
    private static final String TAG = UserPool.class.getSimpleName();

    private static UserPool instance = null;

    private HashMap<Long, UserRef> userMap = new HashMap<>();
    private ReferenceQueue<User> releaseQueue = new ReferenceQueue<>();
    private ReentrantLock lock = new ReentrantLock();

    private ArrayList<User> pendingSaveUsers = new ArrayList<>();
    private Lock saveLock = new ReentrantLock();
    private Timer saveTimer;

    public static synchronized UserPool getInstance() {
        if (instance == null) {
            instance = new UserPool();
        }
        return instance;
    }

    /**
     * Drops the cache; the rows stay. A fresh queue keeps references of the old entries from
     * removing entries loaded after the reset.
     */
    public void reset() {
        lock.lock();
        try {
            userMap.clear();
            releaseQueue = new ReferenceQueue<>();
        } finally {
            lock.unlock();
        }
    }

    // 清除已被回收的用户占用的Map项
    private void cleanCache() {
        lock.lock();
        try {
            UserRef ref;
            while ((ref = (UserRef) releaseQueue.poll()) != null) {
                userMap.remove(ref.key);
            }
        } finally {
            lock.unlock();
        }
    }

    /** The signed-in owner's user profile, or null when it is not known yet. */
    public User getCurrentUser() {
        return getUserById(Owner.getInstance().getId());
    }

    /** Only the cache is looked at; null when the user is not held in memory. */
    public User getUserByIdFromMemory(long userID) {
        cleanCache();
        lock.lock();
        try {
            UserRef ref = userMap.get(userID);
            return ref == null ? null : ref.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The cached user, else the stored row, which is then cached so later lookups return the same
     * instance. Null when neither exists or no database is open.
     */
    public User getUserById(long userID) {
        if (!CommonUtil.isValid(userID)) {
            return null;
        }
        cleanCache();
        User user;
        lock.lock();
        try {
            UserRef ref = userMap.get(userID);
            if (ref != null && ref.get() != null) {
                return ref.get();
            }

            DaoSession daoSession = DatabaseManager.getDefaultSession();
            if (daoSession == null) {
                return null;
            }
            UserDao dao = daoSession.getUserDao();
            user = dao.load(userID);
            if (user == null) {
                return null;
            }
            userMap.put(user.getId(), new UserRef(user, releaseQueue));
        } finally {
            lock.unlock();
        }
        return user;
    }

    /**
     * Fill-in merge (User.addFromUser) into the known user, else newUser becomes the known one.
     * Both paths save. Users without a valid id are ignored.
     */
    public void addUser(User newUser) {
        if (newUser == null || !CommonUtil.isValid(newUser.getId())) {
            return;
        }
        lock.lock();
        try {
            User user = getUserById(newUser.getId());
            if (user != null) {
                if (user != newUser) {
                    user.addFromUser(newUser);
                }
                user.saveToDB();
            } else {
                userMap.put(newUser.getId(), new UserRef(newUser, releaseQueue));
                newUser.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like addUser, but every known value of newUser overwrites the kept one
     * (User.updateFromUser).
     */
    public void updateUser(User newUser) {
        if (newUser == null || !CommonUtil.isValid(newUser.getId())) {
            return;
        }
        lock.lock();
        try {
            User user = getUserById(newUser.getId());
            if (user != null) {
                if (user != newUser) {
                    user.updateFromUser(newUser);
                }
                user.saveToDB();
            } else {
                userMap.put(newUser.getId(), new UserRef(newUser, releaseQueue));
                newUser.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /** 缓存一段时间的User，然后批量保存 */
    public void saveUser(final User user) {
        if (!CommonUtil.isValid(user)) {
            return;
        }

        saveLock.lock();
        try {
            pendingSaveUsers.add(user);

            if (saveTimer == null) {
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The batch is taken and the timer cleared under saveLock, then written
                        // outside it; a save arriving meanwhile starts the next batch.
                        ArrayList<User> items;
                        saveLock.lock();
                        try {
                            items = new ArrayList<>(pendingSaveUsers);
                            pendingSaveUsers.clear();
                            saveTimer.cancel();
                            saveTimer = null;
                        } finally {
                            saveLock.unlock();
                        }

                        if (CommonUtil.isValid(items)) {
                            try {
                                DaoSession daoSession = DatabaseManager.getDefaultSession();
                                if (daoSession != null) {
                                    daoSession.getUserDao().insertOrReplaceInTx(items);
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    }
                }, 1000);
            }
        } finally {
            saveLock.unlock();
        }
    }

    // 作为SoftReference达到Lazy Loading的目的,只有在内存不够时收集
    private class UserRef extends SoftReference<User> {
        private long key = -1;

        public UserRef(User user, ReferenceQueue<User> q) {
            super(user, q);
            key = user.getId();
        }
    }
}

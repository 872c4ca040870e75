package io.bravitra.starfish.logic.model.pool;

import java.util.HashSet;

/**
 * The apps enabled for the current org, as OrgManager.getAppList last fetched them. updateState:
 * 0 not fetched yet, 2 fetched, 3 the fetch failed (the ids from before are kept).
 */
public class AppPool {

    private static AppPool instance = null;

    private HashSet<Integer> appIds = new HashSet<>();
    private int updateState = 0;

    public static synchronized AppPool getInstance() {
        if (instance == null) {
            instance = new AppPool();
        }
        return instance;
    }

    public synchronized void reset() {
        appIds = new HashSet<>();
        updateState = 0;
    }

    public synchronized void setAppIds(HashSet<Integer> ids) {
        appIds = ids == null ? new HashSet<Integer>() : new HashSet<>(ids);
    }

    public synchronized HashSet<Integer> getAppIds() {
        return new HashSet<>(appIds);
    }

    public synchronized void setUpdateState(int state) {
        updateState = state;
    }

    public synchronized int getUpdateState() {
        return updateState;
    }
}

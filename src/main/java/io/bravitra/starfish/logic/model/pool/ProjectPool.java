package io.bravitra.starfish.logic.model.pool;

/**
 * Pool for projects of the current org (groups point at them through relatedProjectId). Nothing
 * in the app fills it yet; DataStore resets it with the other pools on sign-out.
 */
public class ProjectPool {

    private static ProjectPool instance = null;

    public static ProjectPool getInstance() {
        if (instance == null) {
            instance = new ProjectPool();
        }
        return instance;
    }

    public void reset() {
    }
}

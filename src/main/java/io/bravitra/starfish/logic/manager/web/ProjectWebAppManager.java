/*
 * Holds three intent-flag key strings for opening a web view, one of them marking a chat origin,
 * plus a lazily created single instance that carries no other state.
 */
package io.bravitra.starfish.logic.manager.web;

public class ProjectWebAppManager {

    // use by flag
    public static final String TITLE = "title";
    public static final String FLAG_FROM_CHAT_URL = "web_view_url";
    public static final String FLAG_IS_FROM_CHAT = "is_from_chat";

    private static ProjectWebAppManager instance = null;
    public static ProjectWebAppManager getInstance() {
        if (instance == null) {
            instance = new ProjectWebAppManager();
        }
        return instance;
    }

    private ProjectWebAppManager() {}


}

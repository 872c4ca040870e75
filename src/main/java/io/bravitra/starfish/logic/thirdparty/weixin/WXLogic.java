package io.bravitra.starfish.logic.thirdparty.weixin;

import io.bravitra.starfish.common.log.Logger;

/**
 * Start-up hook that registers the chat SDK with WeChat. The SDK holds no WeChat app id of its own
 * (the app registers its id itself when it pays or shares), so there is nothing to register here;
 * the start only records that it ran.
 */
public class WXLogic {
    private static final String TAG = WXLogic.class.getSimpleName();
    private static WXLogic instance;

    private boolean registered = false;

    public static synchronized WXLogic getInstance() {
        if (instance == null) {
            instance = new WXLogic();
        }
        return instance;
    }

    public void registerStarfish() {
        if (!registered) {
            registered = true;
            Logger.d(TAG, "WeChat: the chat SDK has no app id of its own, nothing registered");
        }
    }
}

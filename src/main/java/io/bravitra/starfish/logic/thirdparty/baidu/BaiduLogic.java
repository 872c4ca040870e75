package io.bravitra.starfish.logic.thirdparty.baidu;

import io.bravitra.starfish.common.log.Logger;

/**
 * Start-up hook for Baidu location (LBS). The SDK's own code asks it for nothing but the start,
 * and no Baidu location library is part of this build, so the start only records that it ran.
 */
public class BaiduLogic {
    private static final String TAG = BaiduLogic.class.getSimpleName();
    private static BaiduLogic instance;

    private boolean lbsInited = false;

    public static synchronized BaiduLogic getInstance() {
        if (instance == null) {
            instance = new BaiduLogic();
        }
        return instance;
    }

    public void initBaiDuLBS() {
        if (!lbsInited) {
            lbsInited = true;
            Logger.d(TAG, "Baidu LBS: no location library in this build, location stays off");
        }
    }
}

package com.privalio.ui.base.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.manager.ActivityManager;

/**
 * Base of every chat screen. Each one is kept in ActivityManager from onCreate to onDestroy (its
 * top activity hosts the SDK's dialogs and the search results' screens), and is counted there
 * as live from onStart to onStop, so the SDK knows when the app comes to the foreground.
 */
public class ActivityBase extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.add(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityManager.addLive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityManager.subLive();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.remove(this);
    }

    /**
     * False for a tap within 500 ms of the last accepted one anywhere in the app.
     */
    public boolean clickValid() {
        return CommonUtil.clickValid();
    }
}

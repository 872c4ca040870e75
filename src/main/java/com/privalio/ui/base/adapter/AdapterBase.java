package com.privalio.ui.base.adapter;

import android.widget.BaseAdapter;

import io.bravitra.starfish.common.util.CommonUtil;

/**
 * Base of the chat and detail list adapters.
 */
public abstract class AdapterBase extends BaseAdapter {

    /**
     * False for a tap within 500 ms of the last accepted one anywhere in the app, so a double tap
     * opens a screen only once.
     */
    public boolean clickValid() {
        return CommonUtil.clickValid();
    }
}

/*
 * Base for app-account message cards. Subclasses look up their child views in initView and fill
 * them from a message in updateView. Taps go through gotoDetail to one listener shared by every
 * instance.
 */
package com.privalio.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import io.bravitra.starfish.logic.model.greendao.ConversationMessage;

import org.json.JSONObject;

public abstract class AppAccountMsgBaseView extends RelativeLayout {

    public static interface IMsgClickListener {
        public void onClick(JSONObject content);
    }

    /**
     * This is static, so the last registerClickEvent call replaces the listener for all instances
     * at once. It stays null until then, and gotoDetail does nothing in that case.
     */
    public static IMsgClickListener clickListener = null;

    public static void registerClickEvent(IMsgClickListener clickEvent) {
        clickListener = clickEvent;
    }

    public AppAccountMsgBaseView(Context context) {
        super(context);
    }

    public AppAccountMsgBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppAccountMsgBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void initView();

    public abstract void updateView(ConversationMessage msg);

    public void gotoDetail(JSONObject content) {
        if (clickListener != null) {
            clickListener.onClick(content);
        }
    }
}

/*
 * Renders a three-row card for app-account messages of type 0 or 1. The type picks fixed label
 * strings, and the value rows are filled from the message's JSON body. initView must run once
 * before any updateView call, or the first setText meets a null field. Tapping the card passes the
 * whole body to the shared listener through gotoDetail.
 */
package com.privalio.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;

import org.json.JSONObject;

public class AppAccountMsgType1View extends AppAccountMsgBaseView {

    private RelativeLayout wholeLayout;

    private TextView titleTv, tip1Tv, tip2Tv, description2Tv, tip3Tv, description3Tv;

    public AppAccountMsgType1View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppAccountMsgType1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAccountMsgType1View(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        wholeLayout = (RelativeLayout) this.findViewById(R.id.whole_layout);

        titleTv = (TextView) this.findViewById(R.id.title);
        tip1Tv = (TextView) this.findViewById(R.id.tip1);
        tip2Tv = (TextView) this.findViewById(R.id.tip2);
        description2Tv = (TextView) this.findViewById(R.id.description2);
        tip3Tv = (TextView) this.findViewById(R.id.tip3);
        description3Tv = (TextView) this.findViewById(R.id.description3);
    }

    @Override
    public void updateView(ConversationMessage msg) {
        // Callers must pass an AppAccountChatMessage or null; any other ConversationMessage makes
        // this cast throw ClassCastException.
        AppAccountChatMessage appAccountMsg = (AppAccountChatMessage) msg;

        // Every text and the click listener are cleared first. A null message, a missing body or
        // an unhandled type then leaves an empty, non-clickable card instead of a previous
        // message's content.
        titleTv.setText("");
        tip1Tv.setText("");
        tip2Tv.setText("");
        description2Tv.setText("");
        tip3Tv.setText("");
        description3Tv.setText("");
        wholeLayout.setOnClickListener(null);

        if (appAccountMsg == null) {
            return;
        }

        final JSONObject bodyJson = appAccountMsg.getMsgBodyJson();

        if (bodyJson == null) {
            return;
        }

        // Types 0 and 1 differ only in label strings and JSON keys, and any other type keeps the
        // cleared state. For example, type 0 with body {"title":"A","examTime":"B"} sets tip1 to A
        // and description3 to B, while description2 stays empty.
        if (appAccountMsg.getAppAccountMsgType() == 0) {
            titleTv.setText(R.string.app_account_exam_title);
            tip2Tv.setText(R.string.app_account_exam_tip1);
            tip3Tv.setText(R.string.app_account_exam_tip2);

            try {
                // isNull is true both for an absent key and for a JSON null, so a missing field
                // just leaves its row blank.
                if (!bodyJson.isNull("title")) {
                    tip1Tv.setText(bodyJson.getString("title"));
                }
                if (!bodyJson.isNull("examStartTime")) {
                    description2Tv.setText(bodyJson.getString("examStartTime"));
                }
                if (!bodyJson.isNull("examTime")) {
                    description3Tv.setText(bodyJson.getString("examTime"));
                }

                // The listener is attached only after all fields are read. If any step throws, the
                // catch logs it, and the card keeps the text already set but stays unclickable.
                wholeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoDetail(bodyJson);
                    }
                });
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else if (appAccountMsg.getAppAccountMsgType() == 1) {
            titleTv.setText(R.string.app_account_study_title);
            tip2Tv.setText(R.string.app_account_study_tip1);
            tip3Tv.setText(R.string.app_account_study_tip2);

            try {
                if (!bodyJson.isNull("title")) {
                    tip1Tv.setText(bodyJson.getString("title"));
                }
                if (!bodyJson.isNull("planName")) {
                    description2Tv.setText(bodyJson.getString("planName"));
                }
                if (!bodyJson.isNull("planExpiredTime")) {
                    description3Tv.setText(bodyJson.getString("planExpiredTime"));
                }

                wholeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoDetail(bodyJson);
                    }
                });
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}

/*
 * Renders a meeting card for app-account messages of type 2, with three fixed labels, an avatar
 * image and value rows filled from the message's JSON body. initView must run before updateView so
 * the child view fields are set. Tapping the card hands the whole body to the shared listener
 * through gotoDetail.
 */
package com.privalio.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;

import org.json.JSONObject;

public class AppAccountMsgType2View extends AppAccountMsgBaseView {

    private RelativeLayout wholeLayout;

    private ImageView userAvatarIv;

    private TextView titleTv, tip1Tv, description1Tv, tip2Tv, description2Tv, tip3Tv,
            description3Tv;

    public AppAccountMsgType2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppAccountMsgType2View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAccountMsgType2View(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        wholeLayout = (RelativeLayout) this.findViewById(R.id.whole_layout);

        userAvatarIv = (ImageView) this.findViewById(R.id.user_avatar);
        titleTv = (TextView) this.findViewById(R.id.title);
        tip1Tv = (TextView) this.findViewById(R.id.tip1);
        description1Tv = (TextView) this.findViewById(R.id.description1);
        tip2Tv = (TextView) this.findViewById(R.id.tip2);
        description2Tv = (TextView) this.findViewById(R.id.description2);
        tip3Tv = (TextView) this.findViewById(R.id.tip3);
        description3Tv = (TextView) this.findViewById(R.id.description3);
    }

    @Override
    public void updateView(ConversationMessage msg) {
        // Only an AppAccountChatMessage or null may be passed; any other ConversationMessage fails
        // this cast.
        AppAccountChatMessage appAccountMsg = (AppAccountChatMessage) msg;

        // Everything is reset first, including putting the default icon back in the avatar. An
        // early return or an unhandled type then shows a blank card with no earlier image or click
        // handler.
        titleTv.setText("");
        userAvatarIv.setImageResource(R.drawable.member_info_default_icon);
        tip1Tv.setText("");
        description1Tv.setText("");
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

        // Only type 2 is handled; every other type keeps the reset state, with the title and all
        // rows empty.
        if (appAccountMsg.getAppAccountMsgType() == 2) {
            tip1Tv.setText(R.string.app_account_meeting_tip1);
            tip2Tv.setText(R.string.app_account_meeting_tip2);
            tip3Tv.setText(R.string.app_account_meeting_tip3);

            try {
                // Loading starts only when imgURL is present and not null; otherwise the default
                // icon from the reset stays. The same drawable is handed to the loader as its
                // third argument.
                if (!bodyJson.isNull("imgURL")) {
                    ImageLoaderUtil.disPlay(bodyJson.getString("imgURL"), userAvatarIv,
                            R.drawable.member_info_default_icon);
                }
                if (!bodyJson.isNull("title")) {
                    titleTv.setText(bodyJson.getString("title"));
                }
                // Rows map in order: meetingStartTime to description1, meetingTime to description2
                // and meetingId to description3. Each absent key leaves its row blank.
                if (!bodyJson.isNull("meetingStartTime")) {
                    description1Tv.setText(bodyJson.getString("meetingStartTime"));
                }
                if (!bodyJson.isNull("meetingTime")) {
                    description2Tv.setText(bodyJson.getString("meetingTime"));
                }
                if (!bodyJson.isNull("meetingId")) {
                    description3Tv.setText(bodyJson.getString("meetingId"));
                }

                // The listener is attached last. An exception in any earlier read is logged by the
                // catch and leaves the card unclickable, with whatever was already set.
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

/*
 * Renders a templated app-account card from an AppAccountChatMessageV2. The template type, 0 to 5,
 * decides which of the date, image, content and more rows are visible. updateView first calls
 * prepareView to wipe the texts and hide those rows, then fills the title and content from the
 * JSON body and reveals rows per template. initView must run before either so the view fields are
 * set. No click listener is attached here, so gotoDetail is not reached from this view.
 */
package com.privalio.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessageV2;

import org.json.JSONObject;

public class AppAccountMsgType3View extends AppAccountMsgBaseView {

    /**
     * This is a LinearLayout, unlike whole_layout in the other card views, so the layout must
     * declare that type or the cast in initView fails.
     */
    private LinearLayout wholeLayout;

    private TextView titleTv, dateTv, contentTv, moreTipTv;

    private ImageView imageIv;

    private RelativeLayout detailMoreLayout;

    public AppAccountMsgType3View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppAccountMsgType3View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAccountMsgType3View(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        wholeLayout = (LinearLayout) this.findViewById(R.id.whole_layout);

        titleTv = (TextView) this.findViewById(R.id.title);
        dateTv = (TextView) this.findViewById(R.id.date);
        imageIv = (ImageView) this.findViewById(R.id.image);
        contentTv = (TextView) this.findViewById(R.id.content);
        detailMoreLayout = (RelativeLayout) this.findViewById(R.id.detail_more_layout);
        moreTipTv = (TextView) this.findViewById(R.id.more_tip);
    }

    /**
     * Only the title is never hidden. The four optional views start GONE so each template reveals
     * just what it needs, and nothing stays visible from an earlier template.
     */
    private void prepareView() {
        titleTv.setText("");
        dateTv.setText("");
        contentTv.setText("");
        moreTipTv.setText("");
        // Clearing the drawable keeps an old picture from showing when a later template reveals
        // the image but the body has no image key.
        imageIv.setImageDrawable(null);
        wholeLayout.setOnClickListener(null);

        dateTv.setVisibility(View.GONE);
        imageIv.setVisibility(View.GONE);
        contentTv.setVisibility(View.GONE);
        detailMoreLayout.setVisibility(View.GONE);
    }

    @Override
    public void updateView(ConversationMessage msg) {
        // Requires an AppAccountChatMessageV2 or null; any other message type fails this cast.
        AppAccountChatMessageV2 appAccountMsg = (AppAccountChatMessageV2) msg;

        prepareView();

        if (appAccountMsg == null) {
            return;
        }

        final JSONObject bodyJson = appAccountMsg.getMsgBodyJson();

        if (bodyJson == null) {
            return;
        }

        try {
            if (!bodyJson.isNull("subject")) {
                titleTv.setText(bodyJson.getString("subject"));
            }
            // The content text is set for every template, but it shows only where a case makes
            // contentTv visible: 0, 1, 3 and 5. Template 2, for instance, fills contentTv yet
            // keeps it GONE.
            if (!bodyJson.isNull("content")) {
                contentTv.setText(bodyJson.getString("content"));
            }

            // Template 0 shows content plus the more row, 1 content only, 2 date, image and the
            // more row, and 3 all four. Template 4 shows date and image, and 5 date, content and
            // image. Any other value shows only the title.
            switch (appAccountMsg.getAppAccountTemplateType()) {
                case 0:
                    contentTv.setVisibility(View.VISIBLE);
                    detailMoreLayout.setVisibility(View.VISIBLE);

                    if (!bodyJson.isNull("lint_content")) {
                        moreTipTv.setText(bodyJson.getString("lint_content"));
                    }
                    break;

                case 1:
                    contentTv.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    dateTv.setVisibility(View.VISIBLE);
                    imageIv.setVisibility(View.VISIBLE);
                    detailMoreLayout.setVisibility(View.VISIBLE);

                    if (!bodyJson.isNull("date")) {
                        dateTv.setText(bodyJson.getString("date"));
                    }
                    // Visibility is set before the image load, so with no image key the ImageView
                    // is shown empty, its drawable having been cleared by prepareView.
                    if (!bodyJson.isNull("image")) {
                        ImageLoaderUtil.disPlay(bodyJson.getString("image"), imageIv,
                                R.drawable.session_details_picture);
                    }
                    if (!bodyJson.isNull("lint_content")) {
                        moreTipTv.setText(bodyJson.getString("lint_content"));
                    }
                    break;

                case 3:
                    dateTv.setVisibility(View.VISIBLE);
                    contentTv.setVisibility(View.VISIBLE);
                    imageIv.setVisibility(View.VISIBLE);
                    detailMoreLayout.setVisibility(View.VISIBLE);

                    if (!bodyJson.isNull("date")) {
                        dateTv.setText(bodyJson.getString("date"));
                    }
                    if (!bodyJson.isNull("image")) {
                        ImageLoaderUtil.disPlay(bodyJson.getString("image"), imageIv,
                                R.drawable.session_details_picture);
                    }
                    if (!bodyJson.isNull("lint_content")) {
                        moreTipTv.setText(bodyJson.getString("lint_content"));
                    }
                    break;

                case 4:
                    dateTv.setVisibility(View.VISIBLE);
                    imageIv.setVisibility(View.VISIBLE);

                    if (!bodyJson.isNull("date")) {
                        dateTv.setText(bodyJson.getString("date"));
                    }
                    if (!bodyJson.isNull("image")) {
                        ImageLoaderUtil.disPlay(bodyJson.getString("image"), imageIv,
                                R.drawable.session_details_picture);
                    }
                    break;

                case 5:
                    dateTv.setVisibility(View.VISIBLE);
                    contentTv.setVisibility(View.VISIBLE);
                    imageIv.setVisibility(View.VISIBLE);

                    if (!bodyJson.isNull("date")) {
                        dateTv.setText(bodyJson.getString("date"));
                    }
                    if (!bodyJson.isNull("image")) {
                        ImageLoaderUtil.disPlay(bodyJson.getString("image"), imageIv,
                                R.drawable.session_details_picture);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // A failing read stops the filling at that point. Rows already made visible stay
            // visible with whatever text they had.
            Logger.logException(e);
        }
    }
}

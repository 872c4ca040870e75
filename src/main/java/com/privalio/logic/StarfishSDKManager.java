/*
 * Performs the app's startup wiring in one static call. init(context) enables Stetho, hands the
 * context to both application classes and runs the SDK's onCreate(true). It then sets up crash
 * reporting and the server base address, and registers callbacks for restart, sign-out,
 * notifications, invitations and incoming conversation messages. Finally it loads the emotion data
 * and the default avatar images.
 */
package com.privalio.logic;

import android.content.Context;
import android.widget.Toast;

import com.facebook.stetho.Stetho;
import com.privalio.R;
import com.privalio.StarfishApplication;
import com.privalio.common.emoji.EmotionUtil;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.customize.notification.CommonNotification;
import com.privalio.ui.notification.NotificationActivity;
import com.tencent.bugly.crashreport.CrashReport;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.manager.ActivityManager;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

public class StarfishSDKManager {

    public static void init(Context pContext) {
        // initialize Stetho
        Stetho.initializeWithDefaults(pContext);

        // Both contexts are set before onCreate(true) runs, so the SDK start-up sees them.
        StarfishApplication.setContext(pContext);
        StarfishSDKApplication.setContext(pContext);
        StarfishSDKApplication.getInstance().onCreate(true);

        // Crash reporting is initialized twice with different app ids, and the reported version is
        // "sampleapp_" followed by the inner version.
        CrashReport.initCrashReport(pContext, "YOUR_BUGLY_APP_ID_1", false);
        CrashReport.initCrashReport(pContext, "YOUR_BUGLY_APP_ID_2", false);
        CrashReport.setAppVersion(pContext, "sampleapp_" + CommonUtil.getInnerVersion());

        // The login address and the general domain are set to the same base URL.
        NetConfig.setLoginUrl("https://api.example/v1/");
        NetConfig.setDomain("https://api.example/v1/");

        // app restart callback.
        StarfishSDKApplication.registerRestartCallback(
                new StarfishSDKApplication.IRestartCallback() {
                    @Override
                    public void run() {

                    }
                });
        // logout callback.
        StarfishSDKApplication.registerSignOutCallback(
                new StarfishSDKApplication.ISignOutCallback() {
                    @Override
                    public void onSignOutProcessing() {
                        // The dialog work is posted to the UI thread because views must be touched
                        // there; the loading dialog attaches to whatever activity is on top at
                        // that moment.
                        UiThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.showLoadingDialog(ActivityManager.getTopActivity(), R.string.logout_waiting);
                            }
                        });
                    }

                    @Override
                    public void onSignOutEnd(int errorCode) {
                        UiThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                // The loading dialog is dismissed for every sign-out result before
                                // any error-specific toast is chosen.
                                DialogUtil.dismissLoadingDialog();
                            }
                        });

                        // Only two error codes produce a long toast, one for an interrupted server
                        // connection and one for having left or been removed from the
                        // organization; any other code shows nothing.
                        if (ErrorConfig.ErrorMessage.EC_CLIENT_CONNECT_INTERRUPT.getErrorCode() == errorCode) {
                            ToastUtil.showToast("和服务器连接中断，请重新登录", Toast.LENGTH_LONG);

                        } else if (ErrorConfig.ErrorMessage.EC_CLIENT_KICK_OUT_ORG.getErrorCode() == errorCode) {
                            ToastUtil.showToast("您已退出或者被迫退出当前组织", Toast.LENGTH_LONG);
                        }
                    }
                }
        );
        // register notification activity
        StarfishSDKApplication.registerNotificationActivity(NotificationActivity.class);
        // register invitation message implementation
        InvitationMessage.setInvitationImplementation(new InvitationMessage.InvitationInterface() {
            @Override
            public void onReceiverInvitationMsg(InvitationMessage pInvitationMessage) {
                // Each received invitation is handed to the common notification code.
                CommonNotification.addInvitationMessage(pInvitationMessage);
            }
        });

        // register message listener on conversation message pool
        ConversationMessagePool.getInstance().registerMessageListener(new ConversationMessagePool.IMessageListener() {
            @Override
            public void onReceiverMessage(ConversationMessage pMessage) {
                // Every message delivered through the shared message pool also becomes a
                // notification.
                CommonNotification.addConversationMessage(pMessage);
            }
        });
        // init emotion
        EmotionUtil.getInstance().init();

        // The initialization default avatar
        ImageLoaderUtil.setMemberDefaultAvatarIconId(R.drawable.member_info_default_icon);
        ImageLoaderUtil.setDepartmentDefaultAvatarIconId(R.drawable.department_avatar_default_icon);
        ImageLoaderUtil.setGroupDefaultAvatarIconId(R.drawable.group_avatar_default_icon);
    }
}

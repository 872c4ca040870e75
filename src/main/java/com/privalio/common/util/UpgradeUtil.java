/*
 * Checks the server for a newer app version and, when one exists, records it, broadcasts an event
 * and can offer a download dialog. checkUpdate parses version and package_url from the response
 * and compares the version with the local constant through compareVersion. It stops, with an
 * optional toast, when the server is not newer or gives no URL. Otherwise the dialog's confirm
 * button either sends the user to the settings page of a disabled system download provider, or
 * removes the old package file and queues the URL with DownloadManager. Results go to the caller's
 * callback, and the single instance also keeps a read flag for the update notice.
 */
package com.privalio.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.R;
import com.privalio.ui.customize.CommonDialog;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.Constants;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.eventbus.common.EventNewVersionInform;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.manager.server.UserManager;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 *  检查更新
 *
 *
 *  [当前版本信息与更新是否已读]   get/set/getInstance
 *  [检查更新的方法] checkUpdate
 *
 *  [有新版本时发送事件通知]
 *
 *
 */
public class UpgradeUtil {
    public static final String TAG = UpgradeUtil.class.getSimpleName();
    /**
     * Created when the class loads and returned by getInstance; the private constructor keeps it
     * the only instance.
     */
    private static UpgradeUtil instance = new UpgradeUtil();

    // 当前版本信息
    public String curVersionName = "";

    // 更新是否已读
    private boolean hasReadUpdate = false;

    private UpgradeUtil() {
    }

    public boolean hasRead() {
        return hasReadUpdate;
    }

    public void setHasRead(boolean hasRead) {
        this.hasReadUpdate = hasRead;
    }

    public static UpgradeUtil getInstance() {
        return instance;
    }

    /**
     * isByUser turns on toasts for "no new version" and for request failure, and isBackground
     * suppresses the dialog while keeping the event and the callback. The activity is used only
     * for the dialog and the settings intent.
     */
    public void checkUpdate(final Activity context, final boolean isByUser, final boolean isBackground, final AsyncCallback callback) {
        UserManager.checkUpdate(new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                try {
                    Logger.d(TAG, "check Update: success");
                    final JSONObject jsonObject = new JSONObject(strJsonData);
                    final String version = jsonObject.getString("version");
                    final String url = jsonObject.getString("package_url");
                    Logger.d(TAG, "check Update: server version:" + version + ", local version:" + Constants.STARFISH_VERSION);

                    Logger.d(TAG, "isByUser:" + isByUser + ", isBackground:" + isBackground + ", compareTo:" + version.compareTo(Constants.STARFISH_VERSION));
                    Logger.d(TAG, "token:" + StarfishSDKApplication.getContext());
                    // A result of 0 or less means the server version is not newer than the local
                    // one.
                    if (compareVersion(version, Constants.STARFISH_VERSION) <= 0) {
                        if (isByUser) {
                            ToastUtil.showToast(StarfishSDKApplication.getContext().getString(R.string.EC_NO_VERSION));
                        }
                        return;
                    }
                    // A missing package_url would already have thrown JSONException above; this
                    // check catches a value that StringUtils.isNotEmpty rejects.
                    if (!StringUtils.isNotEmpty(url)) {
                        if (isByUser) {
                            ToastUtil.showToast(StarfishSDKApplication.getContext().getString(R.string.EC_NO_VERSION));
                        }
                        return;
                    }

                    // Stored and broadcast only for a newer version that has a URL.
                    curVersionName = version;
                    EventDelegate.sendEventMsg(new EventNewVersionInform(version));

                    // The dialog is built on the UI thread through post, and this callback
                    // continues without waiting for it.
                    if (!isBackground) {
                        UiThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                CommonDialog upDatedialog = new CommonDialog(context, R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack() {
                                    @Override
                                    public void onRightClick(Dialog dialog) {
                                        dialog.dismiss();
                                        // When the system download provider is in any of the three
                                        // disabled states, the user is sent to its app-details
                                        // page instead of starting a download.
                                        int state = StarfishSDKApplication.getContext().getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
                                        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {

                                            ToastUtil.showToast("请打开下载管理器", Toast.LENGTH_LONG);
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:com.android.providers.downloads"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        } else {
                                            DownloadManager downloadManager = (DownloadManager) StarfishSDKApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                            // The notification stays visible during the download
                                            // and after it completes.
                                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                            // The old package file at the fixed path is removed
                                            // first, so the download can use that name; an
                                            // IOException from the delete is logged and the
                                            // download is still queued.
                                            File file = new File(FileSystem.getApkDownLoadPath() + "starfish.apk");
                                            try {
                                                FileUtils.forceDelete(file);
                                            } catch (IOException e) {
                                                Logger.logException(e);
                                            }
                                            request.setDestinationUri(Uri.fromFile(new File(FileSystem.getApkDownLoadPath() + "starfish.apk")));
                                            downloadManager.enqueue(request);
                                        }
                                    }

                                    @Override
                                    public void onLeftClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                                try {
                                    // The title formats the version into the string resource, and
                                    // missing release_notes become an empty string through
                                    // optString. Any exception while filling or showing the dialog
                                    // is logged, and the dialog is then not shown.
                                    upDatedialog.setTitle(String.format(StarfishSDKApplication.getContext().getString(R.string.about_update_alert_title), version));

                                    TextView tv = (TextView) upDatedialog.findViewById(R.id.update_dialog_body_text);
                                    tv.setText(String.format(StarfishSDKApplication.getContext().getString(R.string.about_update_content),
                                            jsonObject.optString("release_notes")));
                                    tv.setMovementMethod(new ScrollingMovementMethod());
                                    upDatedialog.setLeftBtnTextColor(StarfishSDKApplication.getContext().getResources()
                                            .getColorStateList(R.color.account_setting_logout_text_selector));
                                    upDatedialog.setRightBtnTextColor(StarfishSDKApplication.getContext().getResources()
                                            .getColorStateList(R.color.account_setting_logout_text_selector));
                                    upDatedialog.show();
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        });
                    }

                    // Reached only on the newer-version path; the early returns and a
                    // JSONException skip callback.onSuccess, while onFinish is forwarded
                    // separately.
                    if (callback != null) {
                        callback.onSuccess(strJsonData);
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onFinish() {
                Logger.d(TAG, "check Update: finish");
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // The error-code message is toasted only for user-started checks, and the code is
                // forwarded when a callback is given.
                Logger.d(TAG, "check Update: failed");
                if (isByUser) {
                    ToastUtil.showToast(errorCode);
                }
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });

    }

    /**
     * Compares dot-separated versions part by part, padding the shorter one with "0": "1.10" vs
     * "1.9" gives 1 because 10 > 9, and "1.2" vs "1.2.0" gives 0. Parts that are not plain numbers
     * fall back to String.compareTo, whose sign decides, e.g. "2a" vs "2b" gives a negative
     * result.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            int c;
            try {
                long lx = Long.parseLong(x);
                long ly = Long.parseLong(y);
                c = lx < ly ? -1 : (lx == ly ? 0 : 1);
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}

/*
 * Keeps app-wide SDK state in static fields: the Android context, the restart and sign-out
 * callbacks, the notification activity class, the network flags and the start time. `setContext`
 * must be called before `onCreate`, `getProcessName`, `updateNetworkStatus` or the service
 * methods, because each of them dereferences the stored context. `onCreate` does its setup only in
 * the process whose name equals the package name: logging, start time, token state, web root URLs,
 * storage directory, image loader, REST client, crash handler, native library, third-party SDKs, a
 * download-complete receiver and a first network check. Sign-out clears the stored credentials and
 * marks the token invalid. It then stops the services in a job on `UIThreadPool` and reports
 * progress through `ISignOutCallback`.
 */
package io.bravitra.starfish;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.bravitra.maxwell.manager.JMaxwellManager;
import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.CrashHandler;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderCustomConfiguration;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.server.LoginManager;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.json.FileBody;
import io.bravitra.starfish.logic.model.pool.UserPool;
import io.bravitra.starfish.logic.thirdparty.baidu.BaiduLogic;
import io.bravitra.starfish.logic.thirdparty.weixin.WXLogic;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class StarfishSDKApplication {
    private static final String TAG = StarfishSDKApplication.class.getSimpleName();
    /**
     * Null until `setContext` is called; every method that uses it would throw a
     * `NullPointerException` before then.
     */
    private static Context                  context;
    private static StarfishSDKApplication   instance;
    private static IRestartCallback         restartCallback;
    private static ISignOutCallback         signOutCallback;
    private static Class<?>                 notificationActivity;

    public static Context getContext() {
        return context;
    }
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static StarfishSDKApplication getInstance() {
        if(instance == null) {
            instance = new StarfishSDKApplication();
        }
        return instance;
    }
    public static void registerRestartCallback(IRestartCallback value) {
        restartCallback = value;
    }
    public static void registerSignOutCallback(ISignOutCallback value) {
        signOutCallback = value;
    }
    public static void registerNotificationActivity(Class<?> value) {
        notificationActivity = value;
    }
    public static Class<?> getNotificationActivity() {
        return notificationActivity;
    }

    /**
     * With `isClearToken` true, resets the stored owner id to -1 and blanks the stored password
     * and token. `Owner.clear()` runs in either case.
     */
    public void clearLocalData(boolean isClearToken) {
        if (isClearToken) {
            PrefConfig.setLong("last_owern_id", -1L);
            PrefConfig.setString("encrypt_passwd", "");
            PrefConfig.setString("remember_token", "");
        }
        Owner.clear();
    }
    /**
     * Does nothing when no SD card is mounted. `forceMkdir` also creates missing parent folders,
     * and an `IOException` is only logged, so startup continues.
     */
    public void createSDCardDir() {
        if (CommonUtil.isSDCardMounted()) {
            try {
                FileUtils.forceMkdir(new File(FileSystem.getApplicationPath()));
            } catch (IOException e) {
                Logger.e(TAG, e.toString());
            }
        }
    }
    public static void setContext(Context value) {
        context = value;
    }

    public void onCreate(boolean isDebug) {
        // Only initialize in the main application process
        String processName = getProcessName(android.os.Process.myPid());
        Log.d(TAG, "processName: " + processName);
        // `getProcessName` can return null, and `equals(null)` is false, so an unknown process
        // name also takes the ignore path.
        if (!context.getPackageName().equals(processName)) {
            Log.d(TAG, "ignore");
        } else {
            if (isDebug) {
                // The debug and release branches differ only in the last argument passed to
                // `Logger.init`.
                Logger.init(true, true, FileSystem.getDebugLogPath(), 2);
            } else {
                Logger.init(true, true, FileSystem.getDebugLogPath(), 3);
            }
            Logger.d(TAG, "[Lifecycle] onCreate()");

            // Stored in whole seconds; for example, 12345 ms divided by 1000 gives 12.
            startTime = System.currentTimeMillis()/1000l;

            // Starting with the token invalid means `onResume` starts no service until other code
            // marks the token valid.
            RESTClient.getInstance().setTokenValid(false);

            // The same three URLs are written both to preferences and to the static `NetConfig`
            // fields.
            PrefConfig.setString("project_web_root", "https://project.sdk-host.example/pages/app/index.html");
            PrefConfig.setString("email_web_root", "https://mail.sdk-host.example/pages/app/index.html");
            PrefConfig.setString("file_web_root", "https://fs.sdk-host.example/pages/app/index.html");
            NetConfig.PROJECT_URL = "https://project.sdk-host.example/pages/app/index.html";
            NetConfig.EMAIL_URL = "https://mail.sdk-host.example/pages/app/index.html";
            NetConfig.FILE_URL = "https://fs.sdk-host.example/pages/app/index.html";

            createSDCardDir();
            // Initialize ImageLoader with configuration.
            ImageLoaderCustomConfiguration.checkImageLoaderConfiguration(context);
            RESTClient.setApplicationContext(context);

            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(context);

            // Loads the native library during startup, before later code reaches the native
            // classes.
            JMaxwellManager.loadLib();

            BaiduLogic.getInstance().initBaiDuLBS();

            WXLogic.getInstance().registerStarfish();

            // `receiver` is an instance field, so it already exists when `onCreate` runs.
            context.registerReceiver(receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // Runs last, once the context-based setup above is done.
            updateNetworkStatus();
        }
    }

    /**
     * Stays 0 unless `onCreate` ran in the main process.
     */
    private static long startTime;
    public static long getStartTime() {
        return startTime;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断是否下载完成的广播
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Any completed download triggers this, whatever its id; it always opens
                // `starfish.apk` in the APK download folder.
                FileBody.openAPK(getContext(), FileSystem.getApkDownLoadPath() + "starfish.apk");
            }
        }
    };

    /**
     * Refreshes the static mobile and wifi flags, then saves the owner's online state and posts an
     * `EventUserOnlineStatus`. A null `NetworkInfo` leaves that flag at its previous value, which
     * starts as false.
     */
    public void updateNetworkStatus() {
        final ConnectivityManager conMan = (ConnectivityManager) StarfishSDKApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (gprs != null) {
            Logger.d(TAG, "initial gprs, is connected:" + gprs.isConnected());
            StarfishSDKApplication.setIsGPRSConnected(gprs.isConnected());
        }
        if (wifi != null) {
            Logger.d(TAG, "initial wifi, is connected:" + wifi.isConnected());
            StarfishSDKApplication.setIsWifiConnected(wifi.isConnected());
        }
        User user = UserPool.getInstance().getUserById(Owner.getInstance().getId());
        // Only an existing user with a positive id is updated, saved and announced.
        if (user != null && user.getId() > 0) {
            // Online if either link is connected; for example, mobile false and wifi true gives
            // online true.
            if (!isGPRSConnected && !isWifiConnected) {
                user.setOnline(false);
            } else {
                user.setOnline(true);
            }
            user.saveToDB();
            EventDelegate.sendEventMsg(new EventUserOnlineStatus(user.getId()));
        }
    }

    /**
     * Looks for `pid` among the running app processes and returns its name. If no process matches,
     * or any exception occurs (it is printed), it returns null.
     */
    private String getProcessName(int pid) {
        try {
            ActivityManager mActivityManager = (ActivityManager)this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            Iterator<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses().iterator();
            while (processes.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = processes.next();
                if (appProcess.pid == pid)
                    return appProcess.processName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onSignIn() {
        startSipService();
    }

    /**
     * Steps run in this order: server logout, clearing of credentials, token invalidation, then
     * `onSignOutProcessing` on the caller's thread. Stopping the services and `onSignOutEnd` run
     * later in a job. `errorCode` is final so the job can capture it.
     */
    public void onSignOut(final int errorCode) {
        Logger.v(TAG,"onSignOut, errorCode:" + errorCode);
        LoginManager.logout(null);
        clearLocalData(true);
        RESTClient.getInstance().setTokenValid(false);
        if (signOutCallback != null) {
            signOutCallback.onSignOutProcessing();
        }
        // Runs after `onSignOutProcessing`, so `onSignOutEnd` comes only after both stop calls.
        UIThreadPool.submit(new Job() {
            @Override
            protected void run() {
                stopJMaxwellService();
                stopSipService();
                if (signOutCallback != null) {
                    signOutCallback.onSignOutEnd(errorCode);
                }
            }
        });
    }

    /**
     * Uses an explicit intent for `JMaxwellService`; calling it again while the service runs
     * delivers another start to that same service.
     */
    public void startJMaxwellService() {
        Intent serviceIntent = new Intent(context, JMaxwellService.class);
        context.startService(serviceIntent);
    }

    public void stopJMaxwellService() {
        Intent serviceIntent = new Intent(context, JMaxwellService.class);
        context.stopService(serviceIntent);
    }

    public void startSipService() {

    }
    public void stopSipService() {

    }

    // getter / setter
    private static boolean isWifiConnected = false;
    public static boolean getIsWifiConnected() {
        return isWifiConnected;
    }
    public static void setIsWifiConnected(boolean isWifiConnected) {
        StarfishSDKApplication.isWifiConnected = isWifiConnected;
    }

    private static boolean isGPRSConnected = false;
    public static boolean getIsGPRSConnected() {
        return isGPRSConnected;
    }
    public static void setIsGPRSConnected(boolean isGprsConnected) {
        StarfishSDKApplication.isGPRSConnected = isGprsConnected;
    }
    // life cycle
    public void onResume() {
        Logger.d(TAG, "[Lifecycle] onResume()");
        if (RESTClient.getInstance().isTokenValid()) {
            startJMaxwellService();
        }
    }
    public void onStop() {
        Logger.d(TAG, "[Lifecycle] onStop()");
    }

    /**
     * Does nothing if no `IRestartCallback` has been registered.
     */
    public void onRestart() {
        if(restartCallback != null) {
            restartCallback.run();
        }
    }

    /**
     * This interface is used to ask for Application to handle reboot situation.
     */
    public interface IRestartCallback {
        /**
         * Called from `onRestart`, on whatever thread calls that method.
         */
        void run();
    }

    /**
     * This interface is used to ask for Application to handle sign out situation.
     */
    public interface ISignOutCallback {
        /**
         * Called synchronously inside `onSignOut`, after local data is cleared and before the
         * services are stopped.
         */
        void onSignOutProcessing();
        /**
         * Called from the `UIThreadPool` job after both stop calls, with the same error code given
         * to `onSignOut`.
         */
        void onSignOutEnd(int errorCode);
    }
}

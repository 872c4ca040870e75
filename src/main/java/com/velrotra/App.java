package com.velrotra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.lecai.zoomurl.UrlZoom;
import com.privalio.StarfishApplication;
import com.tencent.bugly.crashreport.CrashReport;
import com.velrotra.commonData.ApplicationUrls;
import com.velrotra.http.Urls;
import com.velrotra.poll.RefreshTokenHandler;

import io.bravitra.bfs.client.BfsClient;
import io.bravitra.starfish.logic.config.NetConfig;

import java.io.File;

/**
 * The app's Application (the manifest's application): the chat module's StarfishApplication
 * (which starts the chat SDK), the outside bases set, and the 90-minute token poll armed.
 */
public class App extends StarfishApplication {
    private static final String TAG = App.class.getSimpleName();

    /**
     * The one setting that points every outside base at the local stand-in server, e.g.
     * -Dstandin.url=http://127.0.0.1:8089/ : each base becomes that root plus its prefix ("api/",
     * "mall/", ...). Without it the code's own addresses stay.
     */
    public static final String STANDIN_URL_PROPERTY = "standin.url";

    /** H5 base of the meeting pages, as Common_Utils hands it to the meetings module at login. */
    private static final String MEETING_H5_BASE = "http://m.learning.example/";

    private static Context appContext;

    @Override
    public void onCreate() {
        String standIn = System.getProperty(STANDIN_URL_PROPERTY);
        if (standIn != null && standIn.trim().length() > 0) {
            // The crash reporter, started in super.onCreate(), reports to the stand-in as well.
            CrashReport.setServerUrl(standIn + (standIn.endsWith("/") ? "" : "/") + "bugly");
        }
        super.onCreate();
        appContext = getApplicationContext();
        initUrls();
        RefreshTokenHandler.getInstance(appContext).initAlarmTask();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sets the learning app's bases (Urls) to ApplicationUrls' values, hands them to the meetings
     * module, and, with the stand-in setting, points those and the chat SDK's at the stand-in.
     */
    public static void initUrls() {
        String standIn = System.getProperty(STANDIN_URL_PROPERTY);
        if (standIn != null && standIn.trim().length() == 0) {
            standIn = null;
        }
        if (standIn != null && !standIn.endsWith("/")) {
            standIn = standIn + "/";
        }
        Urls.BaseApiUrl = base(standIn, "api", ApplicationUrls.BaseApiUrl);
        Urls.BaseMailApiUrl = base(standIn, "mall", ApplicationUrls.BaseMailApiUrl);
        Urls.BaseCommonApiUrl = base(standIn, "common", ApplicationUrls.BaseCommonApiUrl);
        Urls.PicUrl = base(standIn, "pic", ApplicationUrls.PicUrl);
        Urls.Basic_baidu_url = base(standIn, "docs", ApplicationUrls.Basic_baidu_url);
        Urls.Base_pay_url = base(standIn, "pay", ApplicationUrls.Base_pay_url);
        UrlZoom.initUrl(Urls.BaseApiUrl, Urls.BaseMailApiUrl, MEETING_H5_BASE);
        if (standIn != null) {
            NetConfig.setLoginUrl(standIn + "chat/");
            NetConfig.setDomain(standIn + "chat/");
            BfsClient.bfsHttp = standIn + "files/";
            Log.i(TAG, "outside bases point at the stand-in server " + standIn);
        }
    }

    private static String base(String standIn, String prefix, String own) {
        return standIn == null ? own : standIn + prefix + "/";
    }

    /** The installed version code of this app (0 when it can't be read). */
    public static int getLocalVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Hands a downloaded APK to the system installer. */
    public static void installAPK(Context context, File apk) {
        if (apk == null || !apk.exists()) {
            Log.e(TAG, "installAPK: no file " + apk);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package com.lecai.zoomurl;

/**
 * Session of the meetings module, handed over by the host app (or the test login page) with
 * initData. Every meetings request sends TOKEN, Source and Sourcetype as headers.
 * Source 103 is the learning app (org users are searched under ORGID), 503 the module on its own.
 */
public class ConstantsZoomData {

    public static String ORGID = "";
    public static String USERID = "";
    public static String TOKEN = "";
    public static int Source = 503;
    public static int Sourcetype = 50;
    public static boolean isLogin = false;
    /** The meeting account's full name, set once the account has loaded; used as default topic. */
    public static String NickName = "";

    public static void initData(String orgId, String userId, String token, int source, int sourcetype, boolean login) {
        ORGID = orgId;
        USERID = userId;
        TOKEN = token;
        Source = source;
        Sourcetype = sourcetype;
        isLogin = login;
    }
}

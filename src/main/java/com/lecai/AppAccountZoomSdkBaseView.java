package com.lecai;

/**
 * Joins the meeting module to the app that hosts it. The host registers its two web screens (a
 * full one and a half one for the upgrade pages) and its callbacks before the meeting screens
 * run; each registration replaces the previous one, and a getter returns null until its
 * registration has been made.
 */
public class AppAccountZoomSdkBaseView {

    private static Class<?> detailWebActivity = null;
    private static Class<?> detailhalfWebActivity = null;
    private static StarfishInterfaceCcallBack starfishInterfaceCcallBack = null;
    private static ZoomTokenInvalidCallBack zoomTokenInvalidCallBack = null;

    /** Web screen that shows a meeting H5 page (instructions, bind phone); opened with extra "url". */
    public static void registerDetailWebActivity(Class<?> activity) {
        detailWebActivity = activity;
    }

    public static Class<?> getDetailWebActivity() {
        return detailWebActivity;
    }

    /** Web screen for the upgrade/buy pages; opened with extra "url". */
    public static void registerHalfDetailWebActivity(Class<?> activity) {
        detailhalfWebActivity = activity;
    }

    public static Class<?> getDetailhalfWebActivity() {
        return detailhalfWebActivity;
    }

    public static void registerStarfishInterfaceCallBack(StarfishInterfaceCcallBack callBack) {
        starfishInterfaceCcallBack = callBack;
    }

    public static StarfishInterfaceCcallBack getStarfishInterfaceCcallBack() {
        return starfishInterfaceCcallBack;
    }

    public static void registerZoomTokenInvalidCallBack(ZoomTokenInvalidCallBack callBack) {
        zoomTokenInvalidCallBack = callBack;
    }

    public static ZoomTokenInvalidCallBack getZoomtokenInterfaceCcallBack() {
        return zoomTokenInvalidCallBack;
    }
}

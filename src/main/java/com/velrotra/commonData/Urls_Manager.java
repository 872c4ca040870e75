package com.velrotra.commonData;

/**
 * Addresses of H5 pages that native screens open or recognise.
 */
public class Urls_Manager {
    /** "Must-know knowledge" page of the gold-sales tiles (tag BBZS). */
    public static final String BBZS = "http://m.app.example/#/sales/knowledge";
    /** The org's study package once it is bought (tile QYXXB with ISSTUDYBUY == 1). */
    public static final String QYXXB_BUY = "http://m.app.example/#/activity/studypack/bought";
    /** The pay page the H5 shop jumps through; a prompt for it is swallowed. */
    public static final String zfjunpPage = "http://m.portal.example/x/#/huihui/payjump";
}

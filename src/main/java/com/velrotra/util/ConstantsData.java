/*
 * Shared constants: "no value" markers for primitive types and strings, a minimum study duration,
 * a user agent value, stored-setting key names, resource type values and action names.
 */
package com.velrotra.util;

/**
 * 常量
 */
public class ConstantsData {

    /**
     * The numeric "no value" markers are all -1, so a caller comparing against them cannot tell a
     * real -1 from a missing value.
     */
    public static final float NULL_FLOAT = -1f;
    public static final double NULL_DOUBLE = -1d;
    public static final int NULL_INT = -1; // 空
    public static final String NULL_STRING = "";
    /**
     * A real false cannot be told apart from this "no value" marker.
     */
    public static final boolean NULL_BOOLEAN = false;
    public static final long NULL_LONG = -1L;

    /**
     * 120000 ms is two minutes (120000 / 1000 / 60), the shortest study session the existing
     * comment says gets stored.
     */
    public static final int MIN_STUDY_PERIOD = 120000;//单位毫秒 //学习记录最小入库时长
    public static final String USER_AGENT = "galleren";

    /** 判断token 过期 */
    public static final String TOKENPASSTIME = "TOKENPASSTIME";

    public static final String HTMLVERSION = "HTMLVERSION";

    public static final String ISDOWNLOAD = "ISDOWNLOAD";

    /**
     * These key constants hold their own name as their value, so the constant and its literal text
     * can be used interchangeably.
     */
    public static final String TOKEN = "TOKEN";

    public static final String LASTPLAYTIME = "LASTPLAYTIME";

    public static final String USERNAME = "USERNAME";

    public static final String PASSWORD = "PASSWORD";

    public static final String USERID = "USERID";

    public static final String ORGID = "ORGID";

    public static final String FRESH_START = "FRESH_START";

    public static final String ISCOURSELASTTOKEN = "ISCOURSELASTTOKEN";
    public static final String ISINDEXLASTTOKEN = "ISINDEXLASTTOKEN";
    public static final String ISMYINFOLASTTOKEN = "ISMYINFOLASTTOKEN";
    /** 最近离线学习时间 */
    public static final String UNLINESTUDYTIME = "UNLINESTUDYTIME";
    /** 是否学习超时 */
    public static final String ISOVERTIME = "ISOVERTIME";
    /** 资源项目类型 , 视频 */
    public static final String TYPE_VIDEO = "mp4";
    /** 资源项目类型 , pdf */
    public static final String TYPE_PDF = "pdf";

    /** 从设置界面跳到下载管理管理界面，关闭下载管理界面，需发送退出登录信号，如是从登录界面跳转则不发送退出登录信号 */
    public static final String ISFROMSETTING = "ISFROMSETTING";

    /** 判断是否为首次登陆，如是，则进入该用户下载目录查询是否有下载内容，如果有，则进行显示 */
    public static final String ISFIRSTENTER = "ISFIRSTENTER";

    public static final String ISFROMLOGIN = "ISFROMLOGIN";

    /** 退出客户端 */
    public static final String ACTION_EXIT_CLIENT = "exit_client";

    /**
     * The KEY_ constants use lowercase or camelCase values unlike the uppercase keys above, so
     * lookups must use exactly these strings, including the spelling of KEY_COUSENAME.
     */
    public static final String KEY_ID = "id";

    public static final String KEY_COUSENAME = "cousename";
    public static final String KEY_KNGID = "kngId";
    public static final String KEY_PID = "pid";
    public static final String KEY_URL = "url";
    public static final String KEY_CID = "cid";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_CURRENT = "current";
    public static final String KEY_LASTINDEX = "lastIndex";
    public static final String KEY_MASTERID = "masterId";
    public static final String KEY_ACTUALSTUDYHOURS = "actualStudyHours";

    /** 最新上传更新包 */
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    /** 最新学习课程 */
    public static final String ACTION_FINISHED = "ACTION_FINISHED";
    /**
     * These values differ from ACTION_UPDATE and ACTION_FINISHED, so the plain and ACTION_ forms
     * are not interchangeable.
     */
    public static final String UPDATE = "UPDATE";
    public static final String FINISHED = "FINISHED";
    public static final String COOKIE = "COOKIE";
    public static final String COOKIETIME = "COOKIETIME";

    public static final String ISLOGIN = "ISLOGIN";
    /**
     * The value is lowercase although the constant name is uppercase.
     */
    public static final String ISKNOWLEDGE = "isknowledge";

}

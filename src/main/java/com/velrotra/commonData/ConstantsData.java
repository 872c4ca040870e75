/*
 * Collects app-wide constants: string keys and tags, int request and message codes, per-type "no
 * value" markers, and two storage paths. Almost all are compile-time constants, which javac copies
 * into each class that uses them, so a changed value only takes effect in callers that are
 * recompiled. The two path fields are the exception: they depend on a method call, so they are
 * computed once when this class is first initialised and keep that value for the life of the
 * process.
 */
package com.velrotra.commonData;

import android.os.Environment;

import java.io.File;

/**
 * 系统常量类
 */

public class ConstantsData {

    public static final String TAG_ISLOACL = "islocal";
    public static final String TAG_IS_UPDATING = "isupdating";

    /**
     * The TAG_ICON_ and TAG_TEXTVIEW_ values are short lower-case words, all distinct from one
     * another, so string equality tells any two apart.
     */
    public static final String TAG_ICON_MSG = "msg";
    /**
     * 搜索
     */
    public static final String TAG_ICON_SEARCH = "search";

    /**
     * 分享
     */
    public static final String TAG_ICON_SHARE = "share";
    /**
     * 确认
     */
    public static final String TAG_ICON_CONFIRM = "confirm";
    /**
     * 删除
     */
    public static final String TAG_ICON_DELETETASK = "delete";
    /**
     * 返回键
     */
    public static final String TAG_ICON_BACK = "back";
    /**
     * 更多
     */
    public static final String TAG_ICON_MORE = "more";
    /**
     * 课程设置
     */
    public static final String TAG_ICON_COURSE_SET = "course_set";
    public static final String TAG_ICON_DISBAND = "disband";
    public static final String TAG_ICON_INDEX_SEARCH = "index_search";
    public static final String TAG_TEXTVIEW_CREATE = "create";
    public static final String TAG_TEXTVIEW_CANCLE = "cancle";

    /**
     * From here the tag values repeat their own constant names in upper case.
     */
    public static final String TAG_CREATE_MEETING = "TAG_CREATE_MEETING";
    public static final String TAG_START_MEETING = "TAG_START_MEETING";
    public static final String TAG_RIGHT_TEXTVIEW_CONFIRM = "TAG_RIGHT_TEXTVIEW_CONFIRM";
    public static final String TAG_LEFT_TEXTVIEW_CANCLE = "TAG_LEFT_TEXTVIEW_CANCLE";
    public static final String TAG_JOIN_MEETING = "TAG_JOIN_MEETING";
    public static final String TAG_USER_UPDATEMEETING = "TAG_USER_UPDATEMEETING";
    public static final String TAG_USER_INTRODUCE = "TAG_USER_INTRODUCE";
    /**
     * Per-type markers for "no value": empty string, -1 for every numeric type and false for
     * boolean.
     */
    public static final String NULL_STRING = "";
    /**
     * Because the marker is -1, a genuine -1 cannot be told apart from "no value"; the same holds
     * for a real false against NULL_BOOLEAN.
     */
    public static final int NULL_INT = -1;
    public static final float NULL_FLOAT = -1;
    public static final boolean NULL_BOOLEAN = false;
    public static final double NULL_DOUBLE = -1;
    public static final long NULL_LONG = -1;
    public final static String ENTERPRISE_WEBVIEW_URL = "enterprise_load_url";
    public final static String MYINFO_WEBVIEW_URL = "myinfo_load_url";
    public final static String WEBVIEW_URL = "webview_url";

    /**
     * Request codes 1 to 5, distinct from each other; Android hands a request code back unchanged
     * to onActivityResult, so results are told apart by these values.
     */
    public static final int REQUEST_CODE_PLAY_VIDEO = 1;
    public static final int REQUEST_CODE_READ_DOC = 2;
    public static final int REQUEST_CODE_LOGIN = 3;
    public static final int REQUEST_MSG_CASE = 4;
    public static final int REQUEST_PLAY = 5;

    /**
     * Codes 7 to 9 continue the sequence; 6 is taken by JUMP_TO_SECOND_PAGE further down.
     */
    public static final int GET_DATA_FOR_FOUR_COURSE = 7;
    public static final int GET_DATA_FOR_TWO_COURSE = 8;
    public static final int GET_RESULT_FOR_WX = 9;
    /**
     * These two reuse the values 1 and 2 of REQUEST_CODE_PLAY_VIDEO and REQUEST_CODE_READ_DOC, so
     * they are only distinct from each other.
     */
    public static final int GET_URL_FOR_IMAGE = 1;
    public static final int GET_URL_FOR_TOP_MSG = 2;
    public static final int REQ_GOTO_CAMERA = 16;
    /**
     * Has the same value, 16, as REQ_GOTO_CAMERA; Java rejects duplicate case labels, so the two
     * cannot both be cases of one switch.
     */
    public static final int  GET_URL_FOR_MODULES = 16;
    /**
     * Gallery, cropper and the next two codes run 17 to 20, following the camera code.
     */
    public static final int REQ_GOTO_GALLERY = 17;
    public static final int REQ_GOTO_CROPPER = 18;
    public static final int REQ_GET_ETP_NAME = 19;
    public static final int REQ_GET_SEARCH_MSG = 20;
    public static final int ENTERPRISE_TYPE = 3;
    /**
     * SOURCE and SOURCETYPE hold digits as strings, so they compare with equals, and numeric use
     * needs parsing.
     */
    public static final String SOURCE = "103";
    public static final String SOURCETYPE = "10";
    public static final String UPDATE = "UPDATE";
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String ISCOURSELASTTOKEN = "ISCOURSELASTTOKEN";
    public static final String IS_FROM_WX_PAY = "is_from_wx";
    public static final String WX_PAY_SUCCESS = "wx_success";
    public static final String WX_PAY_CANCEL = "wx_cancel";
    /**
     * 定时器时间
     */
    public static final int MIN_STUDY_PERIOD = 120000;
    public static final String KEY_MODULE = "module";
    public static final String KEY_HEAD_PICTURE_URL = "imageUrl";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAM = "param";
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SOURCE = "source";
    /**
     * Same number as REQUEST_CODE_PLAY_VIDEO and GET_URL_FOR_IMAGE.
     */
    public static final int MSG_CALLBACK_NEW_HEAD_PICTURE = 1;
    public static final String KEY_LASTINDEX = "lastIndex";
    public static final String KEY_CROPPED_IMAGE_PATH = "croppedPath";
    public static final String KEY_HEAD_IMAGE_PATH = "headImagePath";
    public static final String KEY_ORIGINAL_IMAGE_PATH = "originalPath";
    public static final String KEY_IS_FIXED_ASPECT_RATIO = "isFixedAspectRatio";
    /**
     * Shares the value "url" with KEY_UPGRADE_URL, so both constants name the same key.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_IS_NEED_SHOW_GRID = "isNeedShowGrid";
    public static final String KEY_COUSENAME = "cousename";
    public static final String KEY_PID = "pid";
    public static final String KEY_CURRENT = "current";

    /**
     * 用户手机号是否可用
     */
    public static final String KEY_MOBILE_INVALID = "isMobileValidated";
    /**
     * 百度文档播放
     */

    public static final String BAIDU_PLAY_LASTREADPAGE = "BAIDU_PLAY_LASTREADPAGE";
    public static final String BAIDU_PLAY_TOKEN = "BAIDU_PLAY_TOKEN";
    public static final String BAIDU_PLAY_CID = "BAIDU_PLAY_CID";

    public static final String BAIDU_PLAY_HOST = "BAIDU_PLAY_HOST";
    public static final String BAIDU_PLAY_PAGENUM = "BAIDU_PLAY_PAGENUM";
    public static final String BAIDU_PLAY_TITLE = "BAIDU_PLAY_TITLE";
    public static final String BAIDU_PLAY_TYPE = "BAIDU_PLAY_TYPE";
    public static final String BAIDU_PLAY_DOCID = "BAIDU_PLAY_DOCID";
    /**
     * 组织编码
     */
    public static final String ORGCODE = "ORGCODE";
    public static final String ISLOGOUT = "ISLOGOUT";
    /**
     * 用户名字
     */
    public static final String USERFULLNAME = "USERFULLNAME";
    /**
     * 是否是首次进入
     */
    public static final String ISFIRSTENTER = "ISFIRSTENTER";
    public static final String TOKEN = "TOKEN";
    /**
     * 是否购买销售
     */
    public static final String ISSALESBUY = "ISSALESBUY";
    public static final String H5_VERSION = "H5_VERSION";
    public static final String ISFROMSETTING = "ISFROMSETTING";
    public static final String KEY_CBPLUGINNAME = "CBPluginName";
    public static final String ISFROMACCOMMON = "ISFROMACCOMMON";
    /**
     * 角色roleID
     */
    public static final String ROLEID = "roleID";
    public static final String ISJOINSTRUTS = "ISJOINSTRUTS";
    /**
     * 金额
     */
    public static final String DIDIBANLENCE = "didiRealBalance";
    public static final String ISSETSTRUCTS = "ISSETSTRUCTS";
    public static final String ISFROMBACKGROUND = "ISFROMBACKGROUND";
    public static final String LEVEL = "LEVEL";
    /**
     * A level value kept as the string "16", compared with equals rather than as a number.
     */
    public static final String LEVEL_16 = "16";
    /**
     * 管理员
     */
    public static final String ADMINID = "100004";
    public static final String ISLOGIN = "ISLOGIN";
    public static final String ISOVERTIME = "ISOVERTIME";
    /**
     * 员工
     */
    public static final String EMPLOYEE = "100001";

    /**
     * 经理
     */
    public static final String MANAGERID = "100002";
    public static final String ISKNOWLEDGE = "isknowledge";
    /**
     * 是否是学习者购买
     */
    public static final String ISSTUDYBUY = "ISSTUDYBUY";
    /**
     * 是否是来自绑定手机
     */
    public static final String ISFROMBINDMOBILE = "ISFROMBINDMOBILE";
    /**
     * 是否是来自登陆界面
     */
    public static final String ISFROMLOGIN = "ISFROMLOGIN";
    public static final String TOKENPASSTIME = "TOKENPASSTIME";
    public static final String ISINDEXLASTTOKEN = "ISINDEXLASTTOKEN";
    public static final String ISMYINFOLASTTOKEN = "ISMYINFOLASTTOKEN";
    /**
     * 是否是由会议跳转
     */
    public static final String ISMEETINGJUMP = "ISMEETINGJUMP";

    /**
     * 记录媒体播放的学习时长
     */
    public static final String KEY_ACTUALSTUDYHOURS = "actualStudyHours";

    public static final String USERID = "USERID";

    /**
     * 是否发起创建学习计划
     */
    public static final String ISFROMCREATESTUDYPLAN="ISFROMCREATESTUDYPLAN";

    public static final String KEY_USERSTUDYPLANID="userStudyPlanID";//用户学习计划ID

    public static final String KEY_PACKAGEID="packageId";

    public static final String KEY_PLAYTYPE="playtype";

    public static final String KEY_KNGID="kngId";

    public static final String KEY_MASTERID="masterId";

    public static final String ENTERPRISENAME = "ENTERPRISENAME";

    public static final String H5MEETINGID="H5MEETINGID";
    //app下载的存放路径
    public static final String VALUE_DEFAULT_APP_DOWNLOAD_FOLDER = Environment.getExternalStorageDirectory() + File.separator + "lecai";
    //图片的存放位置
    public static final String DEFAULT_IMAGE_FOLDER = VALUE_DEFAULT_APP_DOWNLOAD_FOLDER + File.separator + "img" + File.separator;
    public static final String KEY_APP_BACKGROUND = "KEY_APP_BACKGROUNG";
    public static final String ENTERPRISEFULLNAME = "ENTERPRISEFULLNAME";
    public static final String ACTION_EXIT_CLIENT = "exit_client";
    public static final String DOUBLE_CLICK_EXIT = "double_click_exit";
    public static final String CLIENTKEY = "CLIENTKEY";
    /**
     * File name only; joining it to VALUE_DEFAULT_APP_DOWNLOAD_FOLDER needs a separator in
     * between.
     */
    public static final String VALUE_DEFAULT_APP_DOWNLOAD_FILE_NAME = "lecai.apk";
    /**
     * TYPE_PDF and TYPE_VIDEO are extensions without a leading dot.
     */
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_VIDEO = "mp4";
    public static final String KEY_DOMAIN = "KEY_DOMAIN";
    public static final String KEY_IS_GUIDE_SHOWN = "KEY_IS_GUIDE_SHOWN";
    public static final String KEY_UPGRADE_APP_NAME = "appName";
    /**
     * Same text as KEY_URL.
     */
    public static final String KEY_UPGRADE_URL = "url";
    /**
     * Ends with a slash, so whatever is appended follows it directly.
     */
    public static final String USER_AGENT = "learnapp/";
    public static final String INDEX_SECOND_PAGE_URL = "index_second_page_url";
    /**
     * Fills the value 6 left open between REQUEST_PLAY and GET_DATA_FOR_FOUR_COURSE.
     */
    public static final int JUMP_TO_SECOND_PAGE = 6;
    public static final String KEY_CID = "cid";
    public static final String JUMPTOSECOND = "jumptosecond";


    //是否是直播跳转发起会议
    public static final String ISFROMH5JUMPTOSTARTMEETING = "ISFROMH5JUMPTOSTARTMEETING";

    //是否是直播跳转加入会议
    public static final String ISFROMH5JUMPTOJOINMEETING = "ISFROMH5JUMPTOJOINMEETING";

    /*企业的logo*/
    public static final String LOGOURL = "LOGOURL";

    public static final String COOKIE = "COOKIE";
    public static final String UNLINESTUDYTIME = "UNLINESTUDYTIME";
    /**
     * 通讯录导入数据
     */
    public static final String CONTACTS_DATA = "CONTACTS_DATA";
    /**
     * 是否正在导入
     */
    public static final String TAG_CONTACTS_ISLOADING = "TAG_CONTACTS_ISLOADING";
    /**
     * 导入失败
     */
    public static final String TAG_CONTACTS_ISLOADINGFAILED = "TAG_CONTACTS_ISLOADINGFAILED";
    /**
     * 导入成功
     */
    public static final String TAG_CONTACTS_ISLOADINGSUCCESS = "TAG_CONTACTS_ISLOADINGSUCCESS";
    /**
     * 导入时间
     */
    public static final String CONTACTS_IMPORT_TIME = "CONTACTS_IMPORT_TIME";

    /**
     * 是否显示课程更新
     */
    public static final String TAG_ISSHOW_UPDATE = "TAG_ISSHOW_UPDATE";
    /**
     * 任务数
     */
    public static final String ORIGINALSTUDYPLANCOUNT = "ORIGINALSTUDYPLANCOUNT";
    /**
     * 项目个数
     */
    public static final String STUDYPLANCOUNT = "STUDYPLANCOUNT";
    public static final String ACTION_FINISHED = "ACTION_FINISHED";
    public static final String ORGID = "ORGID";
    public static final String KEY_PLAYTYPEURL = "playTypeUrl";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String FINISHED = "FINISHED";
    public static final String ISDOWNLOAD = "ISDOWNLOAD";
    /**
     * The value is NETWORK_MSG, not the constant's own name, unlike most keys here.
     */
    public static final String EVENTBUS_NETWORK_MSG = "NETWORK_MSG";

    public static final String PASSWORD = "PASSWORD";
    public static final String USERNAME = "USERNAME";
    public static final String COOKIETIME = "COOKIETIME";

    public static final String FROMINDEXTAG = "FROMINDEXTAG";

    /**
     * The value is the lower-case word appid.
     */
    public static final String WXAPPID="appid";

}

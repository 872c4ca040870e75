/*
 * Holds the command names that web pages send to native code, each a string constant matched by
 * value. Names come in two shapes: a module and an action joined by colons, with modules such as
 * ntv_util or ntv_bar, and the same with an extra scheme-like prefix in front. A matcher has to
 * use the exact form listed here. Most entries carry a comment naming the native action they
 * request; the dial entry is a URI scheme rather than a command name.
 */
package com.velrotra.commonData;

/**
 * @Class ProxyCollection
 * @Desc 存放所有代理名称，字符串为代理接口的名称
 */

public class ProxyCollection {
    //跳转h5
    public final static String PROXY_open_h5 = "yxtapp:ntv_util:open_h5";

    /**
     * Carries the prefixed form, unlike PROXY_GET_APP_INFO and most entries in the ntv_util block
     * below.
     */
    public final static String PROXY_GET_LOCATION = "yxtapp:ntv_util:sys_getlocation";

    /**
     * The standard tel: URI scheme; a dial link is this scheme followed by the number to call.
     */
    public final static String PROXY_GOTO_DIAL = "tel:";
    /**
     * 代理(H5向native请求,发送消息的链接),获取应用信息
     */
    public final static String PROXY_GET_APP_INFO = "ntv_util:sys_info";
    /**
     * 代理(H5向native请求,发送消息的链接),退出登录
     */
    public final static String PROXY_LOGOUT = "ntv_util:user_logout";
    /**
     * 代理(H5向native请求,发送消息的链接),播放视频
     */
    public final static String PROXY_PLAY_VIDEO = "ntv_util:play_video";
    /**
     * 代理(H5向native请求,发送消息的链接),拍照
     */
    public final static String PROXY_PICK_HEAD_IMAGE = "ntv_util:user_takephoto";
    /**
     * 代理(H5向native请求,发送消息的链接),登陆
     */
    public final static String PROXY_LOGIN = "ntv_util:user_login";
    /**
     * 代理(H5向native请求,发送消息的链接),跳转到课程播放界面
     */
    public final static String PROXY_PLAY_DOC = "ntv_util:play_doc";
    /**
     * 代理(H5向native请求,发送消息的链接),课程下载页面的下载按钮
     */
    public final static String PROXY_DOWNLOAD_COURSE = "ntv_util:req_down";
    /**
     * 代理(H5向native请求,发送消息的链接)，修改组织结构,切换组织
     */
    public final static String PROXY_CHANGE_ORG = "ntv_util:user_changeorg";
    /**
     * 代理(H5向native请求,发送消息的链接)，注册
     */
    public final static String PROXY_REGIST = "ntv_util:user_reg";
    /**
     * 代理(H5向native请求,发送消息的链接),设置导航栏
     */
    public final static String PROXY_SET_NAVIGATION_TITLE = "ntv_bar:set_navbar";
    /**
     * 代理(H5向native请求,发送消息的链接),分享
     */
    public final static String PROXY_SHARE = "ntv_bar:set_navbar_share";
    // 跳转本地
    public final static String PROXY_JUMP_PAGE = "yxtapp:ntv_util:open_native";
    /**
     * 代理(H5向native请求,发送消息的链接),支付宝支付
     */
    public final static String PROXY_PAY_ZFB = "ntv_util:pay_ali";
    /**
     * 代理(H5向native请求,发送消息的链接),微信支付
     */
    public final static String PROXY_PAY_WEIXIN = "ntv_util:pay_weixin";
    /**
     * 代理(H5向native请求,发送消息的链接),刷新token
     */
    public final static String PROXY_REFRESH_TOKEN = "ntv_util:user_refreshtoken";
    /**
     * 代理(H5向native请求,发送消息的链接),注册事件
     */
    public final static String PROXY_REGIST_EVENT = "yxtapp:ntv_util:reg_event";
    /**
     * 代理(H5向native请求,发送消息的链接),绑定手机
     */
    public final static String PROXY_bind_mobile_success = "yxtapp:ntv_util:user_bindaccount";
    /**
     * 代理(H5向native请求,发送消息的链接),发起会议
     */
    public final static String PROXY_START_MEETING = "yxtapp:ntv_util:meeting_start";
    /**
     * 代理(H5向native请求,发送消息的链接),加入会议
     */
    public final static String PROXY_JOIN_MEETING = "yxtapp:ntv_util:meeting_join";
    /**
     * 代理(H5向native请求,发送消息的链接),修改会议名称
     */
    public final static String PROXY_MODIFY_MEETING_NAME = "yxtapp:ntv_util:meeting_openedit";
    /**
     * 代理(H5向native请求,发送消息的链接),在线会议的我的名片
     */
    public final static String PROXY_MEETING_VC = "yxtapp:ntv_util:chat_openvcard";
    /**
     * 代理(H5向native请求,发送消息的链接),通讯录导入
     */
    public final static String PROXY_CONTACT_MANAGER = "yxtapp:ntv_util:contact_openmanage";
}

/*
 * Holds the request paths and status codes shared by the HTTP layer as static fields. Relative
 * paths are meant to follow one of the assignable base URLs, which start empty and must be set at
 * runtime before an assembled address points anywhere. Several endpoints are split into numbered
 * pieces that a caller joins around an id, and a few embed a literal ? where an id goes instead.
 */
package com.velrotra.http;

public class Urls {
    public static final int OK = 200;//请求数据成功，得到预期的返回结果
    public static final int Code_400 = 400;//请求数据失败,
    public static final String importContacts = "orgs/";//从录入手机通讯录
    public static final String andimportContacts = "/orgusers/batchCreateUser";//从安卓获取通讯录
    //端口
    public static String BaseApiUrl = "";  //api
    /**
     * Like BaseApiUrl above, these base fields are non-final and empty, so a request built before
     * they are assigned carries only the relative path.
     */
    public static String BaseMailApiUrl = "";  //邮件系统Url
    public static String BaseCommonApiUrl = "";    //共用Url
    public static String PicUrl = "";    //图片Url
    public static String Basic_baidu_url = "";
    public static String Base_pay_url = "";//微信支付Urls
    /**
     * Unlike the base fields, this host is a compile-time constant and cannot be reassigned.
     */
    public static final String HostUrl = "http://m.host.example/";//主机地址
    //更新APP版本接口
    public static final String updateVersion = "appVersion/search/1";
    //获取客户系列的url
    public static final String getOrgUsers = "orgs/";//orgId};/orgusers/appsearch
    /**
     * Joined as getOrgUsers + orgId + getOrgUsers2, so an orgId of 7 gives
     * orgs/7/orgusers/appsearch; the leading slash here supplies the separator after the id.
     */
    public static final String getOrgUsers2 = "/orgusers/appsearch";//orgId};/orgusers/appsearch
    //获取客户转化结构
    public static final String getQrCodeUrl = "orgs/";
    //下面是获取消息的url
    public static final String getMsg1 = "orgs/";
    public static final String getMsg2 = "/messages?readed=false";//非已读消息
    /**
     * The ? occupies the organisation id segment, and getStudyPlanCount below holds the identical
     * string, so both name one path.
     */
    public static final String isBuy = "orgs/?/learningpackage";//判断是否购买了
    public static final String getStudyPlanCount = "orgs/?/learningpackage";//获取学习计划的url
    //获取文档系列的url
    public static final String wkDownload1 = "orgs/";
    public static final String wkDownload2 = "/users/";
    /**
     * The three pieces frame an org id and a user id, e.g. orgs/3/users/9/knowledges/, and the
     * trailing slash expects one more segment after them; the wkStudyProgress pieces are the same
     * strings.
     */
    public static final String wkDownload3 = "/knowledges/";
    //获取文档阅读进度的urls
    public static final String wkStudyProgress1 = "orgs/";
    public static final String wkStudyProgress2 = "/users/";
    public static final String wkStudyProgress3 = "/knowledges/";
    //员工修改头像的url
    public static final String uploadHeadPhoto4one = "orgs/";
    public static final String uploadHeadPhoto4two = "/orgusers/";
    //获取课程预览的url
    public static final String downloadUrl1 = "knowledges/";
    public static final String downloadUrl2 = "/catalog";
    public static final String getRoomList = "meetingrooms";//获取会议室列表
    public static final String getWXpayResult = "weixin/payrequest";//获取微信支付结果
    //获取内容url
    public static final String getStudyHistory = "orgs/?/users/?/knowledges/history";//获取学习历史
    public static final String getEveryKng = "news?type=12&num=5";//获取每日学习
    public static final String getIndexCarousel = "news?type=4&num=5";//获取首页轮播图
    public static final String getCourseCarousel = "offlineCourse/search";//获取首页云学院轮播图
    public static final String getIndexTopMsg = "appad/search?type=2";//获取首页top消息
    public static final String getIndexModuleImageUrls = "appad/search?type=5";//获取或者首页模块图片集
    public static final String getIndecCourse2 = "appad/search?type=4";//获取课程推荐2
    public static final String getIndecCourse4 = "appad/search?type=3";//获取课程推荐4
    public static final String getAd = "appad/search?type=1&limit=1";//获取APP启动广告
    //获取在线播放文档URL
    public static final String getOnlinePlayUrl1 = "study/knowledges/";
    //获取文档预览URL
    public static final String getWkPlayUrl1 = "orgs/";
    public static final String getWkPlayUrl2 = "/knowledges/findKnowledgeDetail/";
    //提交学习进度
    public static final String submitStudyProgress = "study/knowledges/";
    //获取百度视频播放的URL
    public static final String getBaiduVideoPlay = "convertItem/knowledge/";
    //获取更新TOkEN的URL
    public static final String updateToken = "global/autologin";
    //上传头像
    public static final String upLoadHeadImage = "bce/upload";
    //获取上传文件时候的TOKEN
    public static final String getFileGetUpToken = "bce/token";
    //联系人接口
    public static final String getConnPersons = "sales/myhelps";
    //下面是me页面微店系列的urls
    public static final String isStructs = "sales/self";//是否开通了分销员
    //分销金额
    public static final String getMyCount = "users/?/myCount";//?=userId
    /**
     * The keyword text is concatenated directly after the equals sign, and nothing in this string
     * encodes it.
     */
    public static final String getSearchMsg = "search/suggestSearch?keyword=";//获取搜索列表
    public static final String isSetStructs = "sales/salesinfo";//是否设置了分销员信息
    //分销部门获取接口
    public static final String salseInfo = "orgs/?/folders?isflat=false";
    //获取滴滴账户的url
    public static final String getDiDiAccount = "mydidiaccount";
    //申请解散分销团队
    public static final String disBandTeam = "sales/teams/";
    //分销任务的一些urls
    public static final String getTaskNum = "sales/tasks/search";//获取销售任务个数
    //下面是获取上传图片token的url
    public static final String getDocToken = "bce/token";//获取 Token 上传图片文档
    //获取组织名称的url
    public static final String getEtpName = "orgs/";
    /**
     * Unlike most paths here, this one carries no org or user id segment.
     */
    public static final String getUserInfo = "tokens/orguser";
    public static final String deleteTask = "sales/teamtasks/";
}

/*
 * Builds the request URLs for the app's REST API, and the addresses of a few web pages, as plain
 * strings; it sends no requests itself. Three roots are used: starfishLoginHttp for sign-in and
 * sign-out, starfishHttp for user-level and other global endpoints, and
 * getRootUrlAboutOrganization() for most org-scoped endpoints, which is looked up per owner on
 * every call. Each getter appends a relative path template to one of these roots, filling it with
 * String.format. The roots are mutable statics, and concatenation happens on each call, so a URL
 * built after setDomain or setLoginUrl uses the new root.
 */
package io.bravitra.starfish.logic.config;

import android.net.Uri;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.Owner;

/**
 * 网络的一些配置
 */
public class NetConfig {
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>注册、登录相关
    public static final String HTTP_DOWNLOAD_IMAGE_SMILE_TAIL = "";
    /**
     * Relative path templates follow; none has a leading slash, so every root they are appended to
     * has to end with '/' (the defaults do). In the templates, %d needs a long or int argument,
     * while %s takes a string such as a list of ids inserted as given.
     */
    private static final String HTTP_CREATE_TOKEN = "tokens";
    /**
     * Filled by getVerifyTokenUrl: an int type, then the account and token strings go into the
     * phone and value query parameters without encoding.
     */
    private static final String HTTP_VERIFY_TOKEN = "tokens?type=%d&phone=%s&value=%s";
    private static final String HTTP_GET_UUID_TO_UID = "ids?uuid=%s";
    /**
     * Root for sign-in and sign-out only, and replaced by setLoginUrl; setDomain leaves it
     * unchanged, so the two roots can differ even though both start with the same value.
     */
    public static String starfishLoginHttp = "https://api.service.example/v1/";
    private static final String HTTP_SIGN_UP = "users";
    private static final String HTTP_SIGN_IN = "sessions";
    private static final String HTTP_SIGN_OUT = "sessions/%s";
    private static final String HTTP_GET_SUB_DEPARTMENT = "orgs/%d/departments?parent=%d";
    private static final String HTTP_GET_DEPARTMENT_INFO = "orgs/%d/departments/%d";
    private static final String HTTP_ADD_DEPARTMENT_MEMBER = "orgs/%d/departments/%d/members";
    private static final String HTTP_DEPARTMENT_DELETE_MEMBER = "orgs/%d/departments/%d/members/%d";
    private static final String HTTP_DELETE_DEPARTMENT = "orgs/%d/departments/%d";
    private static final String HTTP_CREATE_DEPARTMENT = "orgs/%d/departments";
    private static final String HTTP_UPDATE_DEPARTMENT = "orgs/%d/departments/%d";
    /**
     * Mixes %s for the department ids with %d for is_direct, so getGetDepartmentMember must pass a
     * String and then an int in that order.
     */
    private static final String HTTP_FETCH_DEPARTMENT_MEMBER = "orgs/%d/departments/%s/members?is_direct=%d";
    private static final String HTTP_GET_MEMBER_GROUP = "orgs/%d/members/%d/discussion_groups";
    private static final String HTTP_GROUP_DELETE_MEMBER = "orgs/%d/discussion_groups/%d/members/%d";
    private static final String HTTP_GROUP_ADD_MEMBER = "orgs/%d/discussion_groups/%d/members";
    private static final String HTTP_GET_GROUP_INFO = "orgs/%d/discussion_groups/%d";
    private static final String HTTP_DELETE_GROUP = "orgs/%d/discussion_groups/%d";
    private static final String HTTP_GET_ORG_ALL_MEMBER_INFO = "orgs/%d/members";
    private static final String HTTP_GET_ORG_MEMBERS_INFO = "orgs/%d/members/%s";
    private static final String HTTP_UPDATE_ORG_MEMBER_INFO = "orgs/%d/members/%d";
    private static final String HTTP_DELETE_MEMBER_INFO = "orgs/%d/members/%d";
    private static final String HTTP_CREATE_GROUP = "orgs/%d/discussion_groups";
    private static final String HTTP_UPDATE_GROUP = "orgs/%d/discussion_groups/%d";
    /**
     * %s here lets getGetGroupMembersUrl insert a string of group ids rather than a single numeric
     * id.
     */
    private static final String HTTP_GET_GROUP_MEMBERS = "orgs/%d/discussion_groups/%s/members";
    private static final String HTTP_CREATE_ORG = "orgs";
    private static final String HTTP_UPDATE_ORG = "orgs/%d";
    private static final String HTTP_GET_USER_ORG_INFO = "users/%d/orgs";
    private static final String HTTP_GET_ORG_SNAPSHOT = "orgs/%d/snapshot";
    private static final String HTTP_INVITE_MEMBER = "invitations";
    private static final String HTTP_UPDATE_INVITATION = "invitations/%d";
    private static final String HTTP_DELETE_CONVERSATION_BY_ID = "orgs/%d/members/%d/conversations/%d";
    /**
     * The V2 conversation templates put peer_types before peer_ids, which is the reverse of the
     * peerId, peerType parameter order in the V2 getters; each getter swaps them when formatting.
     */
    private static final String HTTP_DELETE_CONVERSATION_V2 = "orgs/%d/members/%d/peer_types/%d/peer_ids/%d";
    private static final String HTTP_UPDATE_CONVERSATION_BY_ID = "orgs/%d/members/%d/conversations/%d";
    private static final String HTTP_UPDATE_CONVERSATION_V2 = "orgs/%d/members/%d/peer_types/%d/peer_ids/%d";
    private static final String HTTP_DELETE_MESSAGE = "orgs/%d/members/%d/messages/%d";
    /**
     * Same path as HTTP_GET_LAST_SYSTEM_MESSAGE_ID, so getMarkSystemMessagesReadUrl and
     * getLastSystemMessageIdUrl return identical URLs for the same user.
     */
    private static final String HTTP_UPDATE_SYSTEM_MESSAGES_LAST_ID = "users/%d/messages/last_old";
    private static final String HTTP_FETCH_SYSTEM_MESSAGES = "users/%d/messages?start=%d";
    private static final String HTTP_FETCH_SYSTEM_MESSAGES_WITHOUT_START = "users/%d/messages";
    private static final String HTTP_GET_LAST_SYSTEM_MESSAGE_ID = "users/%d/messages/last_old";
    private static final String HTTP_FETCH_CONVERSATION_HISTORY = "orgs/%d/members/%d/conversations/%d/messages?start=%d&ps=%d";
    private static final String HTTP_FETCH_CONVERSATION_HISTORY_V2 = "orgs/%d/members/%d/peer_types/%d/peer_ids/%d/messages?start=%d&ps=%d";
    private static final String HTTP_FETCH_CONVERSATION_HISTORY_2_V2 = "orgs/%d/members/%d/peer_types/%d/peer_ids/%d/messages?ps=%d";
    private static final String HTTP_FETCH_CONVERSATION_HISTORY_2 = "orgs/%d/members/%d/conversations/%d/messages?ps=%d";
    private static final String HTTP_SEND_MESSAGE = "orgs/%d/messages";
    private static final String HTTP_FETCH_ALL_CONVERSATION_MESSAGE = "orgs/%d/members/%d/conversations/messages";
    private static final String HTTP_FETCH_CONVERSATION = "orgs/%d/members/%d/conversations";
    private static final String HTTP_FETCH_CONVERSATION_BY_DEST = "orgs/%d/members/%d/conversations?peer_id=%d&peer_type=%d";
    /**
     * Same path as HTTP_SEND_MESSAGE, so getIsReadConversationMsgUrL and
     * getConversationSendMessageUrl return the same URL for a given org.
     */
    private static final String HTTP_PATCH_CHANG_MESSAGES_STATE = "orgs/%d/messages";
    private static final String HTTP_ADD_ADMINISTRATORS = "orgs/%d/administrators";
    private static final String HTTP_DELETE_ADMINISTRATORS = "orgs/%d/administrators/%d";
    private static final String HTTP_GET_ADMINISTRATORS = "orgs/%d/administrators";
    private static final String HTTP_SEARCH_USER = "users";
    private static final String HTTP_UPDATE_USER_INFO = "users/%d";
    private static final String HTTP_GET_USER_INFO = "users";
    private static final String HTTP_GET_USER_DEPARTMENT = "orgs/%d/members/%d/departments?is_direct=%d";
    private static final String HTTP_UPDATE_MEMBER_DEPARTMENTS = "orgs/%d/members/%d/departments";
    private static final String HTTP_GET_AGENT_INFO = "users/%s/agents";
    private static final String HTTP_OFFLINE_AGENT = "users/%d/agents/%s";
    /**
     * A complete path with a fixed query string; getCheckUpdateUrl appends it without
     * String.format, so it takes no arguments.
     */
    private static final String HTTP_CHECK_UPDATE = "versions/latest?platform=3&code=starfish&debug=0";
    private static final String HTTP_FEED_BACK = "feedbacks";


    private static final String HTTP_USER_LICENSE_WEBSITE = "http://www.service.example/license/index.html";
    private static final String HTTP_GET_SERVICES = "users/%d/services";
    public static final String PROJECT_NORMAL_URL = "https://project-app-mobile.service.example/pages/app/index.html";
    /**
     * Default API root, used directly by user-level endpoints and as the fallback in
     * getRootUrlAboutOrganization; replaced through setDomain.
     */
    public static String starfishHttp = "https://api.service.example/v1/";
    private static final String HTTP_GET_APP_ACCOUNT_INFO = "orgs/%d/app_accounts/%d";
    private static final String HTTP_GET_EXTERNAL_CONTACTS = "orgs/%d/external_contacts";
    private static final String HTTP_GET_CONTACT_INFO = "orgs/%d/external_contacts/%d";
    private static final String HTTP_GET_PROJECTS = "orgs/%d/project/projects";
    //初始网页
    private static final String HTTP_ORG_REGISTER_WEBSITE = "https://www.service.example/?from=android&action=registerOrg";
    private static final String HTTP_INVITE_WEBSITE = "http://www.service.example/pages/invite/index.html?inviteId=%d&orgId=%d";
    //邮件首页地址
    public static String EMAIL_URL = "https://mail-app-mobile.service.example/pages/app/index.html";
    public static final String EMAIL_NORMAL_URL  = "https://mail-app-mobile.service.example/pages/app/index.html";
    public static final String EMAIL_URL2 = "https://mail-app-mobile.service.example/pages/detail/index.html";
    public static final String EMAIL_URL3 = "https://mail-app-mobile.service.example/pages/create/index.html";
    /**
     * Starts out equal to PROJECT_NORMAL_URL; it is non-final, so it can be reassigned later while
     * PROJECT_NORMAL_URL stays fixed.
     */
    public static String PROJECT_URL = PROJECT_NORMAL_URL;
    public static final String FILE_NORMAL_URL = "https://fs-app-mobile.service.example/pages/app/index.html";
    public static final String FILE_URL2 = "https://fs-app-mobile.service.example/pages/send/index.html";
    /**
     * Mutable counterpart of FILE_NORMAL_URL, holding the same initial address.
     */
    public static String FILE_URL = "https://fs-app-mobile.service.example/pages/app/index.html";
    private static final String HTTP_GET_CVS_SEARCH = "orgs/%d/search/conversations?q=%s&highlight=2";
    private static final String HTTP_GET_SEARCH = "orgs/%d/search?q=%s&type=%d&page=%d&count=%d&highlight=2";
    private static final String HTTP_GET_ORG_APP_LIST = "orgs/%d/dashboard/apps";
    /**
     * Same search path as HTTP_GET_SEARCH with a conversation filter and time_order appended; the
     * conversation id comes last, after count.
     */
    private static final String HTTP_GET_MESSAGE_SEARCH = "orgs/%d/search?q=%s&type=%d&page=%d&count=%d&highlight=2&conversation=%d&time_order=1";
    /**
     * V2 search narrows by peer_id then peer_type, in that order, at the end of the query.
     */
    private static final String HTTP_GET_MESSAGE_SEARCH_V2 = "orgs/%d/search?q=%s&type=%d&page=%d&count=%d&highlight=2&peer_id=%d&peer_type=%d&time_order=1";

    private static final String HTTP_ORG_INVITATION_ORDER_NUM = "orgs/%d/org_invitation";
    /**
     * Uses middle=%d instead of start=%d, fetching the page around a given message id rather than
     * from a start point.
     */
    private static final String HTTP_FETCH_SEARCH_CONVERSATION_MESSAGE = "orgs/%d/members/%d/conversations/%d/messages?middle=%d&ps=%d";
    private static final String HTTP_FETCH_SEARCH_CONVERSATION_MESSAGE_V2 = "orgs/%d/members/%d/peer_types/%d/peer_ids/%d/messages?middle=%d&ps=%d";
    private static final String HTTP_POST_EXTERNAL_CONTACTS = "orgs/%d/external_contacts";
    private static final String HTTP_PATCH_EXTERNAL_CONTACTS = "orgs/%d/external_contacts/%d";
    private static final String HTTP_DELETE_EXTERNAL_CONTACTS = "orgs/%d/external_contacts/%d";
    private static final String HTTP_PUSH_APP_HELPER_MESSAGES = "orgs/%d/push_app_helper_messages";


    /**
     * Returns the current default root, including any value set through setDomain.
     */
    public static String getDomain() {
        return starfishHttp;
    }

    /**
     * Changes the root for every later starfishHttp-based URL and for the org-root fallback, but
     * not for owners that already have an org root stored under their key.
     */
    public static void setDomain(String domain) {
        starfishHttp = domain;
    }

    public static void setLoginUrl(String url) {
        starfishLoginHttp = url;
    }

    /**
     * Global endpoint, so it uses starfishHttp directly and not the per-owner org root.
     */
    public static String getSignUpUrl() {
        return starfishHttp + HTTP_SIGN_UP;
    }

    /**
     * The phone number is appended raw, with no Uri.encode, exactly as passed.
     */
    public static String getSearchUserByPhoneUrl(String phoneNum) {
        return starfishHttp + HTTP_SEARCH_USER + "?phone=" + phoneNum;
    }

    public static String getSearchUserByOpenIdUrl(String openID) {
        return starfishHttp + HTTP_SEARCH_USER + "?openid=" + openID;
    }

    public static String getSearchUserByPwdUrl(String pwd) {
        // Uri.encode percent-encodes the value, so characters such as '&', '=' or spaces in it
        // stay inside the password parameter and don't split the query.
        return starfishHttp + HTTP_SEARCH_USER + "?password=" + Uri.encode(pwd);
    }

    public static String getUserInfoUrl(String userIds) {
        // userIds is appended as a single path segment exactly as given.
        return starfishHttp + HTTP_GET_USER_INFO + "/" + userIds;
    }

    public static String getUserSummariesInfoUrl(String userIds) {
        // Same path as getUserInfoUrl, with a fields parameter limiting the response to
        // avatar_url, gender, id, intro, name and phone.
        return starfishHttp + HTTP_GET_USER_INFO + "/" + userIds + "?fields=avatar_url,gender,id,intro,name,phone";
    }

    public static String getUpdateUserInfoUrl(long userIds) {
        return starfishHttp + String.format(HTTP_UPDATE_USER_INFO, userIds);
    }

    public static String getGetAgentInfoUrl(String ids) {
        // ids is a String filled into %s; getOfflineAgentUrl instead formats a numeric id with a
        // string key.
        return starfishHttp + String.format(HTTP_GET_AGENT_INFO, ids);
    }

    public static String getOfflineAgentUrl(long id, String key) {
        return starfishHttp + String.format(HTTP_OFFLINE_AGENT, id, key);
    }

    public static String getSignInUrl() {
        // Sign-in and sign-out are the only getters built on starfishLoginHttp.
        return starfishLoginHttp + HTTP_SIGN_IN;
    }

    public static String getSignOutUrl(String sessionID) {
        return starfishLoginHttp + String.format(HTTP_SIGN_OUT, sessionID);
    }

    public static String getUserServiceUrl(long userId) {
        return starfishHttp + String.format(HTTP_GET_SERVICES, userId);
    }

    public static String getCreateTokenUrl() {
        return starfishHttp + HTTP_CREATE_TOKEN;
    }

    public static String getVerifyTokenUrl(int type, String account, String token) {
        // Example: type 1, account "123", token "abc" give root +
        // "tokens?type=1&phone=123&value=abc"; none of the values is encoded.
        return starfishHttp + String.format(HTTP_VERIFY_TOKEN, type, account, token);
    }

    public static String getUuidToUidUrl(String uuid) {
        return starfishHttp + String.format(HTTP_GET_UUID_TO_UID, uuid);
    }

    public static String getAppAccountInfo(long orgId, long appAccountId) {
        return starfishHttp + String.format(HTTP_GET_APP_ACCOUNT_INFO, orgId, appAccountId);
    }

    public static String getCreateOrgUrl() {
        // Creating an org uses the default root, as there is no org yet to look a per-owner root
        // up for.
        return starfishHttp + HTTP_CREATE_ORG;
    }

    public static String getUpdateOrgUrl(long orgId) {
        // Unlike org creation, updates go through the per-owner org root, so the two can target
        // different hosts.
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_ORG, orgId);
    }

    public static String getGetUserOrgInfoUrl(long userId) {
        return starfishHttp + String.format(HTTP_GET_USER_ORG_INFO, userId);
    }

    public static String getGetOrgSnapshotUrl(long orgId) {
        // Although org-scoped, the snapshot is built on starfishHttp and not on the per-owner org
        // root.
        return starfishHttp + String.format(HTTP_GET_ORG_SNAPSHOT, orgId);
    }

    public static String getGetOrgAllMembersUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_ORG_ALL_MEMBER_INFO, orgId);
    }

    public static String getGetOrgMembersInfoUrl(long orgId, String memberIds) {
        // memberIds is a String for %s, so several ids can be placed in one path segment.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_ORG_MEMBERS_INFO, orgId, memberIds);
    }

    public static String getUpdateOrgMemberInfoUrl(long orgId, long memberId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_ORG_MEMBER_INFO, orgId, memberId);
    }

    public static String getDeleteOrgMemberInfoUrl(long orgId, long memberId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_MEMBER_INFO, orgId, memberId);
    }

    public static String getCreateGroupUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_CREATE_GROUP, orgId);
    }

    public static String getUpdateGroupUrl(long orgId, long groupId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_GROUP, orgId, groupId);
    }

    public static String getDeleteGroupUrl(long orgId, long groupId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_GROUP, orgId, groupId);
    }

    public static String getGetGroupInfoUrl(long orgId, long groupId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_GROUP_INFO, orgId, groupId);
    }

    public static String getGetMemberGroupsUrl(long orgId, long memberId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_MEMBER_GROUP, orgId, memberId);
    }

    public static String getGroupAddMemberUrl(long orgId, long groupId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GROUP_ADD_MEMBER, orgId, groupId);
    }

    public static String getGetGroupMembersUrl(long orgId, String groupIds) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_GROUP_MEMBERS, orgId, groupIds);
    }

    public static String getGroupDeleteMemberUrl(long orgId, long groupId, long memberId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GROUP_DELETE_MEMBER, orgId, groupId, memberId);
    }

    public static String getCreateDepartmentUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_CREATE_DEPARTMENT, orgId);
    }

    public static String getUpdateDepartment(long orgId, long departmentId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_DEPARTMENT, orgId, departmentId);
    }

    public static String getDeleteDepartment(long orgId, long departmentId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_DEPARTMENT, orgId, departmentId);
    }

    public static String getFetchSubDepartment(long orgId, long parentDepID) {
        // Example: orgId 5 and parentDepID 9 give org root + "orgs/5/departments?parent=9".
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_SUB_DEPARTMENT, orgId, parentDepID);
    }

    public static String getGetDepartmentInfo(long orgId, long departmentId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_DEPARTMENT_INFO, orgId, departmentId);
    }

    public static String getDepartmentAddMember(long orgId, long groupId) {
        // groupId is the department id here; it fills the departments/%d segment of the template.
        return getRootUrlAboutOrganization() + String.format(HTTP_ADD_DEPARTMENT_MEMBER, orgId, groupId);
    }

    public static String getGetDepartmentMember(long orgId, String ids, int isDirect) {
        // isDirect is formatted into the is_direct query parameter as a number.
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_DEPARTMENT_MEMBER, orgId, ids, isDirect);
    }

    public static String getDepartmentDeleteMember(long orgId, long groupId, long memberId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DEPARTMENT_DELETE_MEMBER, orgId, groupId, memberId);
    }

    public static String getUpdateMemberDepartmentsUrl(long orgId, long userId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_MEMBER_DEPARTMENTS, orgId, userId);
    }

    public static String getGetUserDepartment(long orgId, long memId, int isDirect) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_USER_DEPARTMENT, orgId, memId, isDirect);
    }

    public static String getInviteMemberUrl() {
        return starfishHttp + HTTP_INVITE_MEMBER;
    }

    public static String getUpdateInviteStatusUrl(long invitationId) {
        // Invitation endpoints are global and use starfishHttp, not the org root.
        return starfishHttp + String.format(HTTP_UPDATE_INVITATION, invitationId);
    }

    public static String getInquireConversationDetail(long orgId, long userId, long destId, int destType) {
        // Query order is peer_id then peer_type, matching the destId, destType parameter order
        // here.
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION_BY_DEST, orgId, userId, destId, destType);
    }

    public static String getFetchAllConversationMsgUrl(long orgId, long userId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_ALL_CONVERSATION_MESSAGE, orgId, userId);
    }

    public static String getFetchConversationUrl(long orgId, long userId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION, orgId, userId);
    }


    public static String getUpdateConversationUrl(long orgId, long userId, long cvsId) {
        // Builds the same URL as getDeleteConversationUrl for the same arguments, because the two
        // templates are identical.
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_CONVERSATION_BY_ID, orgId, userId, cvsId);
    }

    public static String getUpdateConversationV2Url(long orgId, long userId, long peerID, int peerType) {
        // Arguments are passed as peerType, peerID to match the template; example orgId 1, userId
        // 2, peerID 30, peerType 4 give org root + "orgs/1/members/2/peer_types/4/peer_ids/30".
        return getRootUrlAboutOrganization() + String.format(HTTP_UPDATE_CONVERSATION_V2, orgId, userId, peerType, peerID);
    }

    public static String getDeleteConversationUrl(long orgId, long userId, long cvsId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_CONVERSATION_BY_ID, orgId, userId, cvsId);
    }

    public static String getHttpDeleteConversationV2Url(long orgId, long userId, long peerId, int peerType) {
        // Same swap as the update V2 getter: peerType is formatted before peerId to match the path
        // order.
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_CONVERSATION_V2, orgId, userId,peerType, peerId);
    }

    public static String getFetchConversationHistoryMessagesUrl(long orgId, long memberId,
                                                                long conversationId, long startMessageId,
                                                                int pageNum) {

        // If CommonUtil.isValid(startMessageId) is true, the start parameter is included, e.g. ids
        // 1, 2, 3, start 10, pageNum 20 give ".../conversations/3/messages?start=10&ps=20";
        // otherwise only ps is sent, as ".../conversations/3/messages?ps=20".
        return CommonUtil.isValid(startMessageId)?
                getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION_HISTORY, orgId, memberId, conversationId, startMessageId, pageNum) :
                getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION_HISTORY_2, orgId, memberId, conversationId, pageNum);
    }

    public static String getFetchConversationHistoryMessagesV2Url(long orgId, long memberId,
                                                                long peerId,int peerType, long startMessageId,
                                                                int pageNum) {

        // Same choice as the conversation-id version, with peerType formatted before peerId so
        // that they land in peer_types and peer_ids.
        return CommonUtil.isValid(startMessageId)?
                getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION_HISTORY_V2, orgId, memberId, peerType, peerId, startMessageId, pageNum) :
                getRootUrlAboutOrganization() + String.format(HTTP_FETCH_CONVERSATION_HISTORY_2_V2, orgId, memberId, peerType, peerId, pageNum);
    }


    public static String getIsReadConversationMsgUrL(long orgId) {
        // Org-scoped, so it goes through getRootUrlAboutOrganization like the send-message URL it
        // duplicates.
        return getRootUrlAboutOrganization() + String.format(HTTP_PATCH_CHANG_MESSAGES_STATE, orgId);
    }

    public static String getFetchSystemMessagesUrl(long userId, long startMessageId) {
        // -1 marks "no start" and drops the start parameter; any other value, including 0, is
        // sent, e.g. userId 7 with start 0 gives "users/7/messages?start=0".
        return -1 == startMessageId ?
                starfishHttp + String.format(HTTP_FETCH_SYSTEM_MESSAGES_WITHOUT_START, userId) :
                starfishHttp + String.format(HTTP_FETCH_SYSTEM_MESSAGES, userId, startMessageId);
    }

    public static String getLastSystemMessageIdUrl(long userId) {
        return starfishHttp + String.format(HTTP_GET_LAST_SYSTEM_MESSAGE_ID, userId);
    }

    public static String getMarkSystemMessagesReadUrl(long userId) {
        return starfishHttp + String.format(HTTP_UPDATE_SYSTEM_MESSAGES_LAST_ID, userId);
    }

    public static String getConversationSendMessageUrl(long orgId) {
        // Messages are posted per org, with no member or conversation in the path.
        return getRootUrlAboutOrganization() + String.format(HTTP_SEND_MESSAGE, orgId);
    }

    public static String getConversationDeleteMessageUrl(long orgId, long memberId, long msgId) {
        // memberId sits in the path, so a delete is addressed through the member's own message
        // list.
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_MESSAGE, orgId, memberId, msgId);
    }

    public static String getAddAdministratorsUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_ADD_ADMINISTRATORS, orgId);
    }

    public static String getDeleteAdministratorsUrl(long orgId, long userId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_ADMINISTRATORS, orgId, userId);
    }

    public static String getAdministratorsUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_ADMINISTRATORS, orgId);
    }

    public static String getCheckUpdateUrl() {
        return starfishHttp + HTTP_CHECK_UPDATE;
    }

    public static String getFeedBackUrl() {
        return starfishHttp + HTTP_FEED_BACK;
    }

    public static String getSearchUrl(long orgId, String text, int type, int page, int count) {
        // The search text is formatted into q= exactly as passed, with no Uri.encode as in
        // getSearchUserByPwdUrl; highlight=2 is fixed in the template.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_SEARCH, orgId, text, type, page, count);
    }

    public static String getCVSMessageSearchUrl(long orgId, long cvsID,String text, int type, int page, int count) {
        // cvsID is passed last even though it is the second parameter, because conversation=%d
        // comes after count in the template.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_MESSAGE_SEARCH, orgId, text, type, page, count, cvsID);
    }

    public static String getCVSMessageSearchV2Url(long orgId, long peerID,long peerType ,String text, int type, int page, int count) {
        // peerType is a long here; %d accepts both long and int, so the format still succeeds.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_MESSAGE_SEARCH_V2, orgId, text, type, page, count, peerID, peerType);
    }

    public static String getCVSSearchUrl(long orgID, String text) {
        // Only the org and the text are variable; highlight=2 is fixed.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_CVS_SEARCH, orgID, text);
    }

    public static String getOrgAppUrl(long orgID) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_ORG_APP_LIST, orgID);
    }

    public static String getPushAppHelperMessages(long orgID){
        return getRootUrlAboutOrganization() + String.format(HTTP_PUSH_APP_HELPER_MESSAGES, orgID);
    }

    public static String getOrgInvitationOrderNum(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_ORG_INVITATION_ORDER_NUM, orgId);
    }

    public static String getInviteWebsite(long orgInvitationOrderNum, long orgId) {
        // Returns an absolute web address with no API root; the invitation order number fills
        // inviteId and orgId comes second.
        return String.format(HTTP_INVITE_WEBSITE, orgInvitationOrderNum, orgId);
    }

    public static String getUserLicenseWebsite() {
        // Fixed absolute address, not affected by setDomain or the org root.
        return HTTP_USER_LICENSE_WEBSITE;
    }

    public static String getOrgRegisterWebsite() {
        return HTTP_ORG_REGISTER_WEBSITE;
    }

    public static String getSearchConversationMessagesUrl(long orgId, long memberId, long conversationId,
            long searchMessageId, int ps) {
        // Example: orgId 1, memberId 2, conversationId 3, searchMessageId 50, ps 20 give
        // ".../conversations/3/messages?middle=50&ps=20".
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_SEARCH_CONVERSATION_MESSAGE, orgId, memberId, conversationId, searchMessageId, ps);
    }

    public static String getSearchConversationMessagesV2Url(long orgId, long memberId,
                                                            long peerId,int peerType, long searchMessageId, int ps) {
        // peerType is formatted before peerId to match the peer_types/peer_ids order of the V2
        // template.
        return getRootUrlAboutOrganization() + String.format(HTTP_FETCH_SEARCH_CONVERSATION_MESSAGE_V2, orgId, memberId, peerType, peerId, searchMessageId, ps);
    }

    public static String getExtraContactsUrl(long orgId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_EXTERNAL_CONTACTS, orgId);
    }

    public static String getGetContactInfo(long orgId, long externalId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_CONTACT_INFO, orgId, externalId);
    }

    public static String postExtraContactUrl(long orgId) {
        // Same URL as getExtraContactsUrl; list and create share one path.
        return getRootUrlAboutOrganization() + String.format(HTTP_POST_EXTERNAL_CONTACTS, orgId);
    }

    public static String patchExtraContactsUrl(long orgId, long contactId) {
        // Same path as getGetContactInfo and deleteExtraContactUrl for the same ids.
        return getRootUrlAboutOrganization() + String.format(HTTP_PATCH_EXTERNAL_CONTACTS, orgId, contactId);
    }

    public static String deleteExtraContactUrl(long orgId, long contactId) {
        return getRootUrlAboutOrganization() + String.format(HTTP_DELETE_EXTERNAL_CONTACTS, orgId, contactId);
    }

    public static String getProjectsUrl(long orgId) {
        // Projects are reached under the org root with a nested project/projects path.
        return getRootUrlAboutOrganization() + String.format(HTTP_GET_PROJECTS, orgId);
    }

    // Per-owner organization API root, falling back to the default domain
    private static String getRootUrlAboutOrganization() {
        // The key is the current owner's id joined to a fixed suffix, e.g. owner 42 reads
        // "42_http_root_about_organization"; it is read again on every call, so switching owners
        // changes the root for later URLs, and a stored root must end with '/' for the relative
        // templates to join correctly.
        return PrefConfig.getString(Owner.getInstance().getId() + "_http_root_about_organization", starfishHttp);
    }
}

/*
 * Maps numeric error codes to fixed user-facing messages. Each ErrorMessage constant registers
 * itself in the static errorMessageMap from its constructor, so the map is filled as a side effect
 * of initializing the enum. getErrorMessage forces that initialization, looks up the code, and
 * falls back to EC_CLIENT_UNKNOWN. getErrorContent builds on it to return only the message text.
 * The section comments mark negative codes as client conditions and non-negative codes as server
 * results, with 0 as success.
 */
package io.bravitra.starfish.logic.config;

import android.content.Context;

import java.util.HashMap;

public class ErrorConfig {

    /**
     * Codes are not contiguous (gaps after 67, 74, 83 and 101), so a constant's position cannot
     * serve as an index; lookups must go through the map.
     */
    public enum ErrorMessage {

        //客户端
        EC_CLIENT_IMAGE_PATH_INVALID(-12, "无效的图片地址"),
        EC_CLIENT_KICK_OUT_ORG(-11, "您已被踢出组织"),
        EC_CLIENT_CONNECT_INTERRUPT(-10, "和服务器连接中断，请重新登录"),
        EC_HTTP_SERVER_ERROR(-9, "服务器错误, 请稍后重试"),
        EC_HTTP_TIMEOUT(-8, "网络连接超时"),
        EC_HTTP_NO_MODIFIED(-7, "数据无更新"),
        EC_CONNECT_SERVER_ERROR(-6, "网络连接不可用，请检查网络"),
        EC_CLIENT_CONTACT_TYPE_ERROR(-5, "联系人类型错误"),
        EC_CLIENT_NETWORK_ERROR(-4, "网络连接失败，请稍候重试"),
        EC_CLIENT_SYSTEM_BUSY(-3, "服务器系统忙，请稍后重试"),
        EC_CLIENT_NETWORK_UNAVAILABLE(-2, "网络连接不可用，请检查网络"),
        EC_CLIENT_UNKNOWN(-1, "连接失败，请检查你的网络设置"),

        //服务器端
        EC_OK(0, "成功"),
        EC_DUPLICATE_PHONE_NUMBER(1, "手机号码重复"),
        EC_BAD_USERNAME_OR_PASSWORD(2, "用户名或密码错误"),
        EC_YOU_NEED_SIGN_IN(3, "您尚未登录"),
        EC_PERMISSION_DENIED(4, "您没有权限执行该操作"),
        EC_UNKNOWN_ERROR(5, "服务器系统忙，请稍后重试"),
        EC_DATABASE_ERROR(6, "数据库错误"),
        EC_NO_SUCH_ORG(7, "该组织不存在"),
        EC_NO_SUCH_GROUP(8, "该讨论组不存在"),
        EC_NO_SUCH_USER(9, "该用户不存在"),
        EC_NO_SUCH_USER_IN_ORG(10, "该组织中不存在该用户"),
        EC_NO_SUCH_MESSAGE(11, "没有这条消息"),
        EC_INVALID_MESSAGE_DEST_TYPE(12, "无效的消息目的类型"),
        EC_NO_SUCH_INVITATION(13, "该邀请不存在"),
        EC_NO_SUCH_TASK(14, "该任务不存在"),
        EC_NO_SUCH_FOLLOWER(15, "不存在该关注者"),
        EC_NO_EMAIL_ADDRESS(16, "您没有邮箱"),
        EC_EMAIL_ADDRESS_VALID(17, "邮箱是有效的"),
        EC_INVALID_TOKEN(18, "令牌无效"),
        EC_TOKEN_EXPIRED(19, "验证码已过期,请重新获取"),
        EC_NO_SUCH_EMAIL(20, "没有这个邮件"),
        EC_NO_SUCH_EMAIL_ATTACHMENT(21, "没有这个邮件附件"),
        EC_NO_PHONE_NUMBER(22, "您没有手机号"),
        EC_PHONE_NUMBER_VALID(23, "手机号是无效的"),
        EC_MAIL_ADDRESS_SET(24, "邮箱地址已经设置了"),
        EC_INVALID_AUTH_TOKEN(25, "授权令牌已经无效"),
        EC_INVALID_QUERY_STRING(26, "无效的查询字符串"),
        EC_DUPLICATE_EMAIL_ADDRESS(27, "重复的邮件地址"),
        EC_ORG_NUMBER_OUT_OF_RANGE(28, "创建组织失败"),
        EC_USER_ALREADY_IN_ORG(29, "该用户已在该组织中"),
        EC_NO_SUCH_MESSAGE_ATTACHMENT(30, "no such message attachment"),
        EC_NO_SUCH_MAIL(31, "no such mail"),
        EC_NO_SUCH_CONVERSATION(32, "无此会话"),
        EC_BAD_ORIGINAL_PASSWORD(33, "原始密码错误"),
        EC_NO_VERSION(34, "目前已经是最新版本了"),
        EC_NO_SUCH_PROJECT(35, "没有该项目"),
        EC_ASSIGNEE_NO_IN_ORG(36, "代理人不在组织里"),
        EC_CAN_NOT_REMOVE_CREATOR(37, "不能移除创建者"),
        EC_NO_SUCH_TASK_ATTACHMENT(38, "没有任务附件"),
        EC_FOLLOWER_NOT_IN_ORG(39, "关注人不在组织中"),
        EC_PROJECT_MEMBER_NOT_IN_ORG(40, "项目成员不在组织中"),
        EC_INVALID_FILE_NAME(41, "无效的文件名"),
        EC_FILES_EXIST(42, "文件已存在"),
        EC_NO_SUCH_DIR(43, "没有该目录"),
        EC_NO_SUCH_FILE(44, "没有该文件"),
        EC_DIR_IS_NOT_EMPTY(45, "目录不为空"),
        EC_FILE_DIR_READ_ONLY(46, "文件或目录是只读的"),
        EC_NO_SUCH_MEMBER_GROUP(47, "没有该成员讨论组"),
        EC_BAD_IMAGE_SIZE(48, "图片大小错误"),
        EC_INVALID_AUTH_TOKEN_OLD(49,"无效的验证码"),
        EC_INVITATION_CODE_WRONG(50,"邀请码错误"),
        EC_NO_SUCH_CONTACT(51, "没有该联系人"),
        EC_WE_CHAT_SERVER_ERROR(52, "微信服务器错误"),
        EC_MISSING_PHONE_OR_TOKEN(53, "缺失手机号或者验证码"),
        EC_INVALID_AUTH_NO_SESSION(54, "错误的认证，会话不存在"),
        EC_NO_SUCH_SESSION(55, "没有该会话"),
        EC_INVALID_MESSAGE_TYPE(56, "无效的消息类型"),
        EC_INVALID_EMAIL_ADDRESS_LOCAL_PART(57, "无效的邮件地址"),
        EC_INVALID_TARGET(58, "无效的目标"),
        EC_DIR_EXISTS(59, "目录已存在"),
        EC_DATETIME_FORMAT_ERROR(60, "日期格式错误"),
        EC_NO_SUCH_TAG(61, "没有该标签"),
        EC_DOMAIN_IS_OCCUPIED(62, "域名已经被使用"),
        EC_CAN_NOT_MODIFY_DOMAIN(63, "不能修改域名"),
        EC_STRING_LENGTH_EXCEED_LIMIT(64, "字符串长度超过限制"),
        EC_ATTACHMENT_EXCEED_LIMIT(65, "附件大小超过限制"),
        EC_MAIL_BODY_EXCEED_LIMIT(66, "邮件内容大小超过限制"),
        EC_PHONE_NUMBER_VALID2(67, "手机号是无效的"),
        EC_SEARCH_UNKNOWN(73,"未搜索到关键字"),
        EC_DELETE_DEPARTMENT_ERROR(74,"该部门存在子部门或子成员，无法删除该部门"),
        EC_REVOKE_MESSAGE_TIME_OUT(83,"发送消息超过30分钟不能被撤回"),
        //云学堂
        EC_YXT_SERVER_TIME_OUT(101,"云学堂服务器超时"),
        EC_YXT_TOKEN_ERROR(103,"云学堂token过期");

        /**
         * The constructor overwrites both initial values, so they never reach callers.
         */
        private int errorCode = -1;
        private String resourceString = "";

        /**
         * Runs once per constant during enum initialization, in declaration order. HashMap.put
         * overwrites, so a later constant that reused an existing code would silently replace the
         * earlier one in the map. Reading ErrorConfig.errorMessageMap here initializes the outer
         * class first if needed, so the map exists before the first put.
         */
        ErrorMessage(int errorCode, String resourceString) {
            this.errorCode = errorCode;
            this.resourceString = resourceString;

            ErrorConfig.errorMessageMap.put(errorCode, this);
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorString() {
            return resourceString;
        }

    }

    /**
     * Keyed by ErrorMessage.errorCode and filled only by the enum constructor, which runs when the
     * enum is first touched; getErrorMessage touches it before its lookup.
     */
    private static final HashMap<Integer, ErrorMessage> errorMessageMap = new HashMap<>();

    /**
     * Example: code 2 returns EC_BAD_USERNAME_OR_PASSWORD; code 68, which no constant declares,
     * returns EC_CLIENT_UNKNOWN (code -1), so the result is never null.
     */
    public static ErrorMessage getErrorMessage(int errorCode) {

        // Calling values() forces ErrorMessage to initialize, which fills the map; without it, a
        // lookup made before any constant had been touched would find an empty map and return
        // EC_CLIENT_UNKNOWN for every code. The returned array is discarded.
        ErrorMessage.values();
        ErrorMessage errorMessage = errorMessageMap.get(errorCode);

        if (errorMessage == null)
            errorMessage = ErrorMessage.EC_CLIENT_UNKNOWN;

        return errorMessage;
    }

    /**
     * Gets the text through getErrorMessage, so an unknown code yields the EC_CLIENT_UNKNOWN
     * message rather than the number itself.
     */
    public static String getErrorContent(Context context, int errorCode) {
        ErrorMessage errorMessage = getErrorMessage(errorCode);

        if (errorMessage != null)
            return errorMessage.getErrorString();

        return Integer.toString(errorCode);
    }
}

/*
 * Holds shared fixed values: sentinels meaning "no value", length limits, timing intervals,
 * numeric status and type codes, and string keys. Every field except STARFISH_VERSION is a
 * constant expression, so the compiler copies its value into each class that reads it. Only
 * STARFISH_VERSION is computed at run time, once, when this class is initialized.
 */
package io.bravitra.starfish.logic.config;

import io.bravitra.starfish.common.util.CommonUtil;

public class Constants {

    /**
     * Numeric sentinels are -1 so a missing value lies outside ranges such as lengths and counts,
     * which cannot be negative; a field using them must never hold -1 as real data, since
     * comparison is by value.
     */
    public static final int NULL_INT = -1;//define NULL here use could be convenient.
    public static final double NULL_DOUBLE = -1;
    public static final long NULL_LONG = -1;
    public static final float NULL_FLOAT = -1;
    public static final String NULL_STRING = "";

    /**
     * These limits are inlined into callers at compile time, so changing one takes effect only
     * after every class that reads it is recompiled.
     */
    public static final int USER_NAME_MAX_LENGTH = 10;
    public static final int DOMAIN_MAX_LENGTH = 60;
    public static final int NAME_MAX_LENGTH = 30;
    public static final int PHONE_MAX_LENGTH = 11;
    public static final int INTRODUCTION_MAX_LENGTH = 300;
    /**
     * 60 * 1000 evaluates to 60000 and the warning limit to 55000, so the warning comes 5000 units
     * before the hard limit; keeping it below AUDIO_MAX_LENGTH keeps that gap.
     */
    public static final long AUDIO_MAX_LENGTH = 60 * 1000;
    public static final long AUDIO_WARN_MAX_LENGTH = 55 * 1000;
    /**
     * 60 * 1000 gives 60000 milliseconds, the 60 seconds named in the trailing comment.
     */
    public static final int VERIFY_CODE_INTERNAL_MS_TIME = 60 * 1000;//60s
    /**
     * Not a constant expression: CommonUtil.getVersionName() runs once during class
     * initialization, so the first read of any non-inlined field of this class triggers that call,
     * and the value stays fixed afterwards.
     */
    public static final String STARFISH_VERSION = CommonUtil.getVersionName();

    /**
     * Status codes start at 1, so none of them equals NULL_INT (-1) or 0.
     */
    public static final int UPDATE_BEGIN = 1;
    public static final int UPDATE_SUCCESS = 2;
    public static final int UPDATE_ERROR = 3;

    public static final String GOTO_DETAIL_IS_FROM_CHAT = "is_from_chat";

    /**
     * These codes are compared as plain ints; 2 and 3 are not among them, and any new type needs a
     * value not already listed to stay distinct.
     */
    public static final int VERIFICATION_TYPE_SIGN_UP = 0;//注册用户时候手机验证
    public static final int VERIFICATION_TYPE_FORGOT_PWD = 1;//忘记密码
    public static final int VERIFICATION_TYPE_EMAIL_NEW = 4; //添加新的邮箱
    public static final int VERIFICATION_TYPE_PHONE_NEW = 5; //添加新的手机号
    public static final int VERIFICATION_TYPE_EMAIL_UPDATE = 6; //更换邮箱
    public static final int VERIFICATION_TYPE_PHONE_UPDATE = 7; //更换手机号

    public static final String EXTRA_IMAGE_URL = "extra_image_url";
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    public static final String EXTRA_MEMBER = "extra_member";
    public static final String EXTRA_VERIFICATION_TYPE = "extra_verification_type";
    //昵称，手机，邮箱，个人简介，姓名 修改
    public static final String EXTRA_EDIT_TITLE = "extra_edit_title";
    public static final String EXTRA_EDIT_CONTENT = "extra_edit_content";
    public static final String EXTRA_EDIT_MAX_LENGTH = "extra_edit_maxLength";
    public static final String EXTRA_EDIT_IS_MULTI_LINE = "extra_edit_isMultiLine";
    public static final String EXTRA_CHAT_ACTIVITY_BACK = "extra_chat_activity_back";
    public static final String EXTRA_GROUP_MEMBER_EDIT_TYPE = "extra_group_member_edit_type";
    public static final String EXTRA_GROUP_LIST_DATA = "extra_type_group_list_data";
    public static final String EXTRA_EXIST_MEMBERS_ID = "extra_exist_members_id";
    public static final String EXTRA_TRANSMIT_MESSAGE = "extra_transmit_message";
    public static final String EXTRA_CONVERSATION_KEY = "extra_conversation_key";
    public static final String EXTRA_FILE_IMAGE_PATH = "extra_file_image_path";
    public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";
    public static final String EXTRA_EDIT_INPUT_TYPE = "extra_input_type";
    public static final String EXTRA_CAN_SUBMIT_NULL = "extra_can_submit_with_null";
    public static final String EXTRA_ACTIVITY_TITLE = "extra_activity_title";
    public static final String EXTRA_ORIGIN_ACTIVITY = "extra_origin_activity";
    public static final String COME_FORM_GROUP_MEM_CHOOSE_ACTIVITY = "come_form_group_mem_choose_activity";
    public static final String COME_FORM_GROUP_MEM_EDIT_ACTIVITY = "come_form_group_mem_edit_activity";

    public static final String IMAGE_LOAD_FILE = "file://";

    public static final String EXTRA_USER_TOKEN = "extra_token";
    public static final String EXTRA_USER_ACCOUNT = "extra_user_account";
    public static final String EXTRA_PWD = "extra_user_pwd";
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    public static final String EXTRA_LOCATION_X = "extra_location_x";
    public static final String EXTRA_LOCATION_Y = "extra_location_y";
    public static final String EXTRA_WIDTH = "extra_width";
    public static final String EXTRA_HEIGHT = "extra_height";
    public static final String EXTRA_ORGANIZATION_ID = "extra_org_id";
    public static final String EXTRA_KIND = "extra_kind";
    public static final String EXTRA_COUNT = "extra_count";
    public static final String EXTRA_LOGIN_WITH_TOKEN = "extra_login_with_token";

    /**
     * Per the trailing comments, 0 creates a new group and 1 edits an existing one.
     */
    public static final int GROUP_MEMBER_EDIT_TYPE_NEW = 0;//新建
    public static final int GROUP_MEMBER_EDIT_TYPE_EDIT = 1;//编辑

    public static final int CLICK_INTERVAL_TIME = 500;//500ms

    public static final int DEPARTMENT_DELETE = 1;//部门已删除

}

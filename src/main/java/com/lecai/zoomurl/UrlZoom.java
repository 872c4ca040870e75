package com.lecai.zoomurl;

/**
 * Bases of the meetings module. They are empty until the host app hands its own bases over with
 * initUrl: the host's API base (user search), its mall API base (the meetings API: accounts,
 * rooms, meetings) and the H5 base of the meeting pages (upgrade, instructions, bind phone).
 * Like every base, each ends in "/" and relative paths are appended to it.
 */
public class UrlZoom {

    /** API base; org user search ("orgs/{orgId}/orgusers/search", "users/search"). */
    public static String BaseApiUrl = "";
    /** Meetings API base ("currentuser", "mymeetingaccount", "meetingrooms", "meetings", ...). */
    public static String DEFAULT_BASE_API_MALL = "";
    /** H5 base of the meeting pages, e.g. Base_Agent_Url + "x/#/huihui/update". */
    public static String Base_Agent_Url = "";

    public static void initUrl(String baseApiUrl, String baseMallApiUrl, String baseAgentUrl) {
        BaseApiUrl = baseApiUrl;
        DEFAULT_BASE_API_MALL = baseMallApiUrl;
        Base_Agent_Url = baseAgentUrl;
    }
}

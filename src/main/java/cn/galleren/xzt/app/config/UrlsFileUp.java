/*
 * Server constants: the API base and file host URLs, the HTTP success code 200, and a relative
 * token path.
 */
package cn.galleren.xzt.app.config;

public class UrlsFileUp {

    /**
     * 基础API
     */
    public static final String BASIC_URL = "http://api.elearn.example/lecaiapi/v1/";
    public static final String BASEPATH = "http://pic.elearn.example/";

    public static final int OK = 200;
    public static final String FileGetUpToken = "qiniu/token?isPrivate=0";

}

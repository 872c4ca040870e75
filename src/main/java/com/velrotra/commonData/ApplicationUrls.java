/*
 * Holds the base URLs the app builds requests from, most in a production and a test variant. Every
 * value ends with a slash, so a relative path is appended without a leading one.
 */
package com.velrotra.commonData;

/**
 * @Class ApplicationUrls
 * @Desc 地址常量类，各个地址前缀都在此维护
 */

public class ApplicationUrls {
    //外网H5
    public final static String HostUrl = "http://m.learnapp.example/";
    //内网H5
    public final static String HostTestUrl = "http://m.learnapp-test.example/";
    //生产环境公共部分API
    public final static String BaseApiUrl = "http://api.learnapp.example/v1/";
    //生产环境公共部分API
    public final static String BaseCommonApiUrl = "http://api.component.learnapp.example/v1/";

    /**
     * Production mall API base; BaseTestMailApiUrl is its test counterpart.
     */
    public final static String BaseMailApiUrl = "http://api.mall.learnapp.example/v1/";

    //内网公共部分API
    public final static String BaseTestApiUrl = "http://api.learnapp-test.example/appapi/v1/";

    //生产环境百度文档API
    public final static String Basic_baidu_url = "http://docs.api.learnapp.example/v1/";

    //内网百度文档API
    public final static String Basic_baiduTest_url = "http://swift.learnapp-test.example/v1/";

    //公共接口的地址
    public final static String BaseTestCommonApiUrl = "http://devinner.learnapp-test.example/componentapi/v1/";

    /**
     * Image host base for production; PicTestUrl below is the test one.
     */
    public final static String PicUrl = "http://pico.learnapp.example/";
    public final static String PicTestUrl = "http://pico.test.learnapp.example/";


    //生产环境支付API
    public final static String Base_pay_url = "https://pay.learnapp.example/pay/";
    //内网环境的支付
    public final static String Base_pay_test_url = "http://pay.learnapp-test.example/pay/";
    /**
     * Test mall API base, which sits under the same test host as BaseTestApiUrl rather than on a
     * host of its own.
     */
    public final static String BaseTestMailApiUrl = "http://api.learnapp-test.example/mallapi/v1/";

}

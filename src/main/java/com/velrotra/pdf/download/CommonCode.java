/*
 * Holds shared integer result codes: 0 means data was fetched, negative values mark data, network,
 * server, cache and storage failures, and 1 to 7 mark request, signature, timeout and permission
 * problems.
 */
package com.velrotra.pdf.download;

/**
 * 通用的错误码
 */
public class CommonCode {
	/**
	 * Value 10 lies outside both the negative failure range and the 0–7 range, so it matches no
	 * other code.
	 */
	public static final int ERROR_UNKNOWN 				= 10;
	/**数据为null*/
	public static final int ERROR_DATA 					= -1;
	/**网络错误*/
	public static final int ERROR_NETWORK 				= -2;
	/**服务器异常*/
	public static final int ERROR_SERVER 				= -3;

	/**读取、写入数据库异常*/
	public static final int ERROR_CACHE 				= -4;
	/**读取、写入SDCard异常*/
	public static final int SDCARD_ERROR 				= -100;

	/**数据成功获取*/
	public static final int SUCCESS_GET 				= 0;
	/**请求参数为null*/
	public static final int PARAMETER_EMPTY 			= 1;
	/**请求参数无效*/
	public static final int PARAMETER_INVALID 			= 2;
	/**服务器返回数据无效*/
	public static final int RESPONSE_DATA_INVALID 		= 3;
	/**签名错误*/
	public static final int MAKE_SIGNATURE_ERROR 		= 4;
	/**签名无效*/
	public static final int SIGNATURE_INVALID 			= 5;
	/**请求超时*/
	public static final int TIMEOUT_ERROR 				= 6;
	/**无权限获取，初始化失败*/
	public static final int USER_PERMISSION_ERROR 		= 7;
}

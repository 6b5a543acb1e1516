/*
 * Names the string keys used in request forms and JSON replies, the type codes matched against
 * server values, the login broadcast action and one mutable counter. TYPE_CAN_COMMENT shares "1"
 * with TYPE_NEWS, so a check must use the field that belongs to it. HOT_COMMENT_NUM is not final,
 * so any code can change it, and only class loading sets it back to 0.
 */
package com.neusoft.app.bandao.commons;

/**
 * 请求/响应的键值与类型常量
 */
public class Constant {
	// 请求参数与响应的键
	public static final String KEY_UDID = "udid";
	public static final String KEY_TYEP = "type";
	public static final String KEY_LEN = "len";
	public static final String KEY_STARTRECORD = "startRecord";
	/**
	 * CrashHandler reads this key with a default of -1 and treats only 0 as accepted.
	 */
	public static final String KEY_CODE = "code";
	public static final String KEY_MSG = "msg";
	// ErrorInfo.userInfo中标记出错操作的键
	public static final String KEY_FLAG = "flag";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_USERID = "userid";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_SUBMIT = "dosubmit";
	public static final String KEY_FORWARD = "forward";
	public static final String KEY_FLASH_PIC_URL = "picUrl";

	// 栏目/文章类型
	public static final String TYPE_NEWS = "1";
	public static final String TYPE_SERVICE = "2";
	public static final String TYPE_HOTNEWS = "3";
	// 文章可评论
	public static final String TYPE_CAN_COMMENT = "1";

	// 登录成功广播
	public static final String ACTION_LOGIN_SUCCESS = "com.neusoft.app.bandao.ACTION_LOGIN_SUCCESS";

	// 当前评论列表中热门评论的条数
	public static int HOT_COMMENT_NUM = 0;
}

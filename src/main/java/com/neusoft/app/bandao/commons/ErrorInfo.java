/*
 * Mutable carrier for a failed operation's code, message, cause and extra map. throwable has no
 * getter, so the cause shows up only through toString.
 */
package com.neusoft.app.bandao.commons;

import java.util.Map;

/**
 * 逻辑处理的错误信息
 */
public class ErrorInfo {
	private int errorCode;
	private String errorMsg;
	private Throwable throwable;
	private Map<String, Object> userInfo;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public Map<String, Object> getUserInfo() {
		return userInfo;
	}

	/**
	 * Keeps the caller's map itself, so later changes to that map show through here.
	 */
	public void setUserInfo(Map<String, Object> userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public String toString() {
		return "ErrorInfo [errorCode=" + errorCode + ", errorMsg=" + errorMsg
				+ ", throwable=" + throwable + ", userInfo=" + userInfo + "]";
	}
}

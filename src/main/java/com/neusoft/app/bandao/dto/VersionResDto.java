/*
 * Details of the newest release: versionCode is an int, so it compares numerically, plus the
 * package's apkUrl and a summary. versionName can be set but has no getter here.
 */
package com.neusoft.app.bandao.dto;

/**
 * 最新版本信息
 */
public class VersionResDto {
	private int versionCode;
	private String apkUrl;
	private String versionName;
	private String summary;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}

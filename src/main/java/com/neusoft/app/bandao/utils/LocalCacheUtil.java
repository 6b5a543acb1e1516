/*
 * Finds cache folders under the app's external cache directory and cuts file names out of URLs.
 */
package com.neusoft.app.bandao.utils;

import android.content.Context;

import java.io.File;

/**
 * 本地缓存目录
 */
public class LocalCacheUtil {
	/**
	 * 应用的缓存根目录
	 */
	public static File getHomeDir(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * 图片缓存目录，不存在时创建
	 */
	public static File getCacheImgDir(Context context) {
		File dir = new File(getHomeDir(context), "img");
		dir.mkdirs();
		return dir;
	}

	/**
	 * URL最后一段
	 */
	public static String getPathLastName(String url) {
		// Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg". With no '/', lastIndexOf
		// is -1, so the whole string comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}

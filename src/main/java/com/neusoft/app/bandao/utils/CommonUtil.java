/*
 * Static helpers: factories for the image loader, HTTP client and local database, the device id
 * lookup, response decoding and JSON parsing, file deletion, today's date, screen metrics and
 * on-screen messages.
 */
package com.neusoft.app.bandao.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.AsyncHttpClient;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONTokener;
import org.kymjs.aframe.bitmap.KJBitmap;

/**
 * 公共工具
 */
public class CommonUtil {
	// 本地数据库名
	private static final String DB_NAME = "bandao.db";

	public static KJBitmap makeKJBitmap(Context context) {
		return new KJBitmap(context);
	}

	/**
	 * Always opens the same database file name, so every caller shares one local store.
	 */
	public static FinalDb getLocalDb(Context context) {
		return FinalDb.create(context, DB_NAME);
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID, which is sent as the udid with crash reports.
	 */
	public static String getMachineId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static AsyncHttpClient makeHttpClient() {
		return new AsyncHttpClient();
	}

	/**
	 * Decodes as UTF-8; a null body becomes an empty string rather than an exception.
	 */
	public static String getResponseString(byte[] responseBody) {
		if (responseBody == null) {
			return "";
		}
		return new String(responseBody, StandardCharsets.UTF_8);
	}

	/**
	 * 解析JSON返回数据，空数据或无法解析时返回null
	 */
	public static Object parseJsonResponse(byte[] responseBody) {
		// Trimming first means a body of only whitespace counts as empty and gives null. nextValue
		// can return an object, an array or a plain value, so callers cast to what they expect.
		String json = getResponseString(responseBody).trim();
		if (json.length() == 0) {
			return null;
		}
		try {
			return new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deleteFile(File file) {
		FileUtils.deleteQuietly(file);
	}

	/**
	 * Compact yyyyMMdd, unlike DateUtil's yyyy-MM-dd.
	 */
	public static String getTodayDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	public static int Dp2Px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px, while 10 dp gives 15.5, truncated to 15.
		return (int) (dp * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void showAppMsg(Activity activity, String msg,
			AppMsg.Style style) {
		AppMsg.makeText(activity, msg, style).show();
	}

	public static UMSocialService getUMSocialService(Activity activity) {
		return new UMSocialService();
	}
}

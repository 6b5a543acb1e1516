/*
 * Process-wide crash reporter. init installs the singleton as the default uncaught-exception
 * handler and remembers the previous one. uncaughtException writes each stack trace to a
 * crash-<millis>.log file in the app's files directory before passing the crash on. A later
 * sendPreviousReportsToServer uploads those files and deletes each one only when the reply's code
 * is 0. init must run first, because both paths reach the files directory through mContext.
 */
package com.neusoft.app.bandao.commons.exception;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 未捕获异常处理：把崩溃信息写入文件，下次启动时发送到服务器
 */
public class CrashHandler implements UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getName();
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	private UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// Saved before replacing it, so crashes still reach the previously installed handler
		// afterwards.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter report = new StringWriter();
		ex.printStackTrace(new PrintWriter(report));
		try {
			FileUtils.writeStringToFile(new File(getReportDir(), "crash-"
					+ System.currentTimeMillis() + ".log"), report.toString(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "保存错误报告失败", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 把之前保存的错误报告发送到服务器，服务器接收后删除
	 */
	public void sendPreviousReportsToServer() {
		File[] reports = getReportDir().listFiles(new LogFilter());
		if (reports == null) {
			return;
		}
		// final, so the response handler can still delete or name this file when its reply
		// arrives.
		for (final File report : reports) {
			RequestParams params = new RequestParams();
			params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
			try {
				params.put("report", FileUtils.readFileToString(report, "UTF-8"));
			} catch (IOException e) {
				// An unreadable report is skipped and stays on disk for a later run.
				continue;
			}
			// The post is asynchronous, so the loop ends before any reply arrives. Calling again
			// before the replies come resends every file not yet deleted.
			CommonUtil.makeHttpClient().post("https://www.newsportal.example/index.php?m=content&c=api&a=public_app_android_crash_report", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							JSONObject obj = (JSONObject) CommonUtil.parseJsonResponse(responseBody);
							if (obj != null && obj.optInt(Constant.KEY_CODE, -1) == 0) {
								report.delete();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Log.i(TAG, "错误报告发送失败：" + report.getName());
						}
					});
		}
	}

	private File getReportDir() {
		return mContext.getFilesDir();
	}
}

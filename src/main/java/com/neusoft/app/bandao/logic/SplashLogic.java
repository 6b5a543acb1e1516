/*
 * Fetches the launch screen's image info and the latest app version from the server, then hands
 * each result or error to an IDataLaunch delegate. The image request is a POST that Gson decodes
 * into a flat string map, tagged GET_FLASH_IMAGE_INFO. The version request is a GET whose JSON
 * fields are copied into a VersionResDto and delivered with a null action. Both use clients from
 * CommonUtil.makeHttpClient, and the version path calls the delegate unconditionally, so it must
 * be set first.
 */
package com.neusoft.app.bandao.logic;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.callback.IDataLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.dto.VersionResDto;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class SplashLogic {
	private String TAG = SplashLogic.class.getName();
	
	/**
	 * The image reply carries GET_FLASH_IMAGE_INFO, while version data arrives with a null action,
	 * which is how a delegate tells the two payloads apart.
	 */
	public enum FLASH_LOGIC_ACTION {
		// 获取图片信息
		GET_FLASH_IMAGE_INFO,
		// 版本升级
		CHECK_VERSION;
	}
	
	private IDataLaunch delegate;
	
	
	public IDataLaunch getDelegate() {
		return delegate;
	}


	public void setDelegate(IDataLaunch delegate) {
		this.delegate = delegate;
	}

	/**
	 * 获取启动图片信息
	 */
	public void getFlashImgInfo(RequestParams params)
	{
		// A null argument sends the request with no parameters.
		if(params == null)
		{
			params = new RequestParams();
		}
		
		
		AsyncHttpClient httpClient = CommonUtil.makeHttpClient();
		
		httpClient.post("https://www.newsportal.example/index.php?m=content&c=api&a=public_app_android_first_screen", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A success with any other status reaches neither delegate method.
						if (statusCode == 200) {
							String jsonStr = CommonUtil.getResponseString(responseBody);
							
							Gson gson = new Gson();
							Map<String,String> jsonMap;
							try {
								// A body Gson cannot read as a string-to-string map is routed to
								// onFailure, so the delegate gets launchDataError carrying the 200
								// status.
								jsonMap = gson.fromJson(jsonStr, new TypeToken<Map<String,String>>(){}.getType());
							} catch (JsonParseException e) {
								onFailure(statusCode, headers, responseBody, e);
								return;
							}
							
							if(delegate != null)
							{
								delegate.launchData(jsonMap, FLASH_LOGIC_ACTION.GET_FLASH_IMAGE_INFO);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						
						// The delegate receives the HTTP status, the error's localized message and
						// the throwable itself.
						ErrorInfo errorInfo = new ErrorInfo();
						errorInfo.setErrorCode(statusCode);
						errorInfo.setErrorMsg(error.getLocalizedMessage());
						errorInfo.setThrowable(error);
						
						if(delegate != null)
						{
							delegate.launchDataError(errorInfo);
						}
					}
		});
	}
	
	/**
	 * 检查APP版本是否有更新
	 */
	public void checkVersion(Context context) {
		// Only the device id is sent; the server decides which version is latest.
		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(context));
		
		getVersionInfo("https://www.newsportal.example/index.php?m=content&c=api&a=public_app_android_get_last_version", params);
	}
	
	/**
	 * 从服务器获取版本信息
	 * 
	 */
	private void getVersionInfo (String url, RequestParams params) {
		Log.d(TAG, url);
		AsyncHttpClient mHttpClient = CommonUtil.makeHttpClient();
		
		mHttpClient.get(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							JSONObject obj = (JSONObject) CommonUtil.parseJsonResponse(responseBody);
							
							try {
								// An unparseable body is handled like malformed JSON: the thrown
								// exception lands in the catch below.
								if(obj == null)
								{
									throw new Exception("无效的JSON数据");
								}

								VersionResDto version = new VersionResDto();
								// getInt and getString throw when a key is missing or mistyped, so
								// all four fields are required or the delegate gets
								// launchDataError.
								version.setVersionCode(obj.getInt("versionCode"));
								version.setApkUrl(obj.getString("apkUrl"));
								version.setVersionName(obj.getString("versionName"));
								version.setSummary(obj.getString("summary"));

								delegate.launchData(version,null);
								
							} catch (Exception e) {
								Log.i(TAG, "Json解析错误");
								ErrorInfo errorInfo = new ErrorInfo();
								errorInfo.setErrorCode(statusCode);
								errorInfo.setErrorMsg(e.getLocalizedMessage());
								errorInfo.setThrowable(e);
								
								delegate.launchDataError(errorInfo);
							} 
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						
						// Network failures are reported the same way as parse errors, with the
						// status, message and throwable.
						ErrorInfo errorInfo = new ErrorInfo();
						errorInfo.setErrorCode(statusCode);
						errorInfo.setErrorMsg(error.getLocalizedMessage());
						errorInfo.setThrowable(error);
						
						delegate.launchDataError(errorInfo);
					}
		});
	}
}

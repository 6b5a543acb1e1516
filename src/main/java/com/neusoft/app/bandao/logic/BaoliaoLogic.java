/*
 * Fetches the list of report channels from a server endpoint with a POST, turns each element of
 * the reply's "interactchannel" array into a ChannelDto with Gson, and passes the list to the
 * registered BaoliaoLogicHandler tagged GET_CHANNEL_INFO. A nonzero server code, a JSON parse
 * error and a transport failure all end in onFailure. onFailure wraps the HTTP status and the
 * throwable in an ErrorInfo, hands it to onLoadDataError and logs it. The handler field is read
 * when the reply arrives, so it must be set by then.
 */
package com.neusoft.app.bandao.logic;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.commons.exception.NetworkException;
import com.neusoft.app.bandao.dto.ChannelDto;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoliaoLogic {

    /**
     * Used only as the tag of the failure log line.
     */
    private String TAG = BaoliaoLogic.class.getName();
    /**
     * 逻辑处理部分回调
     */
    private BaoliaoLogicHandler mLogicHandler;

    // 爆料
    public enum BaoliaoLogicStatus {
        GET_CHANNEL_INFO,

    }

    /**
     * Stored handler is read inside the response callbacks, so a null handler drops results, while
     * failures are still logged.
     */
    public void setLogicHandler(BaoliaoLogicHandler logicHandler) {
        this.mLogicHandler = logicHandler;
    }
    
	/**
	 * 获取爆料频道信息
	 */
	public void getChannelsInfo(RequestParams requestParams) {
		// A null argument becomes an empty parameter set, so the POST is still sent, just with no
		// form fields.
		if(requestParams == null) {
			requestParams = new RequestParams();
		}
		AsyncHttpClient client = CommonUtil.makeHttpClient();
		client.post("https://www.news-portal.example/index.php?m=content&c=api&a=public_app_android_report", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

						// Only status 200 is handled here; any other success status reaches
						// neither handler method.
						if (statusCode == HttpStatus.SC_OK) {
	
	                        try {

                                // getInt and getString throw JSONException when the key is
                                // missing, which lands in the catch below and is reported as a
                                // failure with status 200.
                                int retCode = response.getInt(Constant.KEY_CODE);//返回参数代码,成功时为0
	                            String reMsg = response.getString(Constant.KEY_MSG);//返回参数说明
	                            if (retCode == 0) {
                                    List<ChannelDto> channelList = new ArrayList<ChannelDto>();

                                    // Throws if the key is absent or not an array; an empty array
                                    // yields an empty list delivered as a success.
                                    JSONArray dataNode = response.getJSONArray("interactchannel");

	                                for (int i = 0; i < dataNode.length(); i++) {
	                                    
                                        JSONObject data = dataNode.getJSONObject(i);

	                                    Gson gson = new Gson();
	                                    // Each element is serialized back to a string and parsed
	                                    // by Gson, so fields map by name onto ChannelDto.
	                                    ChannelDto channelDto = gson.fromJson(data.toString(), ChannelDto.class);
	                                    channelList.add(channelDto);
	                                }

	                             // 通知观察者页面更新
	                                if (mLogicHandler != null) {
	                                    mLogicHandler.onLoadDataFinish(BaoliaoLogicStatus.GET_CHANNEL_INFO, channelList, retCode, reMsg);
	                                }
	                            } else {
	                                // A nonzero server code is reported with the HTTP status, here
	                                // 200, as the error code, and reMsg is not passed on.
	                                this.onFailure(statusCode, headers, new NetworkException(), response);
	                            }
	
	                        } catch (JSONException e) {
	                            this.onFailure(statusCode, headers, e, response);
	                        }
	                    }
					}
	
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	
	                    // ErrorInfo carries the HTTP status, the throwable's message and the
	                    // throwable itself.
	                    ErrorInfo error = new ErrorInfo();
	                    error.setErrorCode(statusCode);
	                    error.setErrorMsg(throwable.getLocalizedMessage());
	                    error.setThrowable(throwable);
	                    if (mLogicHandler != null) {
	                        mLogicHandler.onLoadDataError(error);
	                    }
	
	                    Log.i(TAG, "getChannelsInfo: " + error.toString());
					}
				}

		);
	}

    /**
     * 回调接口：处理逻辑完成
     */
    public interface BaoliaoLogicHandler {
        /**
         * 逻辑处理后调用此方法
         * T 为jSONArray中保存的数据对象
         * 
         * @param jSONArray
         */
        <T> void onLoadDataFinish(BaoliaoLogicStatus status, List<T> jSONArray, int code, String msg);

        /**
         * Receives every error path of getChannelsInfo, including JSON and server-code errors, not
         * only network ones.
         */
        void onLoadDataError(ErrorInfo error);
    }
}

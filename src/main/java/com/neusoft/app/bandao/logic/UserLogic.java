/*
 * Wraps the member account features of the news app: a local single-row User table records who is
 * logged in, and asynchronous HTTP POSTs handle login, fetching the profile, registration, the
 * user's comment list, the favorites list and removing a favorite. The static methods work
 * synchronously on the local database and need only a Context. Each instance method builds a
 * client, posts the given parameters and reports back through the IListLaunch delegate. Every
 * handler sends non-200 statuses and JSON errors into its own onFailure, which reports error code
 * -1, while a non-zero server code is passed on with the server's message. Results are tagged with
 * one of the action enums so a single delegate can tell the requests apart.
 */
package com.neusoft.app.bandao.logic;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.callback.IListLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.commons.exception.NetworkException;
import com.neusoft.app.bandao.dto.UserCommentResDto;
import com.neusoft.app.bandao.dto.UserLikeResDto;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogic {

private String TAG = UserLogic.class.getName();

    /**
     * Receives every result and error from the network methods. The handlers read this field when
     * the response arrives, not when the request is sent, so replacing it while a request is in
     * flight changes who is told. With a null delegate a success is silently dropped and an error
     * is only logged.
     */
    private IListLaunch delegate;

    /**
     * Tags for the favorites list and favorite removal; errors from both requests also carry the
     * tag under Constant.KEY_FLAG in the error's user info.
     */
    public static enum USER_LIKE_ACTION {
	LOADDATA, CANCEL_STORE
    }
    /**
     * Tag for the comment list result; errors from that request carry no flag.
     */
    public static enum USER_COMMENT_ACTION {
	LOADDATA
    }
    /**
     * Tags for login and profile results; doGetUserInfoFromNet sends this enum's GET_USER_INFO,
     * not the constant of the same name in USER_REGISTER_ACTION.
     */
    public static enum USER_LOGIC_ACTION {
	LOGIN, GET_USER_INFO
    }
    
    /**
     * Only REGISTER from this enum is sent by the code here.
     */
    public static enum USER_REGISTER_ACTION {
	REGISTER, GET_USER_INFO
    }
    	/**
	 * 同步方式返回是否登录
	 * @param context
	 * @return
	 */
	public static boolean isLogin(Context context) {
	    // The answer depends only on rows written by saveUserLoginStatus and removed by
	    // removeUserLoginStatus; no request is made to the server.
	    FinalDb db = CommonUtil.getLocalDb(context);
	    List<User> users = db.findAll(User.class);
	    //本地数据库是否有当前登录的用户的信息，有则说明已经登录
	    if (users == null || users.size() < 1) {
		return false;
	    }
	    return true;
	}
	/**
	 * 返回登录的用户信息
	 * @param context
	 * @return
	 */
	public static User getLoginUserInfo(Context context){
	    FinalDb db = CommonUtil.getLocalDb(context);
	    User user = null;
	    List<User> users = db.findAll(User.class);
	    //本地数据库是否有当前登录的用户的信息，有则说明已经登录
	    if (users == null || users.size() < 1) {
		return user;
	    }
	    // saveUserLoginStatus keeps at most one row, so the first row is the current user; null is
	    // returned when the table is empty.
	    user = users.get(0);
	    return user;
	}
	/**
	 * 同步方式保存数据至数据库
	 * @param context
	 * @param user
	 */
	public static void saveUserLoginStatus(Context context,User user) {
	    FinalDb db = CommonUtil.getLocalDb(context);
	    // Clearing first keeps the table to a single row, which getLoginUserInfo relies on when it
	    // takes the first entry.
	    db.deleteAll(User.class);
	    db.save(user);
	}
	/**
	 * 同步至数据库清除用户
	 * @param context
	 */
	public static void removeUserLoginStatus(Context context) {
	    FinalDb db = CommonUtil.getLocalDb(context);
	    // Removing every row makes isLogin return false and getLoginUserInfo return null.
	    db.deleteAll(User.class);
	}
/**
     * @return the delegate
     */
    public IListLaunch getDelegate() {
	return delegate;
    }
    /**
     * @param delegate
     *            the delegate to set
     */
    public void setDelegate(final IListLaunch delegate) {
	this.delegate = delegate;
    }
    
    public void doLogin(RequestParams params){
	// A null argument is replaced with empty parameters so the post always has a parameters
	// object; the same guard opens every request method below.
	if (params == null) {
	    params = new RequestParams();
	}
	AsyncHttpClient client = CommonUtil.makeHttpClient();
	client.post("https://www.newsportal.example/index.php?m=member&c=index&a=public_app_android_login",params,
		new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
			    byte[] response) {
			if (statusCode == 200) {
				Gson gson = new Gson();
				// The whole body is read as a flat string-to-string map and handed over as is; no
				// result code is inspected here, so the delegate must read the code and message
				// from the map itself.
				Map<String, String>  result = gson.fromJson(CommonUtil.getResponseString(response), new TypeToken<Map<String,String>>(){}.getType());
				if (delegate != null) {
					delegate.launchData(result,USER_LOGIC_ACTION.LOGIN, "");
				}
			} else {
			    // Any status other than 200 is routed into the failure path with a
			    // NetworkException, so the delegate sees error code -1.
			    onFailure(statusCode, headers, response,
				    new NetworkException());
			}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers,
			    byte[] response, Throwable throwable) {
			ErrorInfo result = new ErrorInfo();
			result.setErrorCode(-1);
			// The message comes from the throwable, so for the NetworkException raised above it is
			// that exception's text, not anything the server sent.
			result.setErrorMsg(throwable.getLocalizedMessage());
			result.setThrowable(throwable);
			
			if (delegate != null) {
				delegate.launchDataError(result);
			}
			Log.i(TAG, "doLogin: " + result.toString());
		    }
		});
    }
    public void doGetUserInfoFromNet(RequestParams params){
	if (params == null) {
	    params = new RequestParams();
	}
	AsyncHttpClient client = CommonUtil.makeHttpClient();
	client.post("https://www.newsportal.example/index.php?m=member&c=index&a=public_app_android_getuserinfo",params,
		new AsyncHttpResponseHandler() {
		    // Start at -1 and are overwritten with the server's code and msg once the body parses.
		    int mCode = -1;
		    String mMsg;
		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
			    byte[] response) {
			if (statusCode == 200) {
			    	JSONObject o = (JSONObject)	CommonUtil.parseJsonResponse(response);
					try {
						mCode = o.getInt(Constant.KEY_CODE);
						mMsg = o.getString(Constant.KEY_MSG);
						// Code 0 means success; Gson then maps the same top-level object onto
						// User, so the profile fields sit beside code and msg in the response.
						if (mCode == 0) {
						    Gson gson = new Gson();
						    User result = gson.fromJson(
							    o.toString(), User.class);
						    if (delegate != null) {
								delegate.launchData(result, USER_LOGIC_ACTION.GET_USER_INFO, "");
						    }
						} else {
							// A non-zero server code is passed through unchanged with the server's
							// message, so the delegate can tell server rejections from the -1
							// transport errors.
							ErrorInfo result = new ErrorInfo();
							result.setErrorCode(mCode);
							result.setErrorMsg(mMsg);
							if (delegate != null) {
							delegate.launchDataError(result);
						    }
						}
					} catch (JSONException e) {
						// A missing code or msg key throws here, and the response is then reported
						// as a -1 network error.
						onFailure(statusCode, headers, response,
							    new NetworkException());
					}
			} else {
			    onFailure(statusCode, headers, response,
				    new NetworkException());
			}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers,
			    byte[] response, Throwable throwable) {
			ErrorInfo result = new ErrorInfo();
			result.setErrorCode(-1);
			result.setErrorMsg(throwable.getLocalizedMessage());
			result.setThrowable(throwable);
			
			if (delegate != null) {
				delegate.launchDataError(result);
			}
			Log.i(TAG, "doLogin: " + result.toString());
		    }
		});
    }
    public void getUserCommentList(RequestParams params){

	if (params == null) {
	    params = new RequestParams();
	}
	AsyncHttpClient client = CommonUtil.makeHttpClient();
	client.post("https://www.newsportal.example/index.php?m=comment&c=index&a=public_app_android_user_list&commentid=1",params,
		new AsyncHttpResponseHandler() {
		    int mCode = -1;
		    String mMsg;
		    // Filled from the response's start record and passed to the delegate as the third
		    // argument alongside the list.
		    int serverRecord;
		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
			    byte[] response) {
			if (statusCode == 200) {
				try {
					JSONObject o = (JSONObject)	CommonUtil.parseJsonResponse(response);
					mCode = o.getInt(Constant.KEY_CODE);
					mMsg = o.getString(Constant.KEY_MSG);
					// All three keys must be present: if the start record is missing, even a
					// server error response ends in the JSONException branch and is reported as
					// -1.
					serverRecord = o.getInt(Constant.KEY_STARTRECORD);
					if (mCode == 0) {
					    Gson gson = new Gson();
					    UserCommentResDto dto = gson.fromJson(
						    o.toString(), UserCommentResDto.class);
					    List<Map<String, String>> listDto = dto
						    .getComment();
					    List<Comment> result = new ArrayList<Comment>();
					 // 把集合转化为具体的实体
					    int i = 0;
					    // The count is checked before it is incremented, so entries with i from 0
					    // to 10 are converted: a response with 15 comments yields 11 Comment
					    // objects and the other 4 are dropped.
					    for (Map<String, String> m : listDto) {
						// 最多取11条
						if (i > 10) {
						    break;
						}
						i++;
						Comment comment = new Comment();
						comment.setDetailTitle(m.get("newsTitle"));
						comment.setColumnId(m.get("columnId"));
						comment.setDetailId(m.get("detailId"));
						comment.setCommentDescription(m.get("commentDescription"));
						comment.setCommentTime(m.get("updateTime"));
						comment.setCommentId(m.get("commentId"));
						// A missing or empty zanNum becomes 0; any other value is parsed as an
						// integer.
						String zanNum = m.get("zanNum");
						if (StringUtils.isNotEmpty(zanNum)) {
							comment.setZanNum(Integer.valueOf((zanNum)));
						}else {
							comment.setZanNum(0);
						}
						comment.setPicUrl(m.get("picUrl"));
						comment.setNewsUrl(m.get("newsUrl"));
						result.add(comment);
					    }
					    if (delegate != null) {
						delegate.launchData(result, USER_COMMENT_ACTION.LOADDATA, serverRecord);
					    }
					} else {
						ErrorInfo result = new ErrorInfo();
						result.setErrorCode(mCode);
						result.setErrorMsg(mMsg);
						if (delegate != null) {
						delegate.launchDataError(result);
					    }
					}
				} catch (JSONException e) {
					onFailure(statusCode, headers, response,
						    new NetworkException());
				}
			} else {
			    onFailure(statusCode, headers, response,
				    new NetworkException());
			}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers,
			    byte[] response, Throwable throwable) {
			ErrorInfo result = new ErrorInfo();
			result.setErrorCode(-1);
			result.setErrorMsg(throwable.getLocalizedMessage());
			result.setThrowable(throwable);
			
			if (delegate != null) {
				delegate.launchDataError(result);
			}
			Log.i(TAG, "getUserCommentList: " + result.toString());
		    }
		});
    
    }

    
    public void getUserLikeList(RequestParams params){

	if (params == null) {
	    params = new RequestParams();
	}
	AsyncHttpClient client = CommonUtil.makeHttpClient();
	client.post("https://www.newsportal.example/index.php?m=member&c=index&a=public_app_android_favorite",params,
		new AsyncHttpResponseHandler() {
		    int mCode = -1;
		    String mMsg;
		    int serverRecord;
		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
			    byte[] response) {
			if (statusCode == 200) {
				try {
					JSONObject o = (JSONObject)	CommonUtil.parseJsonResponse(response);
					mCode = o.getInt(Constant.KEY_CODE);
					mMsg = o.getString(Constant.KEY_MSG);
					// Favorites follow the same start record convention as the comment list, and a
					// missing key sends the response to onFailure.
					serverRecord = o.getInt(Constant.KEY_STARTRECORD);
					if (mCode == 0) {
					    Gson gson = new Gson();
					    UserLikeResDto dto = gson.fromJson(
						    o.toString(), UserLikeResDto.class);
					    // The list from the DTO is passed on as deserialized, with no cap on its
					    // length, unlike the comment list.
					    List<NewsEntity> result = dto.getLike();

					    if (delegate != null) {
						delegate.launchData(result, USER_LIKE_ACTION.LOADDATA, serverRecord);
					    }
					} else {
						ErrorInfo result = new ErrorInfo();
						result.setErrorCode(mCode);
						result.setErrorMsg(mMsg);
						// Tagging with LOADDATA lets a delegate that also handles CANCEL_STORE
						// tell which request failed.
						Map<String, Object> m = new HashMap<String, Object>();
						m.put(Constant.KEY_FLAG, USER_LIKE_ACTION.LOADDATA);
						result.setUserInfo(m);
						if (delegate != null) {
						delegate.launchDataError(result);
					    }
					}
				} catch (JSONException e) {
					onFailure(statusCode, headers, response,
						    new NetworkException());
				}
			} else {
			    onFailure(statusCode, headers, response,
				    new NetworkException());
			}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers,
			    byte[] response, Throwable throwable) {
			ErrorInfo result = new ErrorInfo();
			result.setErrorCode(-1);
			result.setErrorMsg(throwable.getLocalizedMessage());
			result.setThrowable(throwable);
			// Transport failures are tagged the same way as server errors, so the delegate finds
			// the flag on every favorites-list error.
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(Constant.KEY_FLAG, USER_LIKE_ACTION.LOADDATA);
			result.setUserInfo(m);
			if (delegate != null) {
				delegate.launchDataError(result);
			}
			Log.i(TAG, "getUserLikeList: " + result.toString());
		    }
		});
    
    }
    // 取消收藏
	public void cancelUserStore(RequestParams params) {
		if (params == null) {
			params = new RequestParams();
		}
		AsyncHttpClient client = CommonUtil.makeHttpClient();
		client.post("https://www.newsportal.example/index.php?m=member&c=index&a=public_delete_favorite", params,
				new AsyncHttpResponseHandler() {
					int mCode = -1;
					String mMsg;
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							try {
								JSONObject o = (JSONObject) CommonUtil
										.parseJsonResponse(response);
								mCode = o.getInt(Constant.KEY_CODE);
								mMsg = o.getString(Constant.KEY_MSG);
								// Success carries no data: an empty string as the result and
								// CANCEL_STORE as the tag, so the delegate learns only that the
								// removal went through.
								if (mCode == 0) {
										if (delegate != null) {
											delegate.launchData("",
													USER_LIKE_ACTION.CANCEL_STORE,
													"");
										}
								} else {
									ErrorInfo result = new ErrorInfo();
									result.setErrorCode(mCode);
									result.setErrorMsg(mMsg);
									Map<String, Object> m = new HashMap<String, Object>();
									// Tagged CANCEL_STORE so this failure can be told apart from a
									// favorites-list failure that shares the USER_LIKE_ACTION
									// enum.
									m.put(Constant.KEY_FLAG,
											USER_LIKE_ACTION.CANCEL_STORE);
									result.setUserInfo(m);
									if (delegate != null) {
										delegate.launchDataError(result);
									}
								}
							} catch (JSONException e) {
								onFailure(statusCode, headers, response,
										new NetworkException());
							}
						} else {
							onFailure(statusCode, headers, response,
									new NetworkException());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable throwable) {
						ErrorInfo result = new ErrorInfo();
						result.setErrorCode(-1);
						result.setErrorMsg(throwable.getLocalizedMessage());
						result.setThrowable(throwable);
						Map<String, Object> m = new HashMap<String, Object>();
						// Same CANCEL_STORE tag as the server-error branch, so every error from
						// this request carries it.
						m.put(Constant.KEY_FLAG,
								USER_LIKE_ACTION.CANCEL_STORE);
						result.setUserInfo(m);
						if (delegate != null) {
							delegate.launchDataError(result);
						}
						Log.i(TAG, "cancelUserStore: " + result.toString());
					}
				});
	}
	/**
	 * 注册用户
	 * @param params
	 */
	public void doRegister(RequestParams params) {
		if (params == null) {
			params = new RequestParams();
		}
		AsyncHttpClient client = CommonUtil.makeHttpClient();
		client.post("https://www.newsportal.example/index.php?m=member&c=index&a=public_app_android_register", params,
				new AsyncHttpResponseHandler() {
					int mCode = -1;
					String mMsg;
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							try {
								JSONObject o = (JSONObject) CommonUtil
										.parseJsonResponse(response);
								mCode = o.getInt(Constant.KEY_CODE);
								mMsg = o.getString(Constant.KEY_MSG);
								// Registration success also delivers an empty string; nothing is
								// saved locally here, so isLogin stays false until
								// saveUserLoginStatus is called.
								if (mCode == 0) {
									if (delegate != null) {
										delegate.launchData("",
												USER_REGISTER_ACTION.REGISTER,
												"");
									}
								} else {
									ErrorInfo result = new ErrorInfo();
									result.setErrorCode(mCode);
									result.setErrorMsg(mMsg);
									Map<String, Object> m = new HashMap<String, Object>();
									// Flagged REGISTER under KEY_FLAG, here and in onFailure, so
									// registration errors can be told apart on a shared delegate.
									m.put(Constant.KEY_FLAG,
											USER_REGISTER_ACTION.REGISTER);
									result.setUserInfo(m);
									if (delegate != null) {
										delegate.launchDataError(result);
									}
								}
							} catch (JSONException e) {
								onFailure(statusCode, headers, response,
										new NetworkException());
							}
						} else {
							onFailure(statusCode, headers, response,
									new NetworkException());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable throwable) {
						ErrorInfo result = new ErrorInfo();
						result.setErrorCode(-1);
						result.setErrorMsg(throwable.getLocalizedMessage());
						result.setThrowable(throwable);
						Map<String, Object> m = new HashMap<String, Object>();
						m.put(Constant.KEY_FLAG,
								USER_REGISTER_ACTION.REGISTER);
						result.setUserInfo(m);
						if (delegate != null) {
							delegate.launchDataError(result);
						}
						Log.i(TAG, "doRegister: " + result.toString());
					}
				});
	}
}

/*
 * Builds POST requests for service columns, article lists, comments, favorites and likes, and
 * sends them all through one generic sender whose reply handler decodes a shared JSON envelope
 * into NewsDto. Each public method first records its kind of request in mCurrentStatus, plus any
 * list or comment paging in the fields. It then calls getNetJsonData, which copies those values so
 * each asynchronous reply is read by the rules of its own request. On finish, column and list
 * replies are saved to ServiceDao, or read back from it when the network gave nothing. Every
 * result goes to the single ServiceLogicHandler, which must be set before any reply arrives.
 */
package com.neusoft.app.bandao.logic;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.dao.ServiceDao;
import com.neusoft.app.bandao.dto.NewsDto;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one handler and one DAO, and its requests may overlap, since each reply works
 * from its own copied status and paging.
 */
public class ServiceLogic {
	private static String TAG = ServiceLogic.class.getName();
	/**
	 * Tags each request so the reply handler knows which part of NewsDto to read and whether to
	 * use the database; the three commit values fall to the default branches, which deliver an
	 * empty list with the server's code and message.
	 */
	public enum ServiceLogicStatus{
		// 读取栏目标记
		StatusLoadColumn,
		// 读取数据标记
		StatusLoadList,
		// 提交收藏标记
		StatusCommitStore,
		// 读取评论标记
		StatusLoadComment,
		// 提交评论标记
		StatusCommitComment,
		// 提交赞数量标记
		StatusZanm;
	}
	
	/**
	 * Read only at the start of getNetJsonData, so every public method assigns it before that
	 * call.
	 */
	private ServiceLogicStatus mCurrentStatus;

	/**
	 * Called exactly once per request, from onFinish, on success and failure alike; nextRecord is
	 * the paging cursor for list and comment loads and stays empty for the other kinds.
	 */
	public interface ServiceLogicHandler {
		<T> void onLoadDataFinish(ServiceLogicStatus status, List<T> data, int code, final String msg, String nextRecord);
	}
	
	private ServiceLogicHandler mLogicHandler;
	private Context mContext;
	private ServiceDao mServiceDao;

	/**
	 * The paging fields keep the values of the most recent list or comment load; other request
	 * kinds copy them unchanged, and only the list and comment branches read the copies.
	 */
	private NewsColumnEntity mServiceColumn;
	private String mStartRecrod;
	private int mLen;

	private NewsEntity mServiceEntity;

	/**
	 * The context is kept for the device id and for string resources used in failure messages.
	 */
	public ServiceLogic(Context context) {
		mContext = context;
		mServiceDao = new ServiceDao(context);
	}

	/**
	 * 通过网络获取服务栏目
	 */
	public void getServiceColumnByNet() {
		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put(Constant.KEY_TYEP, Constant.TYPE_SERVICE);

		// Must be set before getNetJsonData, which snapshots it for this reply.
		mCurrentStatus = ServiceLogicStatus.StatusLoadColumn;
		this.getNetJsonData("https://www.newsportal.example/index.php?m=content&c=api&a=public_app_android_category", params,
				new NewsColumnEntity());
	}

	/**
	 * 通过网络获取服务列表
	 */
	public void getServiceList(NewsColumnEntity column, String startRecord,
			int len) {
		mCurrentStatus = ServiceLogicStatus.StatusLoadList;

		// 传入参数
		mServiceColumn = column;
		// Saved to fields so the reply can fall back to this exact cached page and cursor.
		mStartRecrod = startRecord;
		mLen = len;

		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put("columnId", column.getColumnId());
		params.put(Constant.KEY_STARTRECORD, mStartRecrod);
		params.put(Constant.KEY_LEN, mLen);
		params.put(Constant.KEY_TYEP, Constant.TYPE_SERVICE);

		this.getNetJsonData("https://www.newsportal.example/index.php?m=content&c=api&a=public_app_android_article_list", params,
				new NewsEntity());
	}


	/**
	 * 提交收藏信息
	 */
	public void commitStoreInfo(final NewsEntity news, User user) {

		// The reply comes back as StatusCommitStore with an empty list, so only the code and
		// message tell the caller the outcome.
		mCurrentStatus = ServiceLogicStatus.StatusCommitStore;

		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put("detailId", news.getNewsId());
		params.put(Constant.KEY_USERNAME, user.getUserName());
		params.put(Constant.KEY_PASSWORD, user.getPassword());

		params.put("title", news.getNewsTitle());
		params.put("newsUrl", news.getNewsUrl());

		this.getNetJsonData("https://www.newsportal.example/api.php?op=add_app_favorite", params,
				new NewsEntity());
	}

	/**
	 * 通过网络获取评论列表
	 */
	public void getCommentList(NewsEntity service, String startRecord, int len) {
		mCurrentStatus = ServiceLogicStatus.StatusLoadComment;
		// 传入参数
		mServiceEntity = service;
		mStartRecrod = startRecord;
		mLen = len;

		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put("detailId", service.getNewsId());
		params.put(Constant.KEY_STARTRECORD, startRecord);
		params.put(Constant.KEY_LEN, mLen);

		this.getNetJsonData("https://www.newsportal.example/index.php?m=comment&c=index&a=public_app_android_comment_list&commentid=1", params,
				new NewsEntity());
	}

	/**
	 * 提交评论信息
	 */
	public void commitCommentInfo(Comment comment, User user) {
		mCurrentStatus = ServiceLogicStatus.StatusCommitComment;

		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put("detailId", comment.getDetailId());

		// With a null user the comment is posted with only the device id, detail id and column id.
		if (user != null) {
			params.put(Constant.KEY_USERID, user.getUserId());
			params.put(Constant.KEY_USERNAME, user.getUserName());
			params.put(Constant.KEY_PASSWORD, user.getPassword());
		}

		params.put("columnId", comment.getColumnId());
		params.put("commentDescription", comment.getCommentDescription());

		this.getNetJsonData("https://www.newsportal.example/index.php?m=comment&c=index&a=public_app_android_post_comment&commentid=1", params, new Comment());
	}

	/**
	 * 提交赞数
	 */
	public  void commitZanNum(Comment comment) {
		// Like a store commit, the like reply reaches the handler with an empty list and the
		// server's code and message.
		mCurrentStatus = ServiceLogicStatus.StatusZanm;

		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
		params.put("commentId", comment.getCommentId());
		params.put("detailId", comment.getDetailId());
		params.put("columnId", comment.getColumnId());

		this.getNetJsonData("https://www.newsportal.example/index.php?m=comment&c=index&a=app_android_support&commentid=1", params, new Comment());
	}

	/**
	 * 从网络获取JSON格式数据
	 */
	private <T> void getNetJsonData(String url, RequestParams params,
			final T template) {

		// This request's status and paging, for its reply: a later request sets the fields anew.
		final ServiceLogicStatus status = mCurrentStatus;
		final NewsColumnEntity column = mServiceColumn;
		final String startRecord = mStartRecrod;
		final int len = mLen;
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			// Per-request result state, filled by onSuccess or onFailure and read by onFinish;
			// mCode starts at -1, so a non-200 success that throws nothing delivers code -1, an
			// empty message and an empty list.
			List<T> mDataList = new ArrayList<T>();
			int mCode = -1;
			String mMsg = "";
			String serverRecord = "";

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					try {
						// 获取json数据
						JSONObject obj = (JSONObject) CommonUtil
								.parseJsonResponse(responseBody);

						// 将json数据转换为Dto对象
						NewsDto dto = analyscJsonData(obj);
						mCode = dto.getCode();
						mMsg = dto.getMsg();

						// 读取相应的数据
						switch (status) {
						case StatusLoadColumn:
							mDataList = (List<T>) dto.getColumns();
							break;
						case StatusLoadList:
							// If the reply has no start record this is null, and onFinish replaces
							// it with the request's startRecord.
							serverRecord = dto.getStartRecord();
							mDataList = (List<T>) dto.getNews();
							break;
						case StatusLoadComment:
							serverRecord = dto.getStartRecord();

							// Hot comments go first, tagged COMMENT_TYPE_HOT, and HOT_COMMENT_NUM
							// counts the leading hot entries, e.g. 3 hot comments give 3. An empty
							// hot list with a start record of "0" adds one COMMENT_TYPE_NULL
							// placeholder instead, giving a count of 1; otherwise the count keeps
							// its earlier value.
							List<Comment> hotDatas = dto.getHot();
							if (hotDatas != null) {
								if (hotDatas.size() > 0) {
									for (Comment entity : hotDatas) {
										entity.setCommentType(Comment.COMMENT_TYPE_HOT);
										mDataList.add((T) entity);
									}
									Constant.HOT_COMMENT_NUM = mDataList.size();
								} else if (StringUtils.equals(serverRecord, "0")) {
									Comment comment = new Comment();
									comment.setCommentType(Comment.COMMENT_TYPE_NULL);
									mDataList.add((T) comment);
									Constant.HOT_COMMENT_NUM = mDataList.size();
								}
							}

							// Latest comments are appended after the hot ones under the same
							// placeholder rule, and they never change HOT_COMMENT_NUM.
							List<Comment> lastDatas = dto.getLast();
							if (lastDatas != null) {
								if (lastDatas.size() > 0) {
									for (Comment entity : lastDatas) {
										entity.setCommentType(Comment.COMMENT_TYPE_LAST);
										mDataList.add((T) entity);
									}
								} else if (StringUtils.equals(serverRecord, "0")) {
									Comment comment = new Comment();
									comment.setCommentType(Comment.COMMENT_TYPE_NULL);
									mDataList.add((T) comment);
								}
							}
							break;
						default:
							mDataList = new ArrayList<T>();
							break;
						}
					} catch (Exception e) {
						mCode = -1;
						mMsg = mContext.getResources().getString(R.string.commen_msg_network_fail);
						Log.i(TAG, "Json类型转换错误。");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mCode = -1;
				mMsg = mContext.getResources().getString(R.string.net_fail);
				// Echoing startRecord leaves the caller's paging cursor where it was.
				serverRecord = startRecord;
				Log.i(TAG, "网络访问失败。");
			}

			@Override
			public void onFinish() {
				super.onFinish();

				// 从数据库中读取并保存数据
				switch (status) {
				// An empty column reply is replaced by the cached columns, while a non-empty one
				// is passed to saveServiceData.
				case StatusLoadColumn:
					if (mDataList == null || mDataList.size() == 0) {
						mDataList = (List<T>) mServiceDao.getServiceColumn();
					} else {
						mServiceDao.saveServiceData(mDataList);
					}
					break;
				case StatusLoadList:
					// When the network gives no articles, the cached page for the same column,
					// start and length is used. The next cursor comes from the first cached item,
					// or stays at startRecord when nothing is cached, so a failed load with start
					// "20" returns cursor "20".
					if (mDataList == null || mDataList.size() == 0) {
						mDataList = (List<T>) mServiceDao.getServiceList(
								column, startRecord, len);
						if (mDataList != null && mDataList.size() > 0) {
							NewsEntity news = (NewsEntity) mDataList.get(0);
							serverRecord = news.getNextRecord();
						} else {
							serverRecord = startRecord;
						}
					} else {
						if (serverRecord == null) {
							serverRecord = startRecord;
						}

						// The page is stored under both its start record and the server's next
						// cursor, which the offline branch above reads back through getNextRecord.
						mServiceDao.saveServiceList((List) mDataList, startRecord,
								serverRecord);
					}
					break;
				case StatusLoadComment:
					// Comments are never cached; only the cursor gets a fallback.
					if (serverRecord == null) {
						serverRecord = startRecord;

					}
					break;
				default:
					break;
				}

				// 将读取的数据交给处理者
				mLogicHandler.onLoadDataFinish(status, mDataList,
						mCode, mMsg, serverRecord);
			}
		});
	}

	/**
	 * 将Json字符串转换成Dto实体对象
	 */
	private NewsDto analyscJsonData(JSONObject json) throws JSONException {
		// A null JSON object yields a default-constructed NewsDto, so the caller still gets an
		// object to read the code and message from.
		NewsDto dto;
		Gson gson = new Gson();
		if (json != null) {
			dto = gson.fromJson(json.toString(), new TypeToken<NewsDto>() {
			}.getType());
		} else {
			dto = new NewsDto();
		}

		return dto;
	}
	
	/**
	 * 设置处理者
	 * @param logicHandler
	 */
	public void setmLogicHandler(ServiceLogicHandler logicHandler){
		// Must be called before the first reply arrives, since onFinish calls the handler
		// unconditionally.
		mLogicHandler = logicHandler;
	}
}

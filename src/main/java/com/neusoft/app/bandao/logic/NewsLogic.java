/*
 * Loads news categories, hot news and paged news lists from server endpoints, uses a local NewsDao
 * cache as the fallback and updates it, and records which articles were read. Each public loader
 * stores its arguments and a NewsLoadStatus in fields, then calls getNetJsonData. getNetJsonData
 * copies those fields into finals before posting, so the reply is parsed and cached under the
 * status of the request that sent it. The response handler gathers code, message and list in
 * onSuccess or onFailure. onFinish then merges with the cache, using cached rows for an empty or
 * missing list and storing a non-empty one. Only after that does it call
 * NewsLogicHandler.onLoadDataFinish. The handler must be set with setmLogicHandler before a reply
 * arrives, since onFinish calls it without a null check.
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
import com.neusoft.app.bandao.dao.NewsDao;
import com.neusoft.app.bandao.dto.NewsDto;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.ReadRecordEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻逻辑处理类
 * 
 */
public class NewsLogic {
    // Tag
    private static String TAG = NewsLogic.class.getName();
    //当前状态
    private NewsLoadStatus mCurrentStatus;
    // 上下文
    private Context mContext;
    // 数据库操作
    private NewsDao mNewsDao;
    // 取得新闻列表时的位置
    private String mStartRecrod;
    // 取得新闻列表时要求取得的数量
    private int mLen;
    // 当前栏目
    private NewsColumnEntity mColumn;
    /**
     * 逻辑处理部分回调
     */
    private NewsLogicHandler mLogicHandler;

    // 新闻读取状态
    public enum NewsLoadStatus {
        /**
         * Chooses, in getNetJsonData's handler, which DTO field becomes the list and how it is
         * cached.
         */
        StatusLoadColumn, StatusLoadHotList, StatusLoadList, StatusCommitStore, StatusLoadComment, StatusCommitComment,StatusZanm, StatusLoadImage
    }

    /**
     * The DAO is built once from the context and backs all cache and read-record calls.
     */
    public NewsLogic(Context context) {
        mContext = context;

        mNewsDao = new NewsDao(mContext);
    }

    /**
     * 取得新闻栏目列表
     */
    public void getNewsColumnList() {

        // Must be set before getNetJsonData, which captures the current status when the request is
        // sent.
        mCurrentStatus = NewsLoadStatus.StatusLoadColumn;

        // 设定参数
        RequestParams params = new RequestParams();
        params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
        params.put(Constant.KEY_TYEP, Constant.TYPE_NEWS);

        // The third argument only fixes the generic type; the list contents come from the parsed
        // DTO.
        getNetJsonData("https://www.news-portal.example/index.php?m=content&c=api&a=public_app_android_category", params, new Comment());
    }
    
 
    /**
     * 取得热点新闻列表
     */
    public void getHotNewsList(NewsColumnEntity column) {

        mColumn = column;
        mCurrentStatus = NewsLoadStatus.StatusLoadHotList;

        // 设定参数
        RequestParams params = new RequestParams();
        params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
        params.put("columnId", mColumn.getColumnId());
        // Asks the server for three hot items for this column.
        params.put(Constant.KEY_LEN,3);
        params.put(Constant.KEY_TYEP, Constant.TYPE_HOTNEWS);

        getNetJsonData("https://www.news-portal.example/index.php?m=content&c=api&a=public_app_android_recommend_article_list", params, new NewsEntity());
    }

    /**
     * 取得新闻列表
     * 
     */
    public void getNewsList(NewsColumnEntity column, String startRecord, int len) {

        mColumn = column;
        mLen = len;
        // Paging state kept in fields; hot-list and column requests carry over whatever the last
        // getNewsList left here.
        mStartRecrod = startRecord;

        mCurrentStatus = NewsLoadStatus.StatusLoadList;

        // 设定参数
        RequestParams params = new RequestParams();

        params.put(Constant.KEY_UDID, CommonUtil.getMachineId(mContext));
        params.put("columnId", mColumn.getColumnId());
        // startRecord is a paging cursor; the reply may carry the next one, which is returned to
        // the caller as serverRecord.
        params.put(Constant.KEY_STARTRECORD, mStartRecrod);
        params.put(Constant.KEY_LEN, mLen);
        params.put(Constant.KEY_TYEP, Constant.TYPE_NEWS);

        getNetJsonData("https://www.news-portal.example/index.php?m=content&c=api&a=public_app_android_article_list", params, new NewsEntity());
    }

    /*
     * 取得Json数据
     */
    private <T> void getNetJsonData(String path, RequestParams params, final T t) {

        // This request's status and paging, for its reply: a later request sets the fields anew.
        final NewsLoadStatus status = mCurrentStatus;
        final NewsColumnEntity column = mColumn;
        final String startRecord = mStartRecrod;
        final int len = mLen;
        // A new client per request, so replies for different loads run independently.
        AsyncHttpClient client = new AsyncHttpClient();

        client.post(path, params, new AsyncHttpResponseHandler() {

            // Per-request state with defaults of null list, code -1, empty message and empty
            // cursor. A non-200 onSuccess changes none of them, so onFinish falls back to the
            // cache.
            List<T> mDataList = null;
            int mCode = -1;
            String mMsg = "";
            String serverRecord = "";
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] datas) {
                if (arg0 == HttpStatus.SC_OK) {

                    try {
                        // Any exception here, including a failed cast, is caught below.
                        JSONObject response = (JSONObject) CommonUtil.parseJsonResponse(datas);

                       // 取得Json数据
                        NewsDto jsonDto = analyscJsonData(response);

                        mCode = jsonDto.getCode();
                        mMsg = jsonDto.getMsg();

                        // Uses the captured status, not the field, since the field may have
                        // changed since the request.
                        switch (status) {
                        case StatusLoadColumn:
                            mDataList = (List<T>) jsonDto.getColumns();
                            break;
                        case StatusLoadList:
                            // Falls through into the hot-list case on purpose, so both list kinds
                            // take their items from getNews.
                            serverRecord = jsonDto.getStartRecord();
                            //继续取得新闻列表
                        case StatusLoadHotList:
                            mDataList = (List<T>) jsonDto.getNews();
                            break;
                        default:
                            // Statuses with no list in the DTO return an empty list.
                            mDataList = new ArrayList<T>();
                        }

                    } catch (Exception e) {
                        // mDataList is left null, so onFinish uses cached data, while the caller
                        // still sees code -1.
                        mCode = -1;
                        mMsg = mContext.getResources().getString(R.string.commen_msg_network_fail);

                        Log.i(TAG, "Json类型转换错误。");
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                mCode = -1;
                mMsg = mContext.getResources().getString(R.string.net_fail);
                // Resets the cursor to the requested position, so the next page request repeats
                // it.
                serverRecord = startRecord;
                Log.i(TAG, "网络访问失败。");
            }

            @Override
            public void onFinish() {
                // Runs after either onSuccess or onFailure, so the cache merge and the callback
                // happen exactly once per request.
                super.onFinish();
                
                switch (status) {
                case StatusLoadColumn:
                    // An empty reply shows the cached columns; a non-empty one is written to the
                    // cache.
                    if(mDataList == null || mDataList.size() == 0){
                        mDataList = (List<T>) mNewsDao.getNewsColumn();
                    }else {
                        mNewsDao.addNewsColumn(mDataList);
                    }
                    break;
                case StatusLoadHotList:
                    if(mDataList == null || mDataList.size() == 0){
                        // Hot news is cached and read back per column.
                        mDataList = (List<T>) mNewsDao.getHotNews(column);
                    }else {
                        mNewsDao.addHotNews((List<NewsEntity>)mDataList);
                    }
                    break;
                   
                case StatusLoadList:
                    if(mDataList == null || mDataList.size() == 0){
                        // Cache fallback uses the captured cursor and length. Example: start "20"
                        // with cached items whose first nextRecord is "30" gives serverRecord
                        // "30"; an empty cache keeps "20".
                        mDataList = (List<T>) mNewsDao.getNewsList(column, startRecord, len);
                        if(mDataList != null && mDataList.size() > 0){
                            NewsEntity news = (NewsEntity) mDataList.get(0); 
                            serverRecord = news.getNextRecord();
                        } else {
                            serverRecord = startRecord;
                        }
                    }else {
                        // A reply with no startRecord keeps the requested cursor, so addNews
                        // stores items under a start and next cursor that are equal.
                        if(serverRecord == null) {
                            serverRecord = startRecord;
                        }
                        mNewsDao.addNews((List<NewsEntity>)mDataList, startRecord, serverRecord);
                    }
                    break;
                // These statuses pass the list through unchanged.
                case StatusCommitComment:
                case StatusCommitStore:
                    break;
                case StatusLoadComment:
                    
                    break;
                case StatusZanm:
                    
                    break;  
                case StatusLoadImage:      
                    break;
                };
                
                // 通知观察者页面更新
                mLogicHandler.onLoadDataFinish(status, mDataList, mCode, mMsg, serverRecord);

            }

            

        });
    }

    /*
     * 取得Json数据
     */
    private NewsDto analyscJsonData(JSONObject response) throws JSONException {

        // A null response yields a default NewsDto instead of a parse.
        NewsDto dtoData;
        Gson gson = new Gson();

        // 取得返回数据
        if (response != null) {
            // Maps the whole reply onto NewsDto by field name.
            dtoData = gson.fromJson(response.toString(), new TypeToken<NewsDto>() {
            }.getType());
        } else {
            dtoData = new NewsDto();
        }

        return dtoData;
    }


    /**
     * Picks the status under which the next request's response is parsed and cached.
     */
    public void setmCurrentStatus(NewsLoadStatus mCurrentStatus) {
        this.mCurrentStatus = mCurrentStatus;
    }

    public void setmLogicHandler(NewsLogicHandler mLogicHandler) {
        this.mLogicHandler = mLogicHandler;
    }

    /**
     * 保存文章阅读记录
     * @param article         
     */
    public void saveReadRecord(NewsEntity article){
        // Delegates storage entirely to the DAO.
        mNewsDao.addReadRecord(article);
    }
    
    /**
     * 取得文章阅读记录
     * @param article
     * @return         是否存在
     */
    public boolean getReadRecord(NewsEntity article){
        // True only when the DAO returns at least one record; a null or empty result counts as
        // unread.
        boolean isRecordExist = false;
        
        List<ReadRecordEntity> list = mNewsDao.getReadRecord(article);
 
        if(list != null && list.size() > 0){
            isRecordExist = true;
        }
        
        return isRecordExist;
    }
    /**
     * 回调接口：处理逻辑完成
     * 
     */
    public interface NewsLogicHandler {
        /**
         * 逻辑处理后调用此方法
         * T 为jSONArray中保存的数据对象
         * @param status      
         * @param jSONArray         
         * @param code          
         * @param msg          
         * @param serverRecord         
         */
        <T> void onLoadDataFinish(NewsLoadStatus status, List<T> jSONArray, int code, String msg, String serverRecord);
    }
}

/*
 * Downloads the list of digital-newspaper pages and single page images over HTTP, and keeps the
 * page list in a local FinalDb table keyed by date and imagePublishPath. doGetDigitalInfoFromNet
 * parses the reply's "columns" array into DigitalResEntity objects and passes them to the
 * IDataLaunch delegate tagged LIST. downLoadPaperFromNet copies a downloaded file to a target path
 * and reports that path tagged URL. Errors go to launchDataError with a user-info map holding
 * ERROR_LIST or ERROR_URL under Constant.KEY_FLAG, so one delegate can tell the two requests
 * apart. saveDigitalPaperToDb reconciles the stored rows for a date with a fresh list by deleting
 * missing rows, then updating or inserting each new one.
 */
package com.neusoft.app.bandao.logic;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.callback.IDataLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.commons.exception.NetworkException;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalPaperLogic {

    /**
     * Overwritten by every list reply; starts at -1 until a reply is parsed.
     */
    private int code = -1;
    private String msg;
    private FinalDb db;
    private IDataLaunch delegate;
    private AsyncHttpClient client;

    public enum DIGITAL_PAPER_ACTION {
        LIST, URL
    }

    public enum DIGITAL_PAPER_ERROR {
        ERROR_LIST, ERROR_URL
    }

    /**
     * The database and one HTTP client are created once and shared by every call on this instance.
     */
    public DigitalPaperLogic(Context context) {

        this.db = CommonUtil.getLocalDb(context);

        this.client = new AsyncHttpClient();
    }

    public IDataLaunch getDelegate() {
        return delegate;
    }

    public void setDelegate(IDataLaunch delegate) {
        this.delegate = delegate;
    }

    /**
     * 从数据库中读取数据，跟网络数据对比，删除不存在的数据
     * 
     * @param map
     *            请求参数：date
     * @param digitalResList
     *            网络数据集合
     */
    public void saveDigitalPaperToDb(Map<String, Object> map, List<DigitalResEntity> digitalResList) {
        // Example: stored paths A, B, C and network paths A, C, D delete B, update A and C, and
        // save D. Matching compares only imagePublishPath, while the delete also filters on the
        // stored row's date.
        List<DigitalResEntity> localDigitalResList = getDigitalPaperList(map);// 数据库里面存储的数据

        for (DigitalResEntity localEntity : localDigitalResList) {
            boolean findFlag = false;
            for (DigitalResEntity dre : digitalResList) {
                if (StringUtils.equals(localEntity.getImagePublishPath(), dre.getImagePublishPath())) {
                    findFlag = true;
                    break;
                }
            }
            if (!findFlag) {
                delete(localEntity);
            }
        }

        // Runs after all deletions, so each network entity ends as one updated or newly saved row.
        for (DigitalResEntity dre : digitalResList) {
            insert(dre);
        }
    }

    /**
     * 获得电子报列表
     * 
     * @param map
     *            请求参数：date
     * @return 返回的数据
     */
    public List<DigitalResEntity> getDigitalPaperList(Map<String, Object> map) {

        // The map must hold a non-null "date" value, otherwise toString throws
        // NullPointerException.
        String date = map.get("date").toString();

        List<DigitalResEntity> digitalResList;

        // Rows come back ordered by originalPlateOrder ascending; the date is quote-escaped before
        // being placed in the where clause.
        String where = "date='" + escapeSql(date) + "'";

        digitalResList = db.findAllByWhere(DigitalResEntity.class, where, "originalPlateOrder ASC");

        return digitalResList;
    }

    public void delete(DigitalResEntity entity) {

        // Removes every row matching both date and imagePublishPath.
        db.deleteByWhere(DigitalResEntity.class, "date='" + escapeSql(entity.getDate()) + "' and imagePublishPath='" + escapeSql(entity.getImagePublishPath()) + "'");
    }

    public void insert(DigitalResEntity entity) {

        // Counts existing rows with the same date and path to choose between update and save.
        List<DigitalResEntity> digitalResList = db.findAllByWhere(DigitalResEntity.class, "date='" + escapeSql(entity.getDate()) + "' and imagePublishPath='"
                + escapeSql(entity.getImagePublishPath()) + "'");

        // One match is updated in place and no match is saved as new; with two or more matches
        // nothing is written.
        if (digitalResList.size() == 1) {
            db.update(entity, "date='" + escapeSql(entity.getDate()) + "' and imagePublishPath='" + escapeSql(entity.getImagePublishPath()) + "'");
        } else if (digitalResList.size() == 0) {
            db.save(entity);
        }
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote, so O'Neil becomes O''Neil. A null stays null, and string
        // concatenation then writes the word null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获得数字报列表
     * 
     * @param requestParams
     *            请求参数
     */
    public void doGetDigitalInfoFromNet(RequestParams requestParams) {

        // Uses the caller's parameters as given and replies through the delegate only.
        this.client.post("https://www.news-portal.example/index.php?m=content&c=api&a=public_app_android_digital_newspaper", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == HttpStatus.SC_OK) {
                    try {

                        // Read before the code check; a missing key throws JSONException and is
                        // reported through onFailure.
                        code = response.getInt(Constant.KEY_CODE);
                        msg = response.getString(Constant.KEY_MSG);

                        List<DigitalResEntity> digitalResList = new ArrayList<DigitalResEntity>();

                        // Only code 0 yields a list; an empty "columns" array still produces a
                        // LIST callback with an empty list.
                        if (code == 0) {

                            JSONArray dataNode = response.getJSONArray("columns");

                            if (dataNode != null && dataNode.length() != 0) {

                                for (int i = 0; i < dataNode.length(); i++) {

                                    JSONObject data = dataNode.getJSONObject(i);

                                    Gson gson = new Gson();
                                    DigitalResEntity dre = gson.fromJson(data.toString(), DigitalResEntity.class);

                                    digitalResList.add(dre);
                                }
                            }

                            // 通知观察者页面更新
                            if (delegate != null) {
                                delegate.launchData(digitalResList, DIGITAL_PAPER_ACTION.LIST);
                            }
                        } else {

                            // A nonzero code is passed on with the server's own code and message,
                            // tagged ERROR_LIST.
                            ErrorInfo error = new ErrorInfo();
                            error.setErrorCode(code);
                            error.setErrorMsg(msg);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put(Constant.KEY_FLAG, DIGITAL_PAPER_ERROR.ERROR_LIST);
                            error.setUserInfo(map);
                            if (delegate != null) {
                                delegate.launchDataError(error);
                            }
                        }

                    } catch (JSONException e) {
                        // A missing key is reported as a failed list load.
                        e.printStackTrace();
                        // A parse failure is turned into the same error callback as a transport
                        // failure.
                        this.onFailure(statusCode, headers, e, response);
                    }
                } else {
                    // A non-200 success status is reported as a NetworkException.
                    this.onFailure(statusCode, headers, new NetworkException(), response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ErrorInfo error = new ErrorInfo();
                // The error code is fixed at -1 here whatever the HTTP status, unlike the image
                // download's error path, and it is always tagged ERROR_LIST.
                error.setErrorCode(-1);
                error.setErrorMsg(throwable.getLocalizedMessage());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(Constant.KEY_FLAG, DIGITAL_PAPER_ERROR.ERROR_LIST);
                error.setUserInfo(map);
                if (delegate != null) {
                    delegate.launchDataError(error);
                }
            }
        });
    }

    /**
     * 从网络上下载电子报的图片
     * 
     * @param aty
     *            context对象
     * @param url
     *            图片的url
     * @param imageFile
     *            图片的file对象
     */
    public void downLoadPaperFromNet(Context aty, String url, final File imageFile) {

        // GET with no parameters; the library writes the body to a temporary file tied to aty and
        // hands that file to the callbacks.
        this.client.get(url, null, new FileAsyncHttpResponseHandler(aty) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (statusCode == HttpStatus.SC_OK) {

                    try {
                        // A copy failure is reported as a failed download.
                        FileUtils.copyFile(file, imageFile);

                        // 通知观察者页面更新
                        if (delegate != null) {
                            // The delegate gets the absolute path string rather than a list; the
                            // URL tag tells it which kind of value arrived.
                            delegate.launchData(imageFile.getAbsolutePath(), DIGITAL_PAPER_ACTION.URL);
                        }

                    } catch (IOException e) {
                        this.onFailure(statusCode, headers, e, file);
                    }
                } else {
                    this.onFailure(statusCode, headers, new NetworkException(), file);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The temporary file is removed after a 100 ms pause; any error while deleting is
                // ignored, so the error callback below still runs.
                if (file.exists()) {
                    SystemClock.sleep(100);// 稍等后再删除临时文件
                    try {
                        FileUtils.forceDelete(file);
                    } catch (IOException e) {
                    }
                }

                ErrorInfo error = new ErrorInfo();
                // Unlike the list error, this carries the HTTP status and the throwable, tagged
                // ERROR_URL.
                error.setErrorCode(statusCode);
                error.setErrorMsg(throwable.getLocalizedMessage());
                error.setThrowable(throwable);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(Constant.KEY_FLAG, DIGITAL_PAPER_ERROR.ERROR_URL);
                error.setUserInfo(map);
                if (delegate != null) {
                    delegate.launchDataError(error);
                }
            }
        });
    }
}

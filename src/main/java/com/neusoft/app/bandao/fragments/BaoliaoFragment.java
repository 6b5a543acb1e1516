/*
 * Hosts a tip-submission web page inside a fragment. On the first resume it shows the loading
 * panel and asks BaoliaoLogic for channel data. The onLoadDataFinish callback then switches to the
 * content panel and POSTs the first channel's form into the WebView, with the stored login
 * credentials if there are any. Later resumes reload only when the logged-in user id has changed.
 * A chrome client drives a thin progress bar and answers the page's file-upload requests with a
 * gallery/camera chooser, whose result returns through onActivityResult. Four panels (loading,
 * content, login, failure) are shown one at a time by the layout helpers.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.dto.ChannelDto;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.BaoliaoLogic;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.util.EncodingUtils;
import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.utils.DensityUtils;

public class BaoliaoFragment extends BaseFragment implements
        BaoliaoLogic.BaoliaoLogicHandler {

    @BindView(id = R.id.baoliao_layout)
    private RelativeLayout baoliaoLayout;                                            // 爆料视图layout
    /**
     * Filled by createTabs; each item's tag is its index into channelList.
     */
    private List<FrameLayout> menuItemList = null; // 爆料栏目菜单
    @BindView(id = R.id.loading_Layout)
    private RelativeLayout loadingLayout;                                            // 等待视图layout
    @BindView(id = R.id.load_fail, click = true)
    private RelativeLayout loadFailLayout;                                           // 请求数据异常加载视图
    @BindView(id = R.id.baoliao_login_layout)
    private RelativeLayout loginLayout;                                              // 登录视图layout
    @BindView(id = R.id.baoliao_webView)
    private WebView webView;
    @BindView(id = R.id.baoliao_color_progressBar)
    private ProgressBar webProgressBar;

    @BindView(id = R.id.baoliao_login_btn, click = true)
    private Button loginBtn; // 登录按钮

    private static String TAG = BaoliaoFragment.class.getName();

    private BaoliaoLogic baoliaoLogic = null;
    /**
     * Set when the error page is shown; the next touch on the WebView reposts the channel form and
     * clears it.
     */
    private boolean isRefresh = false;

    /**
     * Replaced by the network callback. loadUrl reads only element 0, so the list must be
     * non-empty before loadUrl runs.
     */
    private List<ChannelDto> channelList;  //爆料栏目数据列表
    private Activity aty;
    /**
     * Stays true until the first onResume, which does the initial fetch instead of the user
     * comparison.
     */
    private Boolean isFirstLogin = true;   //判断是否是第一次登录
    /**
     * User whose credentials were last sent; onResume compares its id with the current login.
     */
    private User loginfo;                  //登录用户信息

    /**
     * Pending upload callback from the page. While it is non-null a chooser is already open, and
     * further requests are ignored.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * File the camera is told to write to; it is reset each time the chooser intent is built.
     */
    private String mCameraFilePath;

    // 缓存文件的存储路径
    private static final String APP_CACAHE_DIRNAME = "/webcache";

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.baoliao_main_layout, null);
        aty = this.getActivity();
        return view;
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        aty = this.getActivity();
        // The fragment registers itself as handler so that request results arrive in
        // onLoadDataFinish or onLoadDataError.
        baoliaoLogic = new BaoliaoLogic();
        baoliaoLogic.setLogicHandler(this);
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = this.webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, never served from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRefresh) {
                    loadUrl();
                    isRefresh = false;
                }
                // Returning false lets the WebView still handle the touch normally after a reload
                // is triggered.
                return false;
            }
        });

        // A horizontal bar, screen width by 8 px, is added as the WebView's first child.
        // chromeClient finds it again with getChildAt(0), so it must stay at index 0.
        ProgressBar progressBar = new ProgressBar(
                getActivity(), null,
                android.R.attr.progressBarStyleHorizontal
        );
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils
                .getScreenW(aty), 8));
        progressBar.setProgress(0);
        webView.addView(progressBar);
    }


    @Override
    protected void initData() {
        super.initData();
        // Must run before onResume, which calls channelList.size().
        channelList = new ArrayList<ChannelDto>();
        menuItemList = new ArrayList<FrameLayout>();
    }


    public void onResume() {
        super.onResume();
        // Later resumes reload only once channels exist and the user id has changed. For example,
        // preUserId "" while logged out and curUserId "42" after login differ, so the form is
        // reposted with the new credentials. Two logged-out visits give "" and "", and nothing
        // reloads.
        if (!isFirstLogin) {
            if (channelList.size() > 0) {
                String curUserId = "";
                String preUserId = "";
                if(loginfo != null){
                   preUserId = loginfo.getUserId();
                }
                User curUser = UserLogic.getLoginUserInfo(aty);
                if(curUser != null) {
                    curUserId = curUser.getUserId();
                }
                if (!StringUtils.equals(preUserId, curUserId)) {
                    loginfo = null;
                    loginfo = curUser;
                    loadUrl();
                }
            }
        } else {
            // The flag is cleared before fetching so this branch runs only once per fragment
            // instance.
            isFirstLogin = false;
            loadingLayout();
            makeChannels();
        }
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {

            case R.id.baoliao_login_btn: // 去登录
                ActivityUtils.skipActivity(
                        aty,
                        LoginActivity.class
                );
                break;
            case R.id.load_fail: // 请求数据异常处理
                // A click on the failure panel retries the whole channel fetch.
                loadingLayout();
                makeChannels();
                break;
        }
    }


    /**
     * 加载爆料栏目数据
     */
    private void makeChannels() {
        RequestParams param = new RequestParams();
        // Refreshes loginfo, so the id that onResume compares belongs to the user whose
        // credentials go with this request.
        loginfo = UserLogic.getLoginUserInfo(aty);
        if(loginfo != null) {
            param.put(Constant.KEY_USERNAME, loginfo.getUserName());
            param.put(Constant.KEY_PASSWORD, loginfo.getPassword());
        }
        // The machine id is always sent, whether or not a user is logged in.
        param.put(Constant.KEY_UDID, CommonUtil.getMachineId(aty));
        // Asynchronous; the answer comes back through the handler callbacks, not as a return
        // value.
        baoliaoLogic.getChannelsInfo(param);

    }

    /**
     * 接收网络请求数据
     */
    public <T> void onLoadDataFinish(BaoliaoLogic.BaoliaoLogicStatus status, List<T> data,
                                     int mCode, String mMsg) {

        if (data == null || data.size() == 0) {
            Log.i(TAG, "爆料数据获取失败");
        }
        Log.i(TAG, "爆料数据获取成功");


        switch (status) {
            case GET_CHANNEL_INFO: // 获取栏目信息
                // The unchecked cast relies on GET_CHANNEL_INFO results being ChannelDto lists.
                channelList = (List<ChannelDto>) data;
                // An empty list shows the failure panel, whose click retries the fetch.
                if(channelList.size() > 0){
                    baoliaoLayout();
                    loadUrl();
                }else{
                    loadFailLayout();
                }
                break;
        }

    }

    /**
     * 接收网络请求异常信息
     */
    public void onLoadDataError(ErrorInfo error) {
        // Any request error shows the failure panel; clicking it calls makeChannels again.
        loadFailLayout();
    }


    /**
     * Each of the four panel helpers hides the other three and shows one, so exactly one panel is
     * visible.
     */
    private void loadingLayout() {
        loginLayout.setVisibility(View.GONE);
        baoliaoLayout.setVisibility(View.GONE);
        loadFailLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void baoliaoLayout() {
        loginLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        loadFailLayout.setVisibility(View.GONE);
        baoliaoLayout.setVisibility(View.VISIBLE);
    }

    private void loginLayout() {
        loadingLayout.setVisibility(View.GONE);
        baoliaoLayout.setVisibility(View.GONE);
        loadFailLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
    }

    private void loadFailLayout() {
        loginLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        baoliaoLayout.setVisibility(View.GONE);
        loadFailLayout.setVisibility(View.VISIBLE);
    }


    private void loadUrl() {
        // Only the first channel is posted; every caller checks that channelList is non-empty
        // first.
        ChannelDto data = channelList.get(0);
        // Without a logged-in user, both credentials are sent as empty strings.
        String userName ="";
        String password="";
        if(loginfo != null) {
            userName = loginfo.getUserName();
            password = loginfo.getPassword();
        }

        // Only the user name and password are percent-encoded; for example, user "a b" becomes
        // "a%20b" in the body, while dosubmit and forward go in as given.
        String postData = Constant.KEY_SUBMIT + "="
                + data.getDosubmit() + "&"
                + Constant.KEY_FORWARD + "="
                + data.getForward() + "&"
                + Constant.KEY_USERNAME + "=" + Uri.encode(userName) + "&"
                + Constant.KEY_PASSWORD + "=" + Uri.encode(password);
        // The form body is sent as UTF-8 bytes in a POST to the channel URL, not as a query
        // string.
        webView.postUrl(data.getUrl(), EncodingUtils.getBytes(postData, "UTF-8"));
    }

    /**
     * 创建栏目列表
     */
    private void createTabs() {
        // Rebuilds the menu from scratch, so repeated calls do not duplicate items.
        menuItemList.clear();

        for (int i = 0; i < channelList.size(); i++) {
            ChannelDto data = channelList.get(i);
            FrameLayout menuItemView = (FrameLayout) LayoutInflater.from(
                    getActivity()).inflate(R.layout.menu_item, null);
            // The tag holds the index that clickMenuItem parses back to find the channel.
            menuItemView.setTag(i);
            TextView textView = (TextView) menuItemView.getChildAt(0);
            textView.setText(data.getName());
            menuItemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickMenuItem(view);
                }
            });

            menuItemList.add(menuItemView);
        }
        // Selecting the first item loads its URL immediately.
        if (menuItemList.size() > 0) {
            baoliaoLayout();
            clickMenuItem(menuItemList.get(0));
        }

    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Relies on the bar added in initWebView being child 0.
            ProgressBar progressbar = (ProgressBar)view.getChildAt(0);
            // Below 100 the bar is shown and advanced. At 100 it is hidden and reset to 0, ready
            // for the next page.
            if (newProgress != 100) {
                if(progressbar.getVisibility() == View.GONE){
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(newProgress);
                progressbar.postInvalidate();
            } else {
                // 网页加载完成
                progressbar.setVisibility(View.GONE);
                progressbar.setProgress(0);
            }
        }

        // These are not overrides: the WebView calls the openFileChooser variants by name. Only
        // one request is served at a time, and request code 1 must match the check in
        // onActivityResult.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                Intent i = createDefaultOpenableIntent();
                startActivityForResult(i, 1);
            }
        }

        // The longer variants ignore the accept type and capture hints and fall through to the
        // one-argument form.
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads followed links in this same WebView instead of handing them to another app.
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            int height = webView.getContentHeight();
        }

        // On a load error it shows the bundled error page and sets isRefresh, so the next touch
        // reposts the channel form.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorPageUrl = "file:///android_asset/error.html";
            view.loadUrl(errorPageUrl);
            isRefresh = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


    };

    /**
     * 栏目点击事件
     *
     * @param view
     */
    private void clickMenuItem(View view) {
        // Marks only the clicked item as selected and loads its channel URL with a plain GET,
        // unlike loadUrl's POST.
        for (FrameLayout tview : menuItemList) {
            if (tview != null) {
                if (tview == view) {
                    tview.setSelected(true);
                    ChannelDto data = channelList
                            .get(Integer.parseInt(tview.getTag().toString()));
                    webView.loadUrl(data.getUrl());
                    // The separate layout progress bar is shown and reset to 0 for the new page.
                    webProgressBar.setVisibility(View.VISIBLE);
                    webProgressBar.setProgress(0);
                } else {
                    tview.setSelected(false);
                }
            }
        }
    }

    public void clearWebViewCache(){

        //清理Webview缓存数据库
        try {
            // Deletion failures are only logged, so the directory cleanup below still runs.
            aty.deleteDatabase("webview.db");
            aty.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One directory sits under the app files dir and the other under the app cache dir; each
        // is removed only if it exists.
        File appCacheDir = new File(aty.getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);
        Log.e(TAG, "appCacheDir path="+appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(aty.getCacheDir().getAbsolutePath() +"/webviewCache");
        Log.e(TAG, "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());

        //删除webview 缓存目录
        if(webviewCacheDir.exists()){
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存 缓存目录
        if(appCacheDir.exists()){
            deleteFile(appCacheDir);
        }
    }

    public void deleteFile(File file) {
        Log.i(TAG, "delete file path=" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are removed first because a directory can be deleted only once it is
                // empty.
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            // Also reached for plain files, where File.delete on an already removed file simply
            // returns false.
            file.delete();
        } else {
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }

    @SuppressWarnings("all")
    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the image OPENABLE
        // action and the camera.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = createChooserIntent(createCameraIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "选择要上传的文件");
        return chooser;
    }


    @SuppressWarnings("all")
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Photos go to DCIM/browser-photos, which is created if absent, with file names of the
        // form <current millis>.jpg.
        File externalDataDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath()
                + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    @SuppressWarnings("all")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one used by openFileChooser.
        if (requestCode == 1) {
            if (null == mUploadMessage)
                return;
            Uri result = null;
            // A cancel leaves result null, and that null is still delivered to the page below.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    result = intent.getData();
                    if (result != null && result.toString().startsWith("content:")) {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        //好像是android多媒体数据库的封装接口，具体的看Android文档
                        Cursor actualimagecursor = aty.managedQuery(result, proj, null, null, null);
                        //获得用户选择的图片的索引值；没有文件路径的提供者（无游标、无该列）保留content地址
                        int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        //将光标移至开头 ，这个很重要，不小心很容易引起越界
                        if (actual_image_column_index >= 0 && actualimagecursor.moveToFirst()) {
                            //最后根据索引值获取图片路径
                            String img_path = actualimagecursor.getString(actual_image_column_index);
                            // When a path is found, the value passed on is the bare path as
                            // parsed, for example /sdcard/DCIM/a.jpg, rather than a file: URI.
                            result = img_path != null ? Uri.parse(img_path) : result;
                        }
                    }
                } else {
                    // A missing result intent means the camera wrote to mCameraFilePath. If that
                    // file exists, it is passed on and announced to the media scanner.
                    File cameraFile = new File(mCameraFilePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        aty.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }
            // The callback is always answered, even with null, and then cleared so the page can
            // open a new chooser.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}

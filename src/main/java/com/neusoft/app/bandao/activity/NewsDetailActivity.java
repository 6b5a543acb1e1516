/*
 * Shows one news or service item, passed in the launching Intent, in a WebView with a bottom bar
 * for share, store and comment. initData reads the entity, picks the title image by news type,
 * loads the URL built by getUrl and wires up the error page, progress bar and gesture handling.
 * Storing goes through ServiceLogic, whose result comes back in onLoadDataFinish. If the user is
 * not logged in, a flag is set, and the login-success receiver submits the store once login
 * completes. Horizontal flings open the comment screen or go back, and a tap on the error page
 * reloads it.
 */
package com.neusoft.app.bandao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.ServiceLogic;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.NetworkUtils;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.List;

import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.utils.DensityUtils;

public class NewsDetailActivity extends KJFragmentActivity implements ServiceLogic.ServiceLogicHandler {
	
	@BindView(click=true,id=R.id.detail_botton)
	private LinearLayout detailBotton;
	@BindView(id=R.id.news_loading_layout)
	private RelativeLayout loadingLayout;
	@BindView(click=true,id=R.id.btn_return)
	private Button mBtnReturn;
	@BindView(click=true,id=R.id.layout_btn_share)
	private LinearLayout mBtnShare;
	@BindView(click=true,id=R.id.layout_btn_store)
	private LinearLayout mBtnStore;
	@BindView(click=true,id=R.id.layout_btn_comment)
	private LinearLayout mBtnComment;
	@BindView(id = R.id.news_color_progressBar)
	private ProgressBar webProgressBar;
	private WebView mServiceWebView;
	private NewsEntity mServiceEntity;
	private ToastShow toast;
	/**
	 * Holds only the share and comment buttons, so setBtnSelectStyle toggles selection between
	 * those two; the store button's selected state is set only by the store result.
	 */
	private LinearLayout[] btnList =  null;
	/**
	 * Set to true when the error page is shown; the next single tap in GestureListener reloads the
	 * real URL and clears it.
	 */
	private boolean isRefresh = false;
	// 收藏时先去登录：登录成功后才提交收藏
	private boolean isStoreAfterLogin = false;
	@BindView(id = R.id.detail_botton)
	private LinearLayout mBottonLayout;
	
	@BindView(id = R.id.detail_news_tittle)
	private ImageView mNewsTittleImageView;
	@BindView(id = R.id.detail_service_tittle)
	private ImageView mServiceTittleImageView;
	
	private BroadcastReceiver mLoginReceiver;
	
	private ServiceLogic mServiceLogic;
	
	private GestureDetector mGesture;
		
	/**
	 * 社会化服务组件
	 */
	UMSocialService shareService;
	
	@Override
	protected void changeFragment(BaseFragment targetFragment) {
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.service_detail_layout);
	}
	
	@Override
	protected void initData() {
		super.initData();
		toast = new ToastShow(this);
		// Built after super.initData so the entries are the bound views rather than null.
		btnList = new LinearLayout[]{mBtnShare,mBtnComment};
		mGesture = new GestureDetector(this,new GestureListener());
		// The entity must be present under the key "ServiceEntity"; its news type decides which of
		// the two title images is visible.
		mServiceEntity = (NewsEntity)getIntent().getSerializableExtra("ServiceEntity");
		if(mServiceEntity.getNewsType().equals(Constant.TYPE_SERVICE)){
			mNewsTittleImageView.setVisibility(View.GONE);
			mServiceTittleImageView.setVisibility(View.VISIBLE);
		}else {
			mNewsTittleImageView.setVisibility(View.VISIBLE);
			mServiceTittleImageView.setVisibility(View.GONE);
		}
		// The handler is registered so that commitStoreInfo results are delivered to
		// onLoadDataFinish.
		mServiceLogic = new ServiceLogic(this);
		mServiceLogic.setmLogicHandler(this);
		
		mServiceWebView = (WebView)findViewById(R.id.service_webview);
		mServiceWebView.setBackgroundColor(getResources().getColor(R.color.webview_background_color));
		// 添加网页手势监听
		mServiceWebView.setOnTouchListener(new View.OnTouchListener() {
			float startY = 0;
			float endY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGesture.onTouchEvent(event);
			}
		});
		// 创建并添加进度条
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.getScreenW(aty), 8));
		progressBar.setProgress(0);
		mServiceWebView.addView(progressBar);
		mServiceWebView.loadUrl(getUrl());
		mServiceWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {

			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Loads the bundled asset error page and arms isRefresh, so the next tap reloads
				// getUrl().
				String errorUrl = "file:///android_asset/error.html";
				view.loadUrl(errorUrl);
				isRefresh = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		mServiceWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ProgressBar progressbar = (ProgressBar) view.getChildAt(0);
				// For example, progress 40 shows the bar at 40. At 100 the bar is hidden and reset
				// to 0, so the next load starts empty.
				if (newProgress != 100) {
					if (progressbar.getVisibility() == View.GONE) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
					progressbar.postInvalidate();
				} else {
					progressbar.setVisibility(View.GONE);
					progressbar.setProgress(0);
				}
			}
		});
		
		mServiceWebView.getSettings().setLoadWithOverviewMode(true);
		mServiceWebView.getSettings().setJavaScriptEnabled(true);
		// 优先使用缓存
		mServiceWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		shareService = CommonUtil.getUMSocialService(this);
		// The bottom bar's visibility follows network availability at start-up only; it is not
		// checked again later.
		if(NetworkUtils.isNetworkAvailable(aty)){
			detailBotton.setVisibility(View.VISIBLE); 
		}else{
			detailBotton.setVisibility(View.GONE); 
		}
	}
	
	/**
	 * Maps the stored "size" preference (default 1) in reverse: 0 becomes 3, 1 becomes 2, and 2 or
	 * any other value becomes 1. For example, stored 0 with news URL ".../a.html" gives
	 * ".../a.html?size=3".
	 */
	private String getUrl(){
		SharedPreferences sharedPreferences = aty.getSharedPreferences("wordSize", 0);
		int size = sharedPreferences.getInt("size",1);
		if(size ==0){
			size = 3;
		}else if(size==1){
			size = 2;
		}else if(size==2){
			size = 1;
		}else {
			size = 1;
		}
		String url = mServiceEntity.getNewsUrl()+"?size="+size;
		return url;
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		int btnId = v.getId();
		switch (btnId) {
		case R.id.btn_return:
			onBackPressed();
			break;
		case R.id.layout_btn_share:
			btnShareClick();
			break;
		case R.id.layout_btn_store:
			btnStoreClick();
			break;
		case R.id.layout_btn_comment:
			btnCommentClick();
			break;
		default:
			break;
		}
		// Runs after every click. Clicking return or store matches nothing in btnList, so share
		// and comment are both deselected.
		setBtnSelectStyle(btnId);
	}
	
	private void setBtnSelectStyle(int btnId){
		for (LinearLayout btn : btnList) {
			if(btn!=null){
				if(btn.getId()==btnId){
					btn.setSelected(true);
				}else {
					btn.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * Builds WeiXin friend and circle share contents from the description, title, picture and the
	 * news URL with downloadTag=1, and registers them on shareService. It then sets the plain
	 * "title,url" text and the image used by other platforms, and opens the share panel.
	 */
	private void btnShareClick(){
		//分享到微信好友
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(mServiceEntity.getNewsDescription());
		weixinContent.setTitle(mServiceEntity.getNewsTitle());
		weixinContent.setTargetUrl(mServiceEntity.getNewsUrl()+"?downloadTag=1");
		weixinContent.setShareImage(new UMImage(this, mServiceEntity.getNewsPicUrl()));
		shareService.setShareMedia(weixinContent);
		//分享到微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(mServiceEntity.getNewsDescription());
		circleMedia.setTitle(mServiceEntity.getNewsTitle());
		circleMedia.setShareImage(new UMImage(this,mServiceEntity.getNewsPicUrl()));
		circleMedia.setTargetUrl(mServiceEntity.getNewsUrl()+"?downloadTag=1");
		shareService.setShareMedia(circleMedia);
		shareService.setShareContent(mServiceEntity.getNewsTitle()+","+mServiceEntity.getNewsUrl());
		shareService.setShareMedia(new UMImage(this, mServiceEntity.getNewsPicUrl()));
		shareService.openShare(this, false);
	}
	
	/**
	 * A logged-in user's store is submitted at once. Otherwise the flag is set and LoginActivity
	 * is opened, and the login receiver finishes the store.
	 */
	private void btnStoreClick(){
		if(UserLogic.isLogin(aty)){
			User user = UserLogic.getLoginUserInfo(aty);
			mServiceLogic.commitStoreInfo(mServiceEntity,user);
		}else{
			isStoreAfterLogin = true;
			ActivityUtils.skipActivity(aty, LoginActivity.class);
		}
	}
	
	private void btnCommentClick(){
		Intent intent = new Intent(this,NewsCommentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("ServiceEntity",mServiceEntity);
		intent.putExtras(bundle);
		// Request code 0; onActivityResult looks only at the result code.
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 100 from the comment screen makes the page run its refresh_comment
		// JavaScript function, which works because JavaScript is enabled in initData.
		if(100==resultCode){
			mServiceWebView.loadUrl("javascript:refresh_comment()");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Keeps one Toast and replaces its text, so quick successive messages overwrite each other
	 * instead of queueing.
	 */
	class ToastShow{
		private Toast toast = null;
		private Context context;
		public ToastShow(Context context) {
			this.context = context;
		}
		public void toastShow(String text){
			if(toast == null){
				toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			}else{
				toast.setText(text);
			}
			toast.show();
		}
	}

	@Override
	public <T> void onLoadDataFinish(ServiceLogic.ServiceLogicStatus status,
			List<T> mListData,int mCode,String mMsg,String serverRecord) {
		switch (status) {
		case StatusCommitStore:
			// Code 0 (success) and -1 (failure) show resource strings. Any other code shows the
			// server's message and still marks the store button as selected.
			if(mCode==0){
				toast.toastShow(getResources().getString(R.string.store_success));
				mBtnStore.setSelected(true);
			}else if (mCode == -1) {
				toast.toastShow(getResources().getString(R.string.store_failure));
			}	else { 
				toast.toastShow(mMsg);
				mBtnStore.setSelected(true);
			}
			break;

		default:
			break;
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (isRefresh) {
				// 出错页面点击后重新加载
				mServiceWebView.loadUrl(getUrl());
				isRefresh = false;
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A left fling opens comments. The start X must exceed the end X by more than 50 px,
			// the movement must be more horizontal than vertical, and |velocityX| must be over
			// 200. For example, x 300→200 with a y change of 30 and velocityX -800 opens comments;
			// the mirrored right fling goes back.
			if ((e1.getX() - e2.getX()) > 50 && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())
					&& Math.abs(velocityX) > 200) {
				btnCommentClick();
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				return true;
			} else if ((e2.getX() - e1.getX()) > 50 && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()) 
					&& Math.abs(velocityX) > 200) {
				onBackPressed();
				return true;
			}

			return false;
		}

	}
	
	/** 注册登录广播 */
	@Override
	public void registerBroadcast() {
		super.registerBroadcast();
		IntentFilter filter = new IntentFilter(Constant.ACTION_LOGIN_SUCCESS);
		mLoginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only when a store was deferred for login, and clears the flag first so a
				// repeated broadcast does not submit twice.
				if (isStoreAfterLogin) {
					isStoreAfterLogin = false;
					User user = UserLogic.getLoginUserInfo(aty);
					mServiceLogic.commitStoreInfo(mServiceEntity,user);
				}
			}
		};
		
		registerReceiver(mLoginReceiver, filter);
	}

	/** 取消登录广播 */
	@Override
	public void unRegisterBroadcast() {
		// Guarded so that unregistering does nothing when registerBroadcast never created the
		// receiver.
		if (mLoginReceiver != null) {
			unregisterReceiver(mLoginReceiver);
		}
		super.unRegisterBroadcast();
	}


}

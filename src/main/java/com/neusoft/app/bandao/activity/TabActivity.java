/*
 * Hosts the app's five-tab main screen and its self-update flow. Clicks on the bound tab frames go
 * through widgetClick to changeTab, which puts one of five fragment instances into the content
 * container and marks the matching tab as selected. On start, if the network is up, SplashLogic
 * checks the server version and reports back through the IDataLaunch callbacks. A differing
 * version code offers to download the new APK through DownloadManager. The download-complete
 * receiver then offers to install the file whose id matches downloadId.
 */
package com.neusoft.app.bandao.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.callback.IDataLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.dto.VersionResDto;
import com.neusoft.app.bandao.fragments.BaoliaoFragment;
import com.neusoft.app.bandao.fragments.DigitalPaperFragment;
import com.neusoft.app.bandao.fragments.NewsFragment;
import com.neusoft.app.bandao.fragments.ServiceFragment;
import com.neusoft.app.bandao.fragments.UserSettingFragment;
import com.neusoft.app.bandao.logic.SplashLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.NetworkUtils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.gesture.Sgesture;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.KJActivityManager;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public class TabActivity extends KJFragmentActivity implements IDataLaunch {

	private String TAG = TabActivity.class.getName();
	/**
	 * Each tab's fragment is created once with the activity and reused, so switching back to a tab
	 * hands changeFragment the same instance again.
	 */
	private BaseFragment    content1      = new NewsFragment();
    private BaseFragment    content2      = new DigitalPaperFragment();
    private BaseFragment    content3      = new ServiceFragment();
    private BaseFragment    content4      = new BaoliaoFragment();
    private BaseFragment    content5      = new UserSettingFragment();
    private BaseFragment    currentFragment;
    private TabActivity     self;
    private SplashLogic     splashLogic;
    private BroadcastReceiver loginSuccessReceiver;
    //新闻
    @BindView(id = R.id.tab_layout_xinwen, click = true)
    public FrameLayout tab1;
    //数字报
    @BindView(id = R.id.tab_layout_shuzibao, click = true)
    private FrameLayout tab2;
    //公共服务
    @BindView(id = R.id.tab_layout_fuwu, click = true)
    private FrameLayout tab3;
    //爆料
    @BindView(id = R.id.tab_layout_baoliao,click = true)
    private FrameLayout tab4;
    //更多
    @BindView(id = R.id.tab_layout_more,click = true)
    private FrameLayout tab5;
    
	/**
	 * Filled in initData from the bound tabs, in the same order as the fragments;
	 * setTabSelectStyle walks it, so it must be built before the first changeTab.
	 */
	private FrameLayout[] tabList          = null;
	
	private VersionResDto mVersion = null;
	private BroadcastReceiver updateReceiver;
	/**
	 * Stays -1 until an update download is enqueued; the completion receiver ignores broadcasts
	 * whose id differs from it.
	 */
	private long downloadId = -1;
	
	//gesture
    private Sgesture mGesture;
  	/**
  	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
  	 * always show the hint.
  	 */
  	private long mExitTime = 0;
    
	@Override
	protected void setContent() {
		setContentView(R.layout.tab_main);
	}
	
	@Override
	protected void initWidget() {
		super.initWidget();
		self  = this;
		splashLogic = new SplashLogic();
		// The version check result comes back to this activity through launchData or
		// launchDataError.
		splashLogic.setDelegate(self);
		initSgesture();
	}
	
	@Override
    protected void initData() {
        super.initData();
        tabList = new FrameLayout[]{tab1,tab2,tab3,tab4,tab5};
        // Starts on the news tab; changeTab needs tabList, which is built on the line above.
        changeTab(R.id.tab_layout_xinwen);
        if (NetworkUtils.isNetworkAvailable(aty)) {
        	//如果有网络，就检测版本号
        	splashLogic.checkVersion(this);
		}
    }
	
	@Override
	public void registerBroadcast() {
		super.registerBroadcast();
		IntentFilter loginSuccessFilter = new IntentFilter(Constant.ACTION_LOGIN_SUCCESS);
		loginSuccessReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
			}
		};
		
		registerReceiver(loginSuccessReceiver,loginSuccessFilter);
		
		IntentFilter updateFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		updateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent param) {				
				final Intent intent = param;
				// A missing extra defaults to 0, which never equals the initial -1, so downloads
				// finishing before one is started here are ignored.
				long myDownLoadId =  intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				if (downloadId == myDownLoadId) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
					builder.setTitle(R.string.install_yes);
					builder.setMessage(R.string.install_title);
					builder.setNegativeButton(R.string.install_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
				                    /* Look up the local path of the finished download */
									DownloadManager.Query query = new DownloadManager.Query();
									query.setFilterById(downloadId);
									DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
									Cursor c = manager.query(query);
									int i_count = c.getColumnCount();
									String path="";  
									// Scans every column of each matching row for local_uri; if
									// several rows matched, the last value wins, and an empty path
									// leads to the error toast.
									while (c.moveToNext()){  
										for(int j=0;j<i_count;j++){  
											String key = c.getColumnName(j);  
											String value = c.getString(j);  
											if (key.equals("local_uri")) {
												path = value;
											}
										}
									}  
									c.close(); 
									if (StringUtils.isNotEmpty(path)) {
					                    Intent cintent = new Intent();
					                    cintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					                    cintent.setAction(android.content.Intent.ACTION_VIEW);  
					                    // Values already in file: or content: form are parsed as
					                    // URIs; any other value is treated as a plain file path
					                    // and wrapped with Uri.fromFile.
					                    if (path.startsWith("file:") || path.startsWith("content:")) {
						                    cintent.setDataAndType(Uri.parse(path.toString()),  
						                    		"application/vnd.android.package-archive"); 
										}else {
											cintent.setDataAndType(Uri.fromFile(new File(path)),  
						                    		"application/vnd.android.package-archive"); 
										}
										
					                    startActivity(cintent);
									}else {
										String  error_msg = getResources().getString(R.string.update_error);
										Toast.makeText(aty, error_msg, Toast.LENGTH_SHORT).show();
									}
								}
					 });
					builder.setPositiveButton(R.string.update_cancel, null);
					builder.setCancelable(false);
					builder.create().show();
			    }
			}
		};
		registerReceiver(updateReceiver, updateFilter);
	}
	@Override
	public void unRegisterBroadcast() {
		// The null checks cover unRegisterBroadcast running when registerBroadcast never created
		// the receivers.
		if (loginSuccessReceiver != null) {
			unregisterReceiver(loginSuccessReceiver);
		}
		
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		super.unRegisterBroadcast();
	}
	
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		// Only the five tab frames are bound with click enabled, so the clicked view's id picks
		// the tab.
		changeTab(v.getId());
	}
	
	@Override
    protected void changeFragment(BaseFragment targetFragment) {
        // Replaces whatever is in the content container and remembers which fragment is now shown.
        changeFragment(R.id.content, targetFragment);
        currentFragment = targetFragment;
    }

    @Override
    public void onResume() {
        // Umeng analytics session tracking; each onResume call is paired with the onPause call
        // below.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
	
    /**
     * 根据tabID切换tab页
     * @param tabId
     */
    private void changeTab(int tabId) {
        switch (tabId) {
            case R.id.tab_layout_xinwen:
                changeFragment(content1);
                break;
            case R.id.tab_layout_shuzibao:
                changeFragment(content2);
                break;
            case R.id.tab_layout_fuwu:
                changeFragment(content3);
                break;
            case R.id.tab_layout_baoliao:
                changeFragment(content4);
                break;
            case R.id.tab_layout_more:
                changeFragment(content5);
                break;
            default:
                break;
        }
        // Runs even for an unknown id, in which case no tab matches and every tab is deselected.
        setTabSelectStyle(tabId);
    }

    /**
     * 设置tab按钮底色
     * @param tabId
     */
    private void setTabSelectStyle(int tabId) {
    	for (FrameLayout tab : tabList) {
    		if (tab != null) {
    			if (tab.getId() == tabId) {
    				tab.setSelected(true);
    			}else {
    				tab.setSelected(false);
    			}
			}
    	}
        
    }

    private void needUpdate(){
    	if (mVersion != null) {
	    	// The stored code defaults to 0 when it was never saved, and any difference from the
	    	// server's code, higher or lower, triggers the prompt: stored 0 and server 12 shows
	    	// it.
	    	int mCurrentVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("version_code", 0);
			if (mCurrentVersion != mVersion.getVersionCode()) {
				updateVersion();
			}
		}
    }
    
    private void updateVersion(){
    	// Shows the server's summary in a dialog that cannot be dismissed by back; choosing
    	// download enqueues the APK only when external storage is mounted, otherwise a toast
    	// reports the missing card.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.update_title);
		builder.setMessage(mVersion.getSummary());
		builder.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (StringUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
					DownloadManager mManager = (DownloadManager) TabActivity.this.getSystemService(DOWNLOAD_SERVICE);
					Uri uri = Uri.parse(mVersion.getApkUrl());
		            /* Build the download request */
		            DownloadManager.Request request = new DownloadManager.Request(uri);
		            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI );
		            request.setVisibleInDownloadsUi(false);
		            StringBuffer sf = new StringBuffer();
		            sf.append("bdcb_");
		            sf.append(CommonUtil.getTodayDate());
		            sf.append(".apk");
		            // The file is named bdcb_, then today's date from CommonUtil, then .apk,
		            // inside the app's external files directory; the id returned by enqueue is
		            // kept so the completion receiver can recognise this download.
		            request.setDestinationInExternalFilesDir(self, null, sf.toString());
		            /* Enqueue the request. This will start the download. */
		            downloadId = mManager.enqueue(request);
				}else {
					String  error_msg = getResources().getString(R.string.sd_not_exist);
					Toast.makeText(aty, error_msg, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		builder.setNegativeButton(R.string.update_cancel, null);
		builder.setCancelable(false);
		builder.create().show();
    }
    
    // ------------------ implements IDataLaunch ------------------
    
	@Override
	public void launchData(Object result, Object external) {
		// The result is assumed to be a VersionResDto; any other type would throw
		// ClassCastException here.
		mVersion = (VersionResDto)result;
		needUpdate();
	}

	@Override
	public void launchDataError(ErrorInfo error) {
		// Clearing the version makes needUpdate do nothing until a later check succeeds.
		mVersion = null;
		Log.w(TAG, StringUtils.trimToEmpty(error.getErrorMsg()));
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A back press more than 2000 ms after the last hint shows the hint again, and one
            // within 2000 ms exits: presses at 10.0 s and 11.5 s exit, while presses at 10.0 s and
            // 12.5 s only show the hint twice.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {  
                mExitTime = System.currentTimeMillis();
                String  msg = getResources().getString(R.string.exit_app);
        		AppMsg  dialog = AppMsg.makeText(this, msg, AppMsg.STYLE_INFO);
        		dialog.show();
            } else {
            	KJActivityManager.create().AppExit(self);
            }
            // The back key is always consumed here, so the default back handling never runs.
            flag = true;
        }else {
        	flag = super.onKeyDown(keyCode, event);
        }
        
        return flag;
    }
	
	//Sgesture callback
	public static void displayData(long timestamp, String data) {
		Log.i("samsung",data);
	}
	
	/** Used to initialize of a Sgesture object */
	private boolean initSgesture() {
		// Returns true only when the Samsung gesture SDK initialises; on an unsupported device or
		// a bad argument it prints the trace and returns false, and the activity carries on.
		boolean ret = false;
		mGesture = new Sgesture();
		try {
			mGesture.initialize(this);
			ret = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SsdkUnsupportedException e) {
			e.printStackTrace();
		}
		return ret;
	}
}

/*
 * Shows a logged-in user's digital newspaper one page image at a time. onResume checks login state
 * and calls getPaperList, which asks DigitalPaperLogic for the page list of the chosen date, or
 * today if none is chosen. Results return through launchData and launchDataError. These reorder
 * the list or fall back to the cached list, then downLoadPaper shows a cached image file or asks
 * for a download. Page swipes, the navigation popup and the calendar activity change mCurScreen or
 * date and lead back into downLoadPaper or getPaperList. Small helpers switch the loading,
 * failure, content and login layouts.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.CalendarActivity;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.RegisterActivity;
import com.neusoft.app.bandao.adapter.DigitalPaperNavigationAdapter;
import com.neusoft.app.bandao.callback.IDataLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.DigitalPaperLogic;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.DateUtil;
import com.neusoft.app.bandao.utils.LocalCacheUtil;
import com.neusoft.app.bandao.utils.NetworkUtils;
import com.neusoft.app.bandao.view.DigitalViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.bitmap.utils.BitmapCreate;
import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.HorizontalListView;
import org.kymjs.aframe.utils.DensityUtils;

import uk.co.senab.photoview.PhotoView;

public class DigitalPaperFragment extends BaseFragment implements
		DigitalViewGroup.OnViewChangeListener, IDataLaunch {
	// 选择端版日期
	@BindView(id = R.id.date_btn, click = true)
	private Button dateBtn;
	// 导航抽屉
	@BindView(id = R.id.navigation_btn, click = true)
	private Button navigationBtn;
	// 已登陆状态
	@BindView(id = R.id.paper_title)
	private TextView paperTitle;
	@BindView(id = R.id.login_btn, click = true)
	private Button loginBtn;
	@BindView(id = R.id.register_btn, click = true)
	private Button registerBtn;
	// 已登陆状态
	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;
	// 已登陆状态
	@BindView(id = R.id.load_fail, click = true)
	private RelativeLayout loadFail;
	// 总view
	@BindView(id = R.id.digital_layout)
	private RelativeLayout digitalLayout;
	// 未登录情况
	@BindView(id = R.id.login_layout)
	private FrameLayout loginLayout;
	// 图片展示控件
	@BindView(id = R.id.digital_viewgroup)
	private DigitalViewGroup viewgroup;
	/**
	 * Host activity, set in initWidget and used as the context for every logic, toast and view
	 * call.
	 */
	private Activity aty;
	// 存放报纸的list
	private List<DigitalResEntity> digitalResList;
	// 上一个窗口的位置
	private int mCurScreen;
	// 总的版数
	private int totalPaper;
	// 水平listView的适配器
	private DigitalPaperNavigationAdapter listAdapter;
	/**
	 * Filled by getScreenSize; addImageToView decodes page bitmaps at twice these bounds, and the
	 * popup width uses dWidth.
	 */
	private int dHeight;
	private int dWidth;
	private int statusBarHeight;
	/**
	 * Subtracted from the screen height in getScreenSize; tabHeight is also converted with Dp2Px
	 * to lift the navigation popup above the tabs.
	 */
	private int titleHeight = 40;
	private int tabHeight = 60;
	// 上一次选择的时间
	private String date;
	// 获取端版业务逻辑
	private DigitalPaperLogic digitalPaperLogic;
	// 获取Toast信息
	private ToastShow toast;
	// 获取报纸列表网络失败的toast
	private String paperToast;
	// 获取报纸网络失败，但是本地没有缓存的toast
	private String imageToast;
	/**
	 * Account whose name, password and id are sent with list requests; onResume compares its id
	 * with the current login to detect a switched account.
	 */
	private User user;
	/**
	 * Set by dispalyPaperError and cleared by the placeholder's click, so each failed image allows
	 * one retry tap.
	 */
	private boolean isImageRefresh = false;
	/**
	 * Built lazily on the first navigation click; getPaperList sets it to null so the next click
	 * rebuilds the adapter over the new list.
	 */
	private PopupWindow popupWindow;
	private HorizontalListView navigationListView;
	/**
	 * Stays true until the first load after login; reset to true on logout so the next login loads
	 * again.
	 */
	private Boolean isFirstLogin = true;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.digitalpaper_main, null);
		return view;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		aty = getActivity();
		digitalResList = new ArrayList<DigitalResEntity>();
		toast = new ToastShow(aty);
		paperToast = getResources().getString(R.string.net_fail);
		imageToast = getResources().getString(R.string.image_error);
		getScreenSize();
		viewgroup.setOnViewChangeListener(this);
		digitalPaperLogic = new DigitalPaperLogic(aty);
		// Registers this fragment as the logic's delegate, so its network and cache results arrive
		// in launchData and launchDataError.
		digitalPaperLogic.setDelegate(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 如果登陆则获取登录过的用户，刷新请求
		boolean login = UserLogic.isLogin(aty);
		if (login) {
			// The first resume while logged in loads the list. Later resumes reload only if the
			// user id changed, and clearing date makes that reload use today.
			if (isFirstLogin) {
				isFirstLogin = false;
				user = UserLogic.getLoginUserInfo(aty);
				getPaperList();
			} else {
				User curUser = UserLogic.getLoginUserInfo(aty);
				if (!user.getUserId().equals(curUser.getUserId())) {
					date = null;
					user = curUser;
					getPaperList();
				}
			}
		} else {
			if (isFirstLogin) {
				loginLayout.setVisibility(FrameLayout.VISIBLE);
			} else {
				// The login layout is hidden only after a load has started, so this resets the UI
				// and state once after a logout, not on every resume.
				if (loginLayout.getVisibility() == FrameLayout.GONE) {
					dateBtn.setVisibility(FrameLayout.GONE);
					navigationBtn.setVisibility(FrameLayout.GONE);
					loginLayout.setVisibility(FrameLayout.VISIBLE);
					loadingLayout.setVisibility(FrameLayout.GONE);
					digitalLayout.setVisibility(FrameLayout.GONE);
					loadFail.setVisibility(FrameLayout.GONE);
					isFirstLogin = true;
					date = null;
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK from the calendar carries a new date; a cancelled pick keeps the current
		// paper. Note that super is called only in this branch.
		if (resultCode == Activity.RESULT_OK) {
			String date = intent.getStringExtra("date");
			this.date = date;
			getPaperList();
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * 获取版面列表
	 */
	private void getPaperList() {
		//全局布局
		loadingLayout();
		// 初始化popupWindow，如果切换了日期，就把popuwindow销毁，
		// 然等要登陆的时候在生成新的popupWindow
		popupWindow = null;
		// 置空Screen
		mCurScreen = 0;
		// Every new list starts at the first page, both here and in the view group's own position.
		viewgroup.setmCurScreen(mCurScreen);
		// 判断是否为空，第一次登陆留空，我们会在这里向里付值今日日期
		if (StringUtils.isEmpty(date)) {
			date = DateUtil.getStringFormatCurrentShortTime();
		}
		// The request carries the stored credentials, the machine id and the date in the form held
		// in date.
		RequestParams params = new RequestParams();
		params.put(Constant.KEY_USERNAME, user.getUserName());
		params.put(Constant.KEY_PASSWORD, user.getPassword());
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(aty));
		params.put("date", date);
		if (NetworkUtils.isNetworkAvailable(aty)) {
			digitalPaperLogic.doGetDigitalInfoFromNet(params);
		} else {
			// Offline, this builds an ErrorInfo with code -1 and the ERROR_LIST flag and routes it
			// through launchDataError. That path tries the cached list for the date, and the -1
			// picks the network-failure toast if no cache exists.
			ErrorInfo error = new ErrorInfo();
			error.setErrorCode(-1);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Constant.KEY_FLAG,
					DigitalPaperLogic.DIGITAL_PAPER_ERROR.ERROR_LIST);
			error.setUserInfo(map);
			launchDataError(error);
		}
	}

	private void loadingLayout() {
		dateBtn.setVisibility(FrameLayout.GONE);
		navigationBtn.setVisibility(FrameLayout.GONE);
		loginLayout.setVisibility(FrameLayout.GONE);
		loadingLayout.setVisibility(FrameLayout.VISIBLE);
		digitalLayout.setVisibility(FrameLayout.GONE);
		loadFail.setVisibility(FrameLayout.GONE);
	}

	private void dispalyLayoutSuccess() {
		//全局布局
		loadingLayout.setVisibility(FrameLayout.GONE);
		digitalLayout.setVisibility(FrameLayout.VISIBLE);
		loadFail.setVisibility(FrameLayout.GONE);
		dateBtn.setVisibility(FrameLayout.VISIBLE);
		navigationBtn.setVisibility(FrameLayout.VISIBLE);
	}

	private void dispalyPaperListFail(String toastError) {
		loadingLayout.setVisibility(FrameLayout.GONE);
		digitalLayout.setVisibility(FrameLayout.GONE);
		loadFail.setVisibility(FrameLayout.VISIBLE);
		dateBtn.setVisibility(FrameLayout.VISIBLE);
		Toast.makeText(aty, toastError, Toast.LENGTH_SHORT).show();
	}

	private void dispalyPaperError() {
		loadingLayout.setVisibility(FrameLayout.GONE);
		digitalLayout.setVisibility(FrameLayout.VISIBLE);
		dateBtn.setVisibility(FrameLayout.VISIBLE);
		navigationBtn.setVisibility(FrameLayout.VISIBLE);
		//如果加载报纸失败，通过isImageRefresh=true判断，是否进行重新加载
		isImageRefresh = true;
		Toast.makeText(aty, imageToast, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void launchData(Object result, Object external) {
		Map<String, Object> map;
		// The external tag tells which request answered, compared by reference against the logic's
		// constants.
		if (external == DigitalPaperLogic.DIGITAL_PAPER_ACTION.LIST) {
			@SuppressWarnings("unchecked")
			List<DigitalResEntity> list = (List<DigitalResEntity>) result;
			// 请求端版图片成功后，版数会根据newplateorder排序 ，我们要将顺序转变为originalplateorder
			// 计算前先清除一下list，防止有重数据
			digitalResList.clear();
			totalPaper = list.size();
			if (totalPaper > 0) {
				// For each i from 0 to size-1, entities whose OriginalPlateOrder equals i are
				// appended. For example, orders [2,0,1] become [0,1,2]. An entity whose order is
				// outside 0..size-1 is left out, and two with the same order are both kept.
				for (int i = 0; i < totalPaper; i++) {
					for (int j = 0; j < totalPaper; j++) {
						DigitalResEntity entity = list.get(j);
						int sort = entity.getOriginalPlateOrder();
						if (sort == i) {
							digitalResList.add(entity);
						}
					}
				}
				viewgroup.setTotalScreen(totalPaper);
				// 按日期缓存报纸列表
				map = new HashMap<String, Object>();
				map.put("date", date);
				digitalPaperLogic.saveDigitalPaperToDb(map, digitalResList);
				// Loads mCurScreen, which is 0 after getPaperList, with isFirstLoad true so the
				// loading layout already shown is not reapplied.
				downLoadPaper(mCurScreen, true);
			} else {
				dispalyPaperListFail(paperToast);
			}
		} else if (external == DigitalPaperLogic.DIGITAL_PAPER_ACTION.URL) {
			// For URL results, the value is the local path of the downloaded page image.
			String filePath = result.toString();
			addImageToView(filePath, true);
			dispalyLayoutSuccess();
		}
	}

	@Override
	public void launchDataError(ErrorInfo error) {
		Map<String, Object> map;
		// 如果获取列表失败的错误
		if (DigitalPaperLogic.DIGITAL_PAPER_ERROR.ERROR_LIST == error
				.getUserInfo().get(Constant.KEY_FLAG)) {
			// 获取本地缓存的报纸列表
			map = new HashMap<String, Object>();
			map.put("date", date);
			// Replaces the whole list with the one cached for the same date, which may be empty.
			digitalResList = digitalPaperLogic.getDigitalPaperList(map);
			// 获取总版数
			totalPaper = digitalResList.size();
			if (totalPaper > 0) {
				// 加载第一版
				// 重新做viewgroup
				viewgroup.setTotalScreen(totalPaper);
				downLoadPaper(mCurScreen, true);
			} else {
				// 如果是提示网络错误
				if (Integer.parseInt(String.valueOf(error.getErrorCode())) == -1) {
					dispalyPaperListFail(paperToast);
				} else {
					// 没有请求到当日版面
					String noPaperToast = String.valueOf(error.getErrorMsg());
					dispalyPaperListFail(noPaperToast);
				}
			}
			// 如果获取报纸失败的错误
		} else if (DigitalPaperLogic.DIGITAL_PAPER_ERROR.ERROR_URL == error
				.getUserInfo().get(Constant.KEY_FLAG)) {
			// An image failure still shows the content layout, with a placeholder whose click
			// retries through downLoadPaper.
			addImageToView(null, false);
			dispalyPaperError();
		}
	}

	/**
	 * pageNum must be a valid index into digitalResList. The image is cached as "CAPTURE_" plus
	 * the last segment of the URL in the cache image dir. A hit is shown at once. A miss is
	 * downloaded when online, with the result arriving as a URL action. Otherwise, or with an
	 * empty URL, an ERROR_URL error is raised.
	 */
	private void downLoadPaper(int pageNum, Boolean isFirstLoad) {
		if (!isFirstLoad) {
			loadingLayout();
		}
		DigitalResEntity entity = digitalResList.get(pageNum);
		String url = entity.getImagePublishPath();
		// 检测是否有该版的端版的本地缓存
		if (StringUtils.isNotEmpty(url)) {
			String fileName = LocalCacheUtil.getPathLastName(url);
			File imageFile = new File(LocalCacheUtil.getCacheImgDir(aty),
					"CAPTURE_" + fileName);
			// A zero-length file counts as missing, so an empty capture is fetched again.
			if (imageFile.exists() && imageFile.length() > 0) {
				addImageToView(imageFile.getAbsolutePath(), true);
				dispalyLayoutSuccess();
			} else {
				if (NetworkUtils.isNetworkAvailable(aty)) {
					digitalPaperLogic.downLoadPaperFromNet(aty, url, imageFile);
				} else {
					ErrorInfo errorInfo = new ErrorInfo();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(Constant.KEY_FLAG,
							DigitalPaperLogic.DIGITAL_PAPER_ERROR.ERROR_URL);
					errorInfo.setUserInfo(map);
					launchDataError(errorInfo);
				}
			}
		} else {
			ErrorInfo errorInfo = new ErrorInfo();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Constant.KEY_FLAG,
					DigitalPaperLogic.DIGITAL_PAPER_ERROR.ERROR_URL);
			errorInfo.setUserInfo(map);
			launchDataError(errorInfo);
		}
	}

	/**
	 * 把版面图片放到展示控件上，加载失败时放置可点击重新加载的占位图
	 * 
	 * @param imagePath
	 *            本地图片路径
	 * @param result
	 *            图片是否加载成功
	 */
	private void addImageToView(String imagePath, Boolean result) {
		// The view group holds one page image at a time, so any previous child is removed first.
		if (viewgroup.getChildCount() > 0) {
			viewgroup.removeAllViews();
			viewgroup.invalidate();
		}
		ImageView imageView;
		// 加载成功就添加图片
		if (result) {
			Bitmap bitmap = BitmapCreate.bitmapFromFile(imagePath, dWidth * 2,
					dHeight * 2);
			imageView = new PhotoView(aty, null, 0);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView = new ImageView(aty);
			imageView.setImageResource(R.drawable.ic_launcher);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag guard stops repeated taps from starting several loads for the same
					// failure.
					if (isImageRefresh) {
						isImageRefresh = false;
						downLoadPaper(mCurScreen, false);
					}
				}
			});
		}
		viewgroup.addView(imageView);
	}

	/**
	 * 获取设备高度
	 */
	private void getScreenSize() {
		statusBarHeight = getStatusBarHeight();
		int screenHeight = DensityUtils.getScreenH(aty);
		int screenWidth = DensityUtils.getScreenW(aty);
		// The height left for the page image. For example, a 1920 screen with a 75 status bar
		// gives 1920-75-40-60 = 1745.
		dHeight = screenHeight - statusBarHeight - titleHeight - tabHeight;
		dWidth = screenWidth;
	}

	/**
	 * Reads the status bar height through reflection on the platform's internal dimen class; any
	 * exception leaves the result 0.
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.date_btn:
			// Dismisses the navigation popup before leaving and passes the current date to the
			// calendar. The picked date comes back in onActivityResult under request code 0.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			Bundle bundle = new Bundle();
			bundle.putString("date", date);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(aty, CalendarActivity.class);
			// 跳转到下一个activity
			startActivityForResult(intent, 0);
			aty.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		case R.id.navigation_btn:
			// 如果邮窗口为空，则实例化一个
			if (popupWindow == null) {
				listAdapter = new DigitalPaperNavigationAdapter(aty,
						digitalResList, mCurScreen);
				navigationListView = new HorizontalListView(aty, null);
				navigationListView.setAdapter(listAdapter);
				navigationListView
						.setOnItemClickListener(new NavigationListItemClickListener());
				popupWindow = new PopupWindow(navigationListView, dWidth, 280);
				popupWindow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.digital_navi_bg));
				viewgroup.setPopupWindow(popupWindow);
				scrollToPosition();
			} else {
				// A later click toggles the popup: a showing popup is dismissed, while a hidden
				// one gets the current page refreshed in the adapter and is shown again.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					listAdapter.setmCurScreen(mCurScreen);
					listAdapter.notifyDataSetInvalidated();
					scrollToPosition();
				}
			}
			break;
		case R.id.login_btn:
			ActivityUtils.skipActivity(aty, LoginActivity.class);
			break;
		case R.id.register_btn:
			ActivityUtils.skipActivity(aty, RegisterActivity.class);
			break;
		case R.id.load_fail:
			// Tapping the failure layout retries the list for the same date.
			getPaperList();
			break;
		default:
			break;
		}
	}

	private void scrollToPosition() {
		// Each item is treated as 160 wide, so the item before the current one lands at the left
		// edge. For example, mCurScreen 3 scrolls to 320, and page 0 scrolls to 0.
		if (mCurScreen == 0) {
			navigationListView.scrollTo(mCurScreen * 160);
		} else {
			navigationListView.scrollTo((mCurScreen - 1) * 160);
		}
		popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0,
				CommonUtil.Dp2Px(aty, tabHeight));
	}

	@Override
	public void OnViewChange(int mCurScreen) {
		this.mCurScreen = mCurScreen;
		downLoadPaper(mCurScreen, false);
	}

	@Override
	public void ViewBorderCheck(int whichScreen) {
		// The view group reports totalPaper for a swipe past the last page and -1 for one before
		// the first.
		if (whichScreen == totalPaper) {
			toast.toastShow(getResources().getString(R.string.last_page));
		} else if (whichScreen == -1) {
			toast.toastShow(getResources().getString(R.string.first_page));
		}
	}
	

	// 实现ListView按下去的事件
	private class NavigationListItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int item,
				long id) {
			// The tapped item index is used directly as the page index, so the adapter order must
			// match digitalResList.
			popupWindow.dismiss();
			mCurScreen = item;
			viewgroup.setmCurScreen(mCurScreen);
			downLoadPaper(mCurScreen, false);
		}
	}

	/**
	 * 简单的Toast提示 解决toast的连续显示问题。 提示内容取决于我们取到内容的消耗的时间的长短
	 */
	class ToastShow {

		/**
		 * A single Toast is reused, so quick messages replace each other instead of queuing.
		 */
		private Toast toast = null;
		private Context context;

		public ToastShow(Context context) {
			this.context = context;
		}

		public void toastShow(String text) {
			if (toast == null) {
				toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			} else {
				toast.setText(text);
			}
			toast.show();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dismisses a showing popup so it does not outlive the fragment's window.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}

/*
 * Collects email, login name and a twice-typed password, checks them locally, then registers
 * through UserLogic, which answers in launchData or launchDataError. A successful register
 * triggers a user-info request with the same name and password. When that returns, the user is
 * saved as logged in, a login-success broadcast is sent, and the screen finishes with RESULT_OK. A
 * progress dialog covers both requests, and every failure path closes it and shows an alert.
 * dispatchTouchEvent tracks finger speed so that a fast rightward swipe goes back.
 */
package com.neusoft.app.bandao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.callback.IListLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public class RegisterActivity extends KJFragmentActivity implements IListLaunch {
	/** id:backBtn, 返回 */
	@BindView(id = R.id.backBtn, click = true) private ImageButton backBtn;
	/** id:inputEmail, 邮箱 */
	@BindView(id = R.id.inputEmail) private EditText inputEmail;
	/** id:inputName, 登录名 */
	@BindView(id = R.id.inputName) private EditText inputName;
	/** id:inputPassword, 密码 */
	@BindView(id = R.id.inputPassword) private EditText inputPassword;
	/** id:inputSecondPassword, 重复密码 */
	@BindView(id = R.id.inputSecondPassword) private EditText inputSecondPassword;
	/** id:register_Btn, 注册按钮 */
	@BindView(id = R.id.register_Btn, click = true) private ImageButton registerBtn;

	/** 成功码 */
	private static String SUCCESS_CODE = "0";
	
	/** TAG */
	private String TAG = RegisterActivity.class.getName();
	/** RegisterActivity */
	private RegisterActivity self;
	/** 用户逻辑类 */
	private UserLogic userLogic = null;

	private VelocityTracker mVelocityTracker; // 用于监听手势速度，动态识别滑动

	private float xDown;
	private float yDown;
	private float xMove;
	private float yMove;



	/** progressDialog */
	private Dialog progressDialog = null;
	
	@Override
	protected void changeFragment(BaseFragment targetFragment) {
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.register_main);

	}

	@Override
	protected void initWidget() {
		super.initWidget();
		self = this;
		// Not cancelable, so the user cannot dismiss it while a request is running; only
		// stopProgressDialog closes it.
		progressDialog = new Dialog(self, R.style.LodingDialog);
		progressDialog.setContentView(R.layout.loading_dialog);
		progressDialog.setCancelable(false);
		// 逻辑类初始化
		userLogic = new UserLogic();
		// Registers this screen as the delegate so request results reach launchData and
		// launchDataError.
		userLogic.setDelegate(self);

	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.backBtn:
			Log.d(getLocalClassName(), "backBtn click");
			onBackPressed();
			break;
		case R.id.register_Btn:
			String userName = inputName.getText().toString();
			String password = inputPassword.getText().toString();
			String secondPassword = inputSecondPassword.getText().toString();
			String email = inputEmail.getText().toString();
			// All four fields must be non-empty; StringUtils.isEmpty treats null and "" as empty,
			// while whitespace-only input passes.
			if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)
					|| StringUtils.isEmpty(secondPassword) || StringUtils.isEmpty(email)) {
				String msg = self.getResources().getString(R.string.register_msg_check_fail);
				showMsg(msg);
			} else {
				if (!StringUtils.equals(password, secondPassword)) {
					String msg = self.getResources().getString(R.string.register_msg_password_check_fail);
					showMsg(msg);
				} else {
					// The machine id is sent as the UDID with name, password and email. The dialog
					// is shown before the request so the stop calls in launchData and
					// launchDataError have something to close.
					RequestParams params = new RequestParams();
					params.put(Constant.KEY_UDID,
							CommonUtil.getMachineId(self));
					params.put(Constant.KEY_USERNAME, userName);
					params.put(Constant.KEY_PASSWORD, password);
					params.put(Constant.KEY_EMAIL, email);
					startProgressDialog();
					userLogic.doRegister(params);
				}
			}
			break;
		}
	}

	@Override
	public void launchData(Object result, Object external, Object record) {
		// external tells which request answered, compared by reference with the UserLogic action
		// constants; a null result in either branch means failure.
		if (external == UserLogic.USER_REGISTER_ACTION.REGISTER) {
			if (result == null) {
				stopProgressDialog();
				String msg = self.getResources().getString(R.string.login_msg_login_fail);
				showMsg(msg);
			} else {
				// 设置参数
				RequestParams params = new RequestParams();
				params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
				params.put(Constant.KEY_USERNAME, inputName.getText().toString());
				params.put(Constant.KEY_PASSWORD, inputPassword.getText().toString());
				// 访问后台，返回用户信息
				userLogic.doGetUserInfoFromNet(params); 
			}
		} else if (external == UserLogic.USER_LOGIC_ACTION.GET_USER_INFO) {
			if (result == null) {
				stopProgressDialog();
				String msg = self.getResources().getString(R.string.login_msg_userinfo_fail);
				showMsg(msg);
			} else {
				// 将登录用户信息保存在系统中
				User user = (User) result;
				// The returned user gets the typed name and password before being saved as the
				// login state.
				user.setUserName(inputName.getText().toString());
				user.setPassword(inputPassword.getText().toString());
				
				UserLogic.saveUserLoginStatus(self, user);
				stopProgressDialog();
				
				// The broadcast lets screens waiting on login continue, such as
				// NewsDetailActivity's deferred store.
				Intent intent = new Intent(Constant.ACTION_LOGIN_SUCCESS);
				sendBroadcast(intent);
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		}
	}

	@Override
	public void launchDataError(ErrorInfo error) {
		stopProgressDialog();
		String msg = "";
		// Error code -1 is reported with the network-failure string; any other code shows the
		// error's own message.
		if (Integer.parseInt(String.valueOf(error.getErrorCode())) == -1) {
			msg = self.getResources().getString(R.string.commen_msg_network_fail);
		} else {
			msg = String.valueOf(error.getErrorMsg());
		}
		showMsg(msg);
	}
	
	/**
	 * 弹窗提示信息
	 * @param msg 要显示的信息
	 */
	private void showMsg(String msg) {
		Log.w(TAG, msg);
		CommonUtil.showAppMsg(self, msg, AppMsg.STYLE_ALERT);
	}
	
	/**
	 * progress dialog start
	 */
	private void startProgressDialog() {
		progressDialog.show();
	}

	/**
	 * progress dialog stop
	 */
	private void stopProgressDialog() {
		progressDialog.dismiss();
	}

	// 以下方法用于实现监听手指在屏幕滑动速度
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event is added to the tracker first, so the velocity read during ACTION_MOVE
		// includes the current point.
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			yMove = event.getRawY();
			// 滑动的距离
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) (yMove - yDown);
			int xSpeed = getScrollVelocity();
			// 当滑动的距离大于我们设定的最小距离且滑动的瞬间速度大于我们设定的速度时，返回到上一个activity
			if (distanceX > 50 && Math.abs(distanceX) > Math.abs(distanceY) && xSpeed > 200) {
				onBackPressed();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The tracker is released when the gesture ends; the next event creates a fresh one
			// through createVelocityTracker.
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 创建VelocityTracker对象，并将触摸界面的滑动事件加入到VelocityTraker当中。
	 * 
	 * @param event
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在界面上滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// Units of 1000 give pixels per second. The absolute value drops the direction, which is
		// checked through distanceX instead.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
}

/*
 * Runs the login screen, which checks that a user name and password were typed and sends a login
 * request through UserLogic. Results come back in launchData, which tells the two requests apart
 * by the action tag passed as external. A success code "0" triggers a second request for user
 * details. A returned User is given the typed credentials, saved as the login status and announced
 * by broadcast before the screen closes. A progress dialog opened before the first request is
 * dismissed on each final outcome. A quick rightward swipe also closes the screen.
 */
package com.neusoft.app.bandao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.callback.IListLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;

/**
 * 登录页面
 */

public class LoginActivity extends KJFragmentActivity implements
		IListLaunch {

	// 成功返回code值
	private static String SUCCESS_CODE = "0";
	private String TAG = LoginActivity.class.getName();

	/**
	 * Fields bound with click = true are the ids that widgetClick switches on.
	 */
	@BindView(id = R.id.inputName)
	private EditText inputName;
	@BindView(id = R.id.inputPassword)
	private EditText inputPassword;

	@BindView(id = R.id.loginBtn, click = true)
	private Button loginBtn;
	@BindView(id = R.id.registerBtn, click = true)
	private ImageButton registerBtn;
	@BindView(id = R.id.backBtn, click = true)
	private ImageButton backBtn;

	/**
	 * Set in initWidget, so it is null before then; it serves as both Context and delegate.
	 */
	private LoginActivity self;
	private UserLogic userLogic = null;

	// 加载动画
	private Dialog progressDialog = null;

	//滑动处理
    private ScrollView scrollView_login;
	/**
	 * Obtained lazily in dispatchTouchEvent and released on up or cancel, so a new one is created
	 * for each gesture.
	 */
	private VelocityTracker mVelocityTracker;
    /**
     * Raw screen coordinates from ACTION_DOWN, used as the origin for measuring swipe distance.
     */
    private float xDown;
    private float yDown;
    private float xMove;
	private float yMove;

	@Override
	protected void setContent() {
		setContentView(R.layout.login_main);
	}

	@Override
	protected void initWidget() {
		super.initWidget();

		self = this;
		// 初始化loading框
		progressDialog = new Dialog(self, R.style.LodingDialog);
		progressDialog.setContentView(R.layout.loading_dialog);
		// Not cancelable, so the user cannot dismiss it while a request runs; only
		// stopProgressDialog closes it.
		progressDialog.setCancelable(false);

		userLogic = new UserLogic();
		// Makes userLogic report to launchData and launchDataError on this activity.
		userLogic.setDelegate(self);

		scrollView_login = (ScrollView) findViewById(R.id.scrollView_login);
	}

	@Override
	protected void changeFragment(BaseFragment targetFragment) {
		// 不做fragment切换
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.backBtn:
			Log.d(getLocalClassName(), "backBtn click");
			onBackPressed();
			break;
		case R.id.registerBtn:
			// 注册页面
			ActivityUtils.skipActivityForResult(aty, RegisterActivity.class,0);
			Log.d(getLocalClassName(), "registerBtn click");
			break;
		case R.id.loginBtn:

			String userName = inputName.getText().toString();
			String password = inputPassword.getText().toString();

			// If either field is empty, the check-fail message is shown and nothing is sent; text
			// is not trimmed, so spaces alone pass.
			if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
				String msg = self.getResources().getString(
						R.string.login_msg_check_fail);
				showMsg(msg);
			} else {
				RequestParams params = new RequestParams();
				params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
				params.put(Constant.KEY_USERNAME, inputName.getText()
						.toString());
				params.put(Constant.KEY_PASSWORD, inputPassword.getText()
						.toString());

				// The dialog stays up until launchData or launchDataError reaches a final outcome.
				startProgressDialog();
				userLogic.doLogin(params);

			}

			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// When the register screen returns RESULT_OK for request 0, this screen closes too with a
		// left-to-right transition; other results are ignored.
		if(requestCode==0 && resultCode==RESULT_OK){
			this.finish();
			LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
	}

	@Override
	public void launchData(Object result, Object external, Object record) {

		// The action tags are compared by reference; results carrying any other tag are ignored.
		if(external==UserLogic.USER_LOGIC_ACTION.LOGIN){
			
			if (result == null) {
				
				// 失败
				stopProgressDialog();
				String msg = self.getResources().getString(
						R.string.login_msg_login_fail);
				showMsg(msg);
				
			} else {
				
				@SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String, String>) result;

				String code = data.get(Constant.KEY_CODE);
				String msg = data.get(Constant.KEY_MSG);

				// StringUtils.equals is null-safe, so a missing code counts as failure and falls
				// through to showing the server message.
				if (StringUtils.equals(code, SUCCESS_CODE)) {
					
					// 二次请求用户详情
					RequestParams params = new RequestParams();
					params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
					params.put(Constant.KEY_USERNAME, inputName.getText()
							.toString());
					params.put(Constant.KEY_PASSWORD, inputPassword.getText()
							.toString());

					// The dialog is left open, because this second request reports back through
					// the GET_USER_INFO branch.
					userLogic.doGetUserInfoFromNet(params);
					
				} else {
					stopProgressDialog();
					showMsg(msg);
				}
			}
			
		} else if(external==UserLogic.USER_LOGIC_ACTION.GET_USER_INFO){
			
			if (result == null) {
				
				// 失败
				stopProgressDialog();
				String msg = self.getResources().getString(
						R.string.login_msg_userinfo_fail);
				showMsg(msg);
				
			} else {
				// The credentials are copied from the input fields, so the saved login status
				// holds what the user typed.
				User user = (User) result;
				user.setUserName(inputName.getText()
						.toString());
				user.setPassword(inputPassword.getText()
						.toString());

				// 保存登录状态
				UserLogic.saveUserLoginStatus(self, user);
				
				stopProgressDialog();
				
				//发送广播
				Intent intent = new Intent(Constant.ACTION_LOGIN_SUCCESS);
			    sendBroadcast(intent);
				
				// Closes the screen only after the status is saved and the broadcast is sent.
				this.onBackPressed();
			}
		}
	}

	@Override
	public void launchDataError(ErrorInfo error) {
			stopProgressDialog();
			String msg = null;
			// An error code of -1 is shown as the localized network-failure text; any other code
			// shows the error's own message.
			if (Integer.parseInt(String.valueOf(error.getErrorCode())) == -1) {
				msg = self.getResources().getString(R.string.commen_msg_network_fail);
			} else {
				msg = String.valueOf(error.getErrorMsg());
			}
			showMsg(msg);
	}

	

	// 最终信息提示
	private void showMsg(String msg) {
		// Each message is both logged as a warning and shown as an alert.
		Log.w(TAG, msg);
		CommonUtil.showAppMsg(self, msg, AppMsg.STYLE_ALERT);
	}

	private void startProgressDialog() {
		progressDialog.show();
	}

	private void stopProgressDialog() {
		progressDialog.dismiss();
	}
	
	//下面处理滑动
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event is added to the tracker before the switch, so the velocity includes the
		// current move.
		createVelocityTracker(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时，记录down的位置
			xDown = ev.getRawX();
			yDown = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指移动时，记录move的位置，右滑足够远且足够快时返回
			xMove = ev.getRawX();
			yMove = ev.getRawY();
			// Example: down at x=100, move to x=180 with y change 20 at 300 px/s gives distanceX
			// 80 > 50, 80 > 20 and 300 > 200, so the screen closes. A leftward move gives a
			// negative distanceX and never triggers.
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) (yMove - yDown);
			int xSpeed = getScrollVelocity();
			if (distanceX > 50
					&& Math.abs(distanceX) > Math.abs(distanceY)
					&& xSpeed > 200) {
				onBackPressed();
				// Returning true consumes the event so child views do not receive it.
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		// Every other event goes through normal dispatch, so the scroll view and buttons keep
		// working.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 创建VelocityTracker对象 并将触摸content界面的滑动事件加入到VelocityTracker当中
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker对象
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在content界面滑动的速度
	 */
	private int getScrollVelocity() {
		// Units of 1000 give pixels per second; the absolute value drops direction, which
		// distanceX alone decides.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}


}

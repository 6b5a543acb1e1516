/*
 * Drives the user tab of the app: it shows the logged-in user's name, status and avatar, and
 * offers rows for comments, likes, text size, clearing the cache and logging out. inflaterView
 * captures the host activity and an image loader. initWidget wires the rows and restores the saved
 * text size. onResume refills the user area. A single touch listener class handles every row: it
 * tints a row on press, then on release navigates or opens a dialog. The logout and cache-clearing
 * paths write to a local FinalDb, and the text-size choice is kept in the "wordSize" preferences
 * as an index 0–2.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.UserCommentActivity;
import com.neusoft.app.bandao.activity.UserLikeActivity;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.entity.FlashImageInfo;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.io.File;

import net.tsz.afinal.FinalDb;

import org.kymjs.aframe.bitmap.KJBitmap;
import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public class UserSettingFragment extends BaseFragment {
	/**
	 * Host activity, set in inflaterView; every later method depends on it being set first.
	 */
	private Activity aty;
	/**
	 * Image loader used by setUserArea to fetch the avatar.
	 */
	private KJBitmap kjb;

	@BindView(click = true, id = R.id.user_main_people)
	private ViewGroup peopleView;
	@BindView(id = R.id.user_icon)
	private ImageView iconView;
	@BindView(id = R.id.user_name)
	private TextView nameView;

	@BindView(click = true, id = R.id.user_main_comment)
	private ViewGroup commentView;
	@BindView(id = R.id.user_status)
	private TextView statusView;
	@BindView(id = R.id.user_comment_number)
	private TextView commentNumber;

	@BindView(click = true, id = R.id.user_main_like)
	private ViewGroup likeView;
	@BindView(id = R.id.user_like_number)
	private TextView likeNumber;

	@BindView(id = R.id.user_clean)
	private ViewGroup cleanView;

	@BindView(click = true, id = R.id.user_word)
	private ViewGroup wordView;
	@BindView(id = R.id.select_size)
	private TextView selectWordSize;

	@BindView(id = R.id.user_unLogin)
	private ViewGroup exitView;
	@BindView(id = R.id.user_txt_logout)
	private TextView logoutTxt;

	/**
	 * Created in initWidget and used by the cache-clearing task to report completion.
	 */
	private ToastShow toast;

	/**
	 * Holds the most recent spinner so dismissProcessBar can close it; each showProcessBar call
	 * replaces it.
	 */
	private ProgressDialog mypDialog;

	/**
	 * Keeps one Toast and swaps its text. Repeated messages then replace the one on screen instead
	 * of queueing behind it.
	 */
	class ToastShow {
		private Context context;
		private Toast toast = null;

		public ToastShow(Context context) {
			this.context = context;
		}

		public void toastShow(String str) {
			if (toast == null) {
				toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			} else {
				toast.setText(str);
			}

			toast.show();
		}
	}

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's own root parameters are used unchanged.
		final View view = inflater.inflate(R.layout.user_main, null);
		aty = getActivity();
		// Built once per view creation and reused for each avatar load.
		kjb = CommonUtil.makeKJBitmap(aty);
		return view;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);

		toast = new ToastShow(aty);

		// A touch listener is attached instead of relying on click handling. Since onTouch always
		// returns true, the rows' own click dispatch does not run, so widgetClick adds nothing
		// here.
		peopleView.setOnTouchListener(new pressListener());
		commentView.setOnTouchListener(new pressListener());
		likeView.setOnTouchListener(new pressListener());
		cleanView.setOnTouchListener(new pressListener());
		wordView.setOnTouchListener(new pressListener());

		boolean isLogin = UserLogic.isLogin(aty);
		// Logout is only tappable when logged in; otherwise the row has no listener and its text
		// is greyed.
		if (isLogin) {
			exitView.setOnTouchListener(new pressListener());
			logoutTxt.setTextColor(getResources().getColor(R.color.black));
		} else {
			exitView.setOnTouchListener(null);
			logoutTxt.setTextColor(getResources().getColor(R.color.gray));
		}

		SharedPreferences shared = aty.getSharedPreferences("wordSize",
				Activity.MODE_PRIVATE);
		// Index 0 is large, 1 medium, 2 small; a missing value defaults to 1 (medium). Any other
		// stored value leaves the label empty.
		int size = shared.getInt("size", 1);
		String word = "";
		if (size == 0) {
			word = aty.getResources()
					.getString(R.string.user_word_size_big);
		} else if (size == 1) {
			word = aty.getResources()
					.getString(R.string.user_word_size_middle);
		} else if (size == 2) {
			word = aty.getResources()
					.getString(R.string.user_word_size_small);
		}
		selectWordSize.setText(word);
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();

		setUserArea();
	}

	/**
	 * Only acts for a logged-in user; the guest look is set by the logout dialog instead.
	 */
	void setUserArea() {
		boolean login = UserLogic.isLogin(aty);
		if (login) {
			User user = UserLogic.getLoginUserInfo(aty);
			// 设置用户信息
			nameView.setText(user.getNickName());
			statusView.setText(aty.getResources().getString(
					R.string.user_login_label));
			// Counts are blanked, not loaded.
			commentNumber.setText("");
			likeNumber.setText("");

			// 设置点击有效性
			peopleView.setOnTouchListener(null);
			exitView.setOnTouchListener(new pressListener());
			exitView.setBackgroundColor(getResources().getColor(R.color.white));
			logoutTxt.setTextColor(getResources().getColor(R.color.black));

			// Clearing the old bitmap and showing the app icon as background gives a placeholder
			// until the loader fills the view. The target size is 50 dp square, converted to
			// pixels.
			iconView.setImageBitmap(null);
			iconView.setBackgroundResource(R.drawable.app_icon);
			kjb.display(iconView, user.getIcon(),
					CommonUtil.Dp2Px(aty, 50), CommonUtil.Dp2Px(aty, 50));
		}
	}

	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			// Only direct entries are removed. File.delete fails on a non-empty subdirectory, so
			// nested content is left in place.
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	public void unLogin() {
		FinalDb db = CommonUtil.getLocalDb(aty);
		// Removes every stored User row, which is what the logout path relies on.
		db.deleteAll(User.class);
	}

	public void cleanDB() {
		FinalDb db = CommonUtil.getLocalDb(aty);
		// All five content tables are cleared in one transaction. Marking it successful before
		// ending commits the deletes together. User rows are left alone, so clearing the cache
		// keeps the login.
		db.beginTransaction();
		db.deleteAll(Comment.class);
		db.deleteAll(DigitalResEntity.class);
		db.deleteAll(FlashImageInfo.class);
		db.deleteAll(NewsColumnEntity.class);
		db.deleteAll(NewsEntity.class);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private class pressListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Read on every event, so navigation always reflects the current login state.
			boolean isLogin = UserLogic.isLogin(aty);

			switch (event.getAction()) {
			// Press feedback: the touched row turns the divider colour. The logout row has no case
			// here and gets no highlight.
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.user_main_people:
					peopleView
							.setBackgroundColor(getResources().getColor(
									R.color.cell_divider_color));
					break;
				case R.id.user_main_comment:
					commentView.setBackgroundColor(getResources().getColor(
							R.color.cell_divider_color));
					break;
				case R.id.user_main_like:
					likeView.setBackgroundColor(getResources().getColor(
							R.color.cell_divider_color));
					break;
				case R.id.user_word:
					wordView.setBackgroundColor(getResources().getColor(
							R.color.cell_divider_color));
					break;
				case R.id.user_clean:
					cleanView.setBackgroundColor(getResources().getColor(
							R.color.cell_divider_color));
					break;
				default:
					break;
				}
				break;

			// On release the row's action runs and its background goes back to white. Other
			// actions such as moves fall through with no effect.
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.user_main_people:
					// Reachable only while logged out, because setUserArea removes this listener
					// for a logged-in user.
					ActivityUtils.skipActivity(aty, LoginActivity.class);

					peopleView.setBackgroundColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.user_main_comment:
					// Comments and likes need a login; a guest is sent to the login screen
					// instead.
					if (isLogin) {
						ActivityUtils.skipActivity(aty,
								UserCommentActivity.class);
					} else {
						ActivityUtils.skipActivity(aty, LoginActivity.class);
					}

					commentView.setBackgroundColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.user_main_like:
					if (isLogin) {
						ActivityUtils.skipActivity(aty, UserLikeActivity.class);
					} else {
						ActivityUtils.skipActivity(aty, LoginActivity.class);
					}
					likeView.setBackgroundColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.user_word:

					final String[] array = { "大号字", "中号字", "小号字" };
					SharedPreferences shared = aty.getSharedPreferences(
							"wordSize", Activity.MODE_PRIVATE);
					// The stored index preselects the matching item. For example, a saved 2 checks
					// "small".
					int worldSize = shared.getInt("size", 1);
					new AlertDialog.Builder(aty)
							.setTitle("字体大小")
							.setSingleChoiceItems(array, worldSize,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int size) {
											SharedPreferences shared = aty
													.getSharedPreferences(
															"wordSize",
															Activity.MODE_PRIVATE);
											SharedPreferences.Editor editor = shared
													.edit();
											editor.putInt("size", size);
											editor.commit();
											String word = "";
											if (size == 0) {
												word = aty.getResources()
														.getString(
																R.string.user_word_size_big);
											} else if (size == 1) {
												word = aty
														.getResources()
														.getString(
																R.string.user_word_size_middle);
											} else if (size == 2) {
												word = aty.getResources()
														.getString(
																R.string.user_word_size_small);
											}
											selectWordSize.setText(word);
											dialog.dismiss();
										}

									}).setNegativeButton("取消", null).show();
					wordView.setBackgroundColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.user_clean:

					new AlertDialog.Builder(aty).setTitle("清理缓存")
							.setMessage("您确定要清理缓存？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

									showProcessBar();
									// The Handler is created on the thread running the dialog
									// callback, the UI thread, so the deletions run there too.
									// They start after 2000 ms, which keeps the spinner up at
									// least that long.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											deleteFilesByDirectory(aty
													.getCacheDir());
											// External caches are only touched when shared storage
											// is mounted. The internal cache and the database are
											// cleared either way.
											if (Environment
													.getExternalStorageState()
													.equals(Environment.MEDIA_MOUNTED)) {
												deleteFilesByDirectory(new File(
														aty.getExternalCacheDir()
																+ "/img"));
												deleteFilesByDirectory(new File(
														"/sdcard/KJLibrary"));
											}
											// Runs after the file deletions and before the spinner
											// closes, so "清理完成" appears only once everything is
											// done.
											cleanDB();
											dismissProcessBar();
											toast.toastShow("清理完成");
										}

									}, 2000);
								}

							}).setNegativeButton("取消", null).show();
					cleanView.setBackgroundColor(getResources().getColor(
							R.color.white));
					break;
				case R.id.user_unLogin:
					new AlertDialog.Builder(aty).setTitle("退出登录")
							.setMessage("您确定要退出登录吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// After the User rows are deleted, the screen is switched back
									// to its guest state by hand, mirroring what setUserArea sets
									// for a logged-in user.
									unLogin();
									nameView.setText(aty.getResources()
											.getString(R.string.user_tourists));
									statusView.setText(aty.getResources()
											.getString(
													R.string.user_logout_label));
									iconView.setImageBitmap(null);
									iconView.setBackgroundResource(R.drawable.tab_me_select);
									commentNumber.setText("");
									likeNumber.setText("");
									// Disables logout and re-enables the name row so a guest can
									// tap it to log in.
									exitView.setOnTouchListener(null);
									exitView.setBackgroundColor(getResources()
											.getColor(
													R.color.tab_background_color));
									peopleView
											.setOnTouchListener(new pressListener());
									logoutTxt.setTextColor(getResources()
											.getColor(R.color.gray));
								}

							}).setNegativeButton("取消", null).show();
					break;
				}
				break;
			}

			// Consuming every event is what keeps the down/up pairs arriving at this listener.
			return true;
		}

	}

	/**
	 * Each call builds a new spinner. It can be closed with back, in which case the delayed task
	 * still runs and calls dismiss on it later.
	 */
	private void showProcessBar() {
		mypDialog = new ProgressDialog(aty);
		// 实例化
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置进度条风格，风格为圆形，旋转的
		mypDialog.setMessage("正在清理缓存,请稍后...");
		// 设置ProgressDialog 提示信息
		mypDialog.setIndeterminate(false);
		// 设置ProgressDialog 的进度条是否不明确
		mypDialog.setCancelable(true);
		// 设置ProgressDialog 是否可以按退回按键取消
		mypDialog.show();
	}

	/**
	 * Closes whichever dialog showProcessBar stored last; it assumes showProcessBar ran first.
	 */
	private void dismissProcessBar() {
		mypDialog.dismiss();
	}
}

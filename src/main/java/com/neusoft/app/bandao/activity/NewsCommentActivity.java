/*
 * Shows a paged list of comments for the NewsEntity passed in the intent under "ServiceEntity",
 * lets the user post a comment, and closes on a right swipe. initData builds the list and asks
 * ServiceLogic for the first 10 comments. Results come back through onLoadDataFinish, which
 * switches between the loading, failure and list layouts and appends each page. The record string
 * returned by the server is kept as the cursor for the next request. A successful post reloads
 * from an empty cursor, and the isCommit flag makes that reply replace the list instead of
 * extending it.
 */
package com.neusoft.app.bandao.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.adapter.ServiceCommentAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.ServiceLogic;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.view.ServiceCommentDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.KJListViewFooter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NewsCommentActivity extends KJFragmentActivity implements
		ServiceLogic.ServiceLogicHandler {
	
	public interface CommentDialogHandler {
		public void onDialogDismissListener(boolean commit, String commentDetail);
	}

	/**
	 * Reuses a single Toast so quick repeated messages replace the visible text instead of
	 * queueing new toasts.
	 */
	class ToastShow {
		private Toast toast = null;
		private Context context;

		public ToastShow(Context context) {
			this.context = context;
		}

		public void toastShow(String text) {
			if (toast == null) {
				toast = toast.makeText(context, text, Toast.LENGTH_SHORT);
			} else {
				toast.setText(text);
			}

			toast.show();
		}
	}

	/**
	 * Paging cursor passed to getCommentList; it starts empty and is replaced by the server's
	 * record after each successful load.
	 */
	private String mCurrentRecrod = "";
	private String mCommentDetail = null;// 缓存评论中未提交内容
	private BroadcastReceiver mLoginReceiver = null;
	/**
	 * Stays true until the first successful load, so only the first failure switches to the retry
	 * layout.
	 */
	private boolean firstFlag = true; // true表示初次加载
	/**
	 * Set after a successful commit so the reply to the following reload clears the old list
	 * before adding the new rows.
	 */
	private boolean isCommit = false; // true表示已提交过
	private Dialog progressDialog = null;// 正在加载

	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;
	@BindView(id = R.id.load_fail, click = true)
	private RelativeLayout loadFail;
	@BindView(click = true, id = R.id.comment_layout)
	private LinearLayout mCommentLayout;

	@BindView(id = R.id.btn_return, click=true)
	private Button mBtnReturn;

	private StickyListHeadersListView mStickyListView;
	private ServiceCommentAdapter mCommentAdapter;// 评论listView的adapter
	private KJListViewFooter mCommentFooter;
	private ArrayList<Comment> mCommentList;// 评论数据列表
	private ServiceLogic mServiceLogic;
	private NewsEntity mServiceEntity;
	private VelocityTracker mVelocityTracker;
	private float xMove;// 覆写dispatchTouchEvent获取
	private float yMove;
	private float xDown;
	private float yDown;
	private ToastShow toast;

	@Override
	protected void setContent() {
		setContentView(R.layout.service_comment_layout);
	}

	@Override
	protected void changeFragment(BaseFragment targetFragment) {

	}

	protected void initData() {
		super.initData();
		toast = new ToastShow(this);

		mServiceEntity = (NewsEntity) getIntent().getSerializableExtra(
				"ServiceEntity");
		mServiceLogic = new ServiceLogic(this);
		mServiceLogic.setmLogicHandler(this);

		// Not cancelable, so the user cannot close it while a commit request is running;
		// stopProgressDialog closes it in every commit branch.
		progressDialog = new Dialog(aty, R.style.LodingDialog);
		progressDialog.setContentView(R.layout.loading_dialog);
		progressDialog.setCancelable(false); // 设置不可取消

		mStickyListView = (StickyListHeadersListView) this
				.findViewById(R.id.service_comment_list);
		mStickyListView.setDrawingListUnderStickyHeader(true);
		mStickyListView.setAreHeadersSticky(true);
		mStickyListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mStickyListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					// Records whether the last onScroll reached the end of the list, footer row
					// included; the next page is requested only when scrolling then goes idle.
					boolean isLastRow = false;

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							isLastRow = false;
							mCommentFooter.loading();
							mServiceLogic.getCommentList(mServiceEntity,
									mCurrentRecrod, 10);
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstItem,
							int itemCount, int totalCount) {
						// With 20 comments plus the footer, totalCount is 21; a view at firstItem
						// 15 showing 6 rows gives 15 + 6 = 21, so the end is reached. The
						// totalCount > 0 check skips an empty adapter.
						if (firstItem + itemCount == totalCount && totalCount > 0) {
							isLastRow = true;
						} else {
							isLastRow = false;
						}
					}
				});
		mCommentFooter = new KJListViewFooter(this);
		mStickyListView.addFooterView(mCommentFooter);

		mCommentList = new ArrayList<Comment>();
		mCommentAdapter = new ServiceCommentAdapter(this, mCommentList,
				Constant.HOT_COMMENT_NUM, mServiceLogic);
		mStickyListView.setAdapter(mCommentAdapter);

		// Hides the list and input bar until the first reply arrives.
		loadingLayout();
		mServiceLogic.getCommentList(mServiceEntity, mCurrentRecrod,
				10);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		// Retries with the current cursor, which is still the initial empty value when the first
		// load failed.
		case R.id.load_fail:
			loadingLayout();
			mServiceLogic.getCommentList(mServiceEntity, mCurrentRecrod,
					10);
			break;
		case R.id.btn_return:
			// Result code 100 is also set by the swipe-to-close path in dispatchTouchEvent.
			setResult(100);
			onBackPressed();
			break;
		case R.id.comment_layout:
			showCommentDialog();
			break;
		}
	}

	// 弹出评论框
	private void showCommentDialog() {
		// mCommentDetail is passed back in, so text the user typed but did not send reappears the
		// next time the dialog opens.
		ServiceCommentDialog commentDialog = new ServiceCommentDialog(this,
				mCommentDetail);
		commentDialog.setCommentHandler(new CommentDialogHandler() {
			@Override
			public void onDialogDismissListener(boolean commit,
					String commentDetail) {
				// The draft is cached on every dismiss, whether or not it was committed.
				mCommentDetail = commentDetail;
				Comment comment = new Comment();
				comment.setDetailId(mServiceEntity.getNewsId());
				comment.setColumnId(mServiceEntity.getColumnId());
				comment.setCommentDescription(commentDetail);
				if (commit) {
					startProgressDialog();
					// Only an entity whose canComment equals TYPE_CAN_COMMENT sends a request with
					// the logged-in user. Otherwise the success message is shown and the progress
					// dialog closed, with no request made.
					if (StringUtils.equals(mServiceEntity.getCanComment(),
							Constant.TYPE_CAN_COMMENT)) {
						User user = UserLogic
								.getLoginUserInfo(NewsCommentActivity.this.aty);
						mServiceLogic.commitCommentInfo(comment, user);
					} else {
						toast.toastShow(getResources().getString(
								R.string.comment_success));
						stopProgressDialog();
					}
				}

			}
		});
		commentDialog.show();

	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onLoadDataFinish(ServiceLogic.ServiceLogicStatus status, List<T> data,
			int mCode, String mMsg, String serverRecord) {
		switch (status) {
		case StatusLoadComment:
			// mCode 0 means success; the cursor is advanced only in this branch.
			if (mCode == 0) {
				if (firstFlag) {
					dispalyLayoutSuccess();
					firstFlag = false;
				}
				mCurrentRecrod = serverRecord;
			} else {
				Toast.makeText(NewsCommentActivity.this.aty, mMsg,
						Toast.LENGTH_SHORT).show();
				// A failed first load shows the retry layout and skips the data handling below. A
				// later failure, such as the reload after a commit, keeps the list and cursor
				// unchanged.
				if (firstFlag) {
					dispalyPaperListFail();
					break;
				}
				isCommit = false;
				mCommentFooter.normal();
				break;
			}
			// A server record of "0" is treated as a fresh first page, so the list is cleared, as
			// it is after a commit.
			if (StringUtils.equals(serverRecord, "0") || isCommit) {
				mCommentList.clear();
				isCommit = false;
			}

			List<Comment> list = (List<Comment>) data;
			mCommentList.addAll(list);
			// The hot-comment section size is reapplied after every load, so the adapter's sticky
			// headers follow the new rows.
			mCommentAdapter.setSection(Constant.HOT_COMMENT_NUM);
			mCommentAdapter.notifyDataSetChanged();
			mCommentFooter.normal();
			break;
		case StatusCommitComment:
			stopProgressDialog();
			// Any code other than -1 counts as an accepted commit: the server message is shown and
			// the first page is reloaded with an empty cursor.
			if (mCode != -1) {
				toast.toastShow(mMsg);
				isCommit = true;
				mServiceLogic.getCommentList(mServiceEntity, "",
						10);
			} else {
				toast.toastShow(getResources().getString(
						R.string.commen_msg_network_fail));
			}
			break;
		}
	}

	/**
	 * The three layout helpers each set all four views, so any of them can follow any other
	 * without leaving stale visibility.
	 */
	private void loadingLayout() {
		mStickyListView.setVisibility(View.GONE);
		mCommentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadFail.setVisibility(View.GONE);
	}

	private void dispalyLayoutSuccess() {
		loadingLayout.setVisibility(View.GONE);
		mStickyListView.setVisibility(View.VISIBLE);
		mCommentLayout.setVisibility(View.VISIBLE);

		loadFail.setVisibility(View.GONE);
	}

	private void dispalyPaperListFail() {
		loadingLayout.setVisibility(View.GONE);
		mStickyListView.setVisibility(View.GONE);
		mCommentLayout.setVisibility(View.GONE);

		loadFail.setVisibility(View.VISIBLE);
	}

	public void registerBroadcast() {
		super.registerBroadcast();
		IntentFilter filter = new IntentFilter(Constant.ACTION_LOGIN_SUCCESS);
		mLoginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reopens the comment dialog after a login-success broadcast, which lets a post
				// continue once the user has signed in.
				if (context instanceof NewsCommentActivity) {
					showCommentDialog();
				}
			}
		};
		this.registerReceiver(mLoginReceiver, filter);
	}

	@Override
	public void unRegisterBroadcast() {
		// The receiver exists only after registerBroadcast has run, so this check allows
		// unregistering when it was never registered.
		if (mLoginReceiver != null) {
			this.unregisterReceiver(mLoginReceiver);
		}
		super.unRegisterBroadcast();
	}

	/**
	 * 开始加载动画
	 * 
	 */
	private void startProgressDialog() {
		progressDialog.show();
	}

	/**
	 * 结束加载动画
	 * 
	 */
	private void stopProgressDialog() {
		progressDialog.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event is added to the tracker before the switch, so the tracker always exists when
		// ACTION_UP or ACTION_CANCEL recycles it.
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			yMove = event.getRawY();
			// 获取手指移动的距离
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) (yMove - yDown);
			// 获取瞬时速度
			int xSpeed = getScrollVelocity();
			// Closes on a rightward swipe. For example, down at x=100 and move to x=180 with a y
			// change of 20 gives distanceX 80 > 50 and 80 > 20; at a speed of 300 px/s the
			// activity closes and the event is consumed.
			if (distanceX > 50 && Math.abs(distanceX) > Math.abs(distanceY)
					&& xSpeed > 200) { // 滑动速度阈值为200
				setResult(100);
				onBackPressed();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			recycleVelocityTracker();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 创建VelocityTracker对象，并将触摸内容加入到VelocityTracker中
	 * 
	 * @param event
	 *            触摸事件
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = mVelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * <p>
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在content界面滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// Units of 1000 give the speed in pixels per second. The absolute value drops the
		// direction, which is checked only through distanceX.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
}

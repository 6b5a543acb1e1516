/*
 * Lists the signed-in user's comments in a pull-to-refresh list split into a news tab and a
 * service tab. Selecting a tab clears the list and starts a pull refresh, whose onRefresh calls
 * refrensh. Paging goes through onLoadMore and loadMore. Both send requests through UserLogic,
 * which answers through the IListLaunch callbacks; these append rows and store the next start
 * record. Tapping a row opens NewsDetailActivity for the commented item, and a rightward fling
 * acts like back.
 */
package com.neusoft.app.bandao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.adapter.UserCommentAdapter;
import com.neusoft.app.bandao.callback.IListLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.KJListView;

public class UserCommentActivity extends KJFragmentActivity implements IListLaunch {

	@BindView(click=true,id = R.id.backBtn)
	private ImageButton backBtn;
	
	@BindView(click=true,id = R.id.tabNews)
	private FrameLayout tabNews;
	
	@BindView(click=true,id = R.id.tabService)
	private FrameLayout tabService;
	
	@BindView(id = R.id.comment_listview)
	private KJListView  listview;
	
	private List<Comment>   dataList;
	private UserCommentAdapter adapter;
	
	private String               TAG = UserCommentActivity.class.getName();
	private UserLogic            userLogic = null;
	private UserCommentActivity  self;
	private GestureDetector mGesture;
	
	//分页索引
	private int currentRecord = 0;
	
	@Override
	protected void changeFragment(BaseFragment targetFragment) {
		
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.user_comment_list);
	}

	@Override
	protected void initWidget() {
		super.initWidget();
		self  = this;
		userLogic = new UserLogic();
		userLogic.setDelegate(this.self);
		mGesture =  new GestureDetector(this, new GestureListener());
	}

	@Override
    protected void initData() {
        super.initData();
        
        // Enables the load-more footer so that onLoadMore can fire.
        listview.setPullLoadEnable(true);
        listview.setKJListViewListener(new KJListView.KJListViewListener() {
			
			@Override
			public void onRefresh() {
				self.refrensh();
			}
			
			@Override
			public void onLoadMore() {
				self.loadMore();
			}
		});
        
        // The list and adapter must exist before setTabSelectStatus below, which clears the list
        // and notifies the adapter.
        dataList = new ArrayList<Comment>();
        adapter  = new UserCommentAdapter(self, dataList);
        listview.setAdapter(adapter);
        // Selecting the news tab starts the first pull refresh, so the first page shown is news
        // comments.
        setTabSelectStatus(tabNews, true);
        setTabSelectStatus(tabService, false);
        
        listview.setOnTouchListener(new View.OnTouchListener() {

			// Down and up coordinates of the current touch, kept between events by this listener
			// instance.
			float x, y, ux, uy;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
					y = event.getY();
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ux = event.getX();
					uy = event.getY();
					
					int p1 = listview.pointToPosition((int)x, (int)y);
					int p2 = listview.pointToPosition((int)ux, (int)uy);
					// Counts as a tap only when down and up land on the same row past position 0
					// and the finger moves less than 10 pixels horizontally.
					if (p1 == p2 && p1>0 && p2>0 && (Math.abs(x-ux)<10)) {
						//点击事件处理
						if (dataList.size() > 0 && (p1-1) < dataList.size()) {
							Intent intent = new Intent(aty,NewsDetailActivity.class);
							
							Bundle bundle = new Bundle();
							// List positions are one ahead of dataList indexes, so a tap on
							// position 3 opens dataList.get(2).
							Comment comment = dataList.get(p1 - 1);
							if (comment != null) {
								NewsEntity e = new NewsEntity();
								e.setNewsUrl(comment.getNewsUrl());
								e.setColumnId(comment.getColumnId());
								e.setNewsId(comment.getDetailId());
								e.setNewsTitle(comment.getDetailTitle());
								// Detail type 1 maps to a news article; every other value opens as
								// a service item.
								if (comment.getDetailType() == 1) {
									//文章
									e.setNewsType("news");
								}else {
									//公共服务
									e.setNewsType("service");
								}
								
								bundle.putSerializable("ServiceEntity", e);
								intent.putExtras(bundle);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						}
					}
				}
				// Every event also reaches the gesture detector, so the fling check in
				// GestureListener can trigger back.
				return mGesture.onTouchEvent(event);
			}
		});
    }
	
	// ------------------ Click Event Listeners ------------------
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		
		switch (v.getId()) {
		case R.id.backBtn:
			Log.d(getLocalClassName(),"backBtn click");
			onBackPressed();
			break;
		case R.id.tabNews:
			// Each pair unselects one tab and selects the other; for the service tab the news tab
			// is unselected first, so the refresh started by the selection already sees news as
			// unselected.
			setTabSelectStatus(tabNews, true);
			setTabSelectStatus(tabService, false);
			break;
		case R.id.tabService:
			setTabSelectStatus(tabNews, false);
			setTabSelectStatus(tabService, true);
			break;
		default:
			break;
		}
		
	}
	
	private void refrensh(){
		// Restarting at offset 0 makes launchData clear the old rows before it adds the first
		// page.
		currentRecord = 0;
		RequestParams params = new RequestParams();
		// Credentials are added only when UserLogic returns a stored user; the device id is always
		// sent.
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
		User user = UserLogic.getLoginUserInfo(aty);
		if (user != null) {
			params.put(Constant.KEY_USERNAME, user.getUserName());
			params.put(Constant.KEY_PASSWORD, user.getPassword());
		}
		params.put(Constant.KEY_STARTRECORD, currentRecord);
		// Pages are requested ten records at a time.
		params.put(Constant.KEY_LEN, 10);
		if (tabNews.isSelected()) {
			params.put(Constant.KEY_TYEP,Constant.TYPE_NEWS);
		}else {
			params.put(Constant.KEY_TYEP,Constant.TYPE_SERVICE);
		}
		userLogic.getUserCommentList(params);
	}
	
	private void loadMore(){
		// Builds the same request as refrensh but keeps currentRecord, so the server returns the
		// page after the rows already shown.
		RequestParams params = new RequestParams();
		params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
		User user = UserLogic.getLoginUserInfo(aty);
		if (user != null) {
			params.put(Constant.KEY_USERNAME, user.getUserName());
			params.put(Constant.KEY_PASSWORD, user.getPassword());
		}
		params.put(Constant.KEY_STARTRECORD, currentRecord);
		params.put(Constant.KEY_LEN, 10);
		if (tabNews.isSelected()) {
			params.put(Constant.KEY_TYEP,Constant.TYPE_NEWS);
		}else {
			params.put(Constant.KEY_TYEP,Constant.TYPE_SERVICE);
		}
		userLogic.getUserCommentList(params);
	}
	
	private void setTabSelectStatus(FrameLayout tabView,boolean isSelect){
		tabView.setSelected(isSelect);
		// Any tab change, whether selecting or unselecting, empties the list at once, so the old
		// tab's rows never show under the new tab.
		dataList.clear();
		adapter.notifyDataSetChanged();
		if (isSelect) {
			listview.startPullRefresh();
		}
	}
	
	// ------------------ implements IListLaunch ------------------

	@Override
	public void launchData(Object result, Object external, Object record) {
		// Only load-data responses are handled; any other action is ignored and leaves the list
		// spinners running.
		if (external == UserLogic.USER_COMMENT_ACTION.LOADDATA) {
			if (result == null) {
				Log.w(TAG, "result is empty.");
			}else {
				if (currentRecord == 0) {
					dataList.clear();
				}
				@SuppressWarnings("unchecked")
				List<Comment> moreData = (List<Comment>)result;
				dataList.addAll(moreData);
				adapter.notifyDataSetChanged();
				// The record value becomes the next start offset: after a first page that returns
				// record 10, loadMore asks from 10.
				currentRecord = Integer.parseInt(String.valueOf(record));
			}
			// Both spinners stop even when result is null, so the list does not stay stuck in a
			// loading state.
			listview.stopPullRefresh();
			listview.stopLoadMore();
		}
	}

	@Override
	public void launchDataError(ErrorInfo error) {
		listview.stopPullRefresh();
		listview.stopLoadMore();
		String msg;
		// Error code -1 shows the generic network-failure text; any other code shows the server's
		// message.
		if (Integer.parseInt(String.valueOf(error.getErrorCode())) == -1) {
			msg = self.getResources().getString(R.string.commen_msg_network_fail);
		}else {
			msg = String.valueOf(error.getErrorMsg());
		}
		showMsg(msg);
	}
	
	/**
	 * 弹出消息
	 * @param msg
	 */
	private void showMsg(String msg){
		Log.w(TAG, msg);
		CommonUtil.showAppMsg(self, msg, AppMsg.STYLE_ALERT);
	}
	
	//手势事件处理
    class GestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onFling(
                MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// A fling counts as back when it moves right by more than 50 pixels, further
        	// horizontally than vertically, at more than 200 pixels a second; a swipe of 120 px
        	// right and 30 px down at 800 px/s goes back.
        	if ((e2.getX() - e1.getX() > 50) && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()) && Math.abs(velocityX) > 200) {
        		onBackPressed();
        		return true;
        	}else {
        		return false;
        	}	
        }
    }
}

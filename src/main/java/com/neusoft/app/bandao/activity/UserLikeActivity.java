/*
 * Shows the user's liked items as a pull-to-refresh list split into a news tab and a service tab.
 * Swiping left on a row asks whether to unlike it, a tap opens its detail screen, and a rightward
 * fling goes back. Selecting a tab clears the list and starts a pull refresh, which loads the
 * first ten items of that tab's type from UserLogic; load-more continues from currentRecord.
 * UserLogic answers through launchData or launchDataError, tagged with the action, and these share
 * the list, paging offset, deletePosition and progress dialog with the touch handler and the
 * request builders.
 */
package com.neusoft.app.bandao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.adapter.UserLikeAdapter;
import com.neusoft.app.bandao.callback.IListLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.activity.KJFragmentActivity;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.KJListView;
import org.kymjs.aframe.ui.widget.KJListViewFooter;
import org.kymjs.aframe.ui.widget.KJListViewHeader;

public class UserLikeActivity extends KJFragmentActivity implements IListLaunch {

  private String TAG = UserLikeActivity.class.getName();

  private UserLikeActivity self;
  private UserLogic userLogic = null;

  @BindView(id = R.id.like_listview)
  private KJListView listview;

  @BindView(id = R.id.tabNews, click = true)
  private FrameLayout tabNews;

  @BindView(id = R.id.tabService, click = true)
  private FrameLayout tabService;

  @BindView(click = true, id = R.id.backBtn)
  private ImageButton backBtn;

  /**
   * Start offset sent with each list request. refrensh resets it to 0, and each successful load
   * replaces it with the returned record value, so loadMore continues from there. Zero also tells
   * launchData to replace the list rather than append.
   */
  private int currentRecord = 0;
  /**
   * dataList index of the row being unliked, or -1 before any swipe. It is written before the
   * confirm dialog and read later, both when building the cancel request and when removing the row
   * in launchData.
   */
  private int deletePosition = -1;

  private UserLikeAdapter adapter;
  private List<NewsEntity> dataList;

  /**
   * Non-cancelable loading dialog, shown only while a cancel-store request is pending.
   */
  private Dialog progressDialog = null;

  private GestureDetector mGesture;

  @Override
  protected void setContent() {
    setContentView(R.layout.user_like_list);
  }

  @Override
  protected void initWidget() {
    super.initWidget();
    self = this;
    userLogic = new UserLogic();
    userLogic.setDelegate(self);

    progressDialog = new Dialog(self, R.style.LodingDialog);
    progressDialog.setContentView(R.layout.loading_dialog);
    progressDialog.setCancelable(false);

    // 手势识别器初始化
    mGesture = new GestureDetector(this, new GestureListener());
  }

  /**
   * A fling counts as "back" only if it moves right by more than 50 px, more horizontally than
   * vertically, at over 200 px/s horizontally. For example, going from x=100 to x=180 with y
   * changing by 20 at 500 px/s goes back; a leftward fling never does.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // 向右滑返回
      boolean result = false;
      if (e2.getX() - e1.getX() > 50.0F
          && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())
          && Math.abs(velocityX) > 200.0F) {
        onBackPressed();
        result = true;
      }
      return result;

    }

  }

  @Override
  protected void initData() {
    super.initData();
    // 设置上拉下拉方式的刷新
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

    // The list and adapter must exist before setTabSelectStatus, which clears the list and
    // notifies the adapter.
    dataList = new ArrayList<NewsEntity>();
    adapter = new UserLikeAdapter(self, dataList);
    listview.setAdapter(adapter);

    // Selecting the news tab starts a pull refresh, so the first load requests the news type;
    // deselecting the service tab only clears the already empty list.
    setTabSelectStatus(tabNews, true);
    setTabSelectStatus(tabService, false);

    // 开始触摸
    listview.setOnTouchListener(new View.OnTouchListener() {
      // Press coordinates come from ACTION_DOWN and release coordinates from ACTION_UP; they
      // persist in this listener between events.
      float x;
      float y;
      float ux;
      float uy;

      // 触屏事件
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          x = event.getX();
          y = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
          ux = event.getX();
          uy = event.getY();

          // Positions include the header row at 0, so data index is position - 1; p1 > 0 also
          // excludes -1, returned when the point is on no row.
          int p1 = listview.pointToPosition((int) x, (int) y);
          int p2 = listview.pointToPosition((int) ux, (int) uy);
          // 按下和抬起在同一条目上
          if (p1 == p2 && p1 > 0 && p2 > 0) {
            // A press that ends more than 10 px to the left is a swipe; e.g. down at x=200 and up
            // at x=150 gives 50, which asks to unlike.
            if (x - ux > 10) {
              // 左划取消收藏
              View convertView = listview.getChildAt(p1 - listview.getFirstVisiblePosition());
              // The bound check keeps the footer row, at data index == size, from being treated as
              // an item.
              if (dataList.size() > 0 && (p1 - 1) < dataList.size()) {
                convertView = adapter.getView(p1 - 1, convertView, null);

                convertView.setAnimation(AnimationUtils.loadAnimation(aty, R.anim.left_out));
                // Saved before the dialog because the confirm callback runs later and reads it.
                deletePosition = p1 - 1;
                new AlertDialog.Builder(self)
                    .setTitle("取消收藏")
                    .setMessage("确定取消该条收藏？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface arg0, int arg1) {
                        RequestParams params = new RequestParams();
                        params.put(Constant.KEY_UDID, CommonUtil.getMachineId(self));
                        User user = UserLogic.getLoginUserInfo(aty);
                        if (user != null) {
                          params.put(Constant.KEY_USERNAME, user.getUserName());
                          params.put(Constant.KEY_PASSWORD, user.getPassword());
                        }
                        // 取消收藏
                        params.put("detailId", dataList.get(deletePosition).getNewsId());

                        // The dialog is dismissed in launchData or launchDataError once the
                        // cancel-store result arrives.
                        startProgressDialog();
                        userLogic.cancelUserStore(params);
                      }
                    }).setNegativeButton("取消", null).show();
              }

            } else {
              // 点击跳转
              if (!(v instanceof KJListViewHeader) && !(v instanceof KJListViewFooter)
                  && p1 == p2 && Math.abs(x - ux) < 10 && dataList.size() > 0
                  && (p1 - 1) < dataList.size()) {

                Intent intent = new Intent(aty, NewsDetailActivity.class);

                Bundle bundle = new Bundle();
                // The item is passed under the "ServiceEntity" key; the cast requires the
                // NewsEntity at runtime to be Serializable.
                bundle.putSerializable("ServiceEntity", (Serializable) dataList.get(p1 - 1));
                intent.putExtras(bundle);
                startActivity(intent);
                UserLikeActivity.this.overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
              }
            }
          }
        }


        // Every event also goes to the gesture detector so the back-fling works over the list, and
        // its result is what this listener returns.
        return mGesture.onTouchEvent(event);
      }
    });
  }

  @Override
  public void widgetClick(View v) {
    super.widgetClick(v);
    switch (v.getId()) {
      case R.id.backBtn:
        Log.d(getLocalClassName(), "backBtn click");
        this.onBackPressed();
        break;

      case R.id.tabNews:
        setTabSelectStatus(tabNews, true);
        setTabSelectStatus(tabService, false);
        break;

      // Tab switches clear the list; refrensh then reads tabNews.isSelected() to choose the
      // request type.
      case R.id.tabService:
        setTabSelectStatus(tabNews, false);
        setTabSelectStatus(tabService, true);
        break;

      default:
        break;
    }
  }

  /**
   * 刷新
   */
  private void refrensh() {
    // Resetting the offset to 0 makes launchData replace the list rather than append to it. The
    // request asks for ten items of the selected tab's type, with the device id and, if a user is
    // stored, their name and password.
    currentRecord = 0;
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
      params.put(Constant.KEY_TYEP, Constant.TYPE_NEWS);
    } else {
      params.put(Constant.KEY_TYEP, Constant.TYPE_SERVICE);
    }
    userLogic.getUserLikeList(params);
  }

  /**
   * load more
   */
  private void loadMore() {
    // Same request as refrensh, but starting at the current offset; e.g. after a first load that
    // returned record 10, it asks for items from 10.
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
      params.put(Constant.KEY_TYEP, Constant.TYPE_NEWS);
    } else {
      params.put(Constant.KEY_TYEP, Constant.TYPE_SERVICE);
    }
    userLogic.getUserLikeList(params);
  }

  /**
   * 执行切换效果
   * 
   * @param tabView
   */
  private void setTabSelectStatus(FrameLayout tabView, boolean isSelect) {
    // 清除原有状态
    tabView.setSelected(isSelect);
    // Clearing on every call, selected or not, keeps rows of the other type from showing while the
    // new tab reloads.
    dataList.clear();
    adapter.notifyDataSetChanged();

    if (isSelect) {
      listview.startPullRefresh();
    }
  }

  @Override
  public void launchData(Object result, Object external, Object record) {
    // The action tag is compared by reference with the UserLogic constants.
    if (external == UserLogic.USER_LIKE_ACTION.LOADDATA) {
      // A null result only logs, but the refresh and load-more indicators still stop below.
      if (result == null) {
        Log.w(TAG, "result is empty.");
      } else {
        if (currentRecord == 0) {
          dataList.clear();
        }

        @SuppressWarnings("unchecked")
        List<NewsEntity> moreData = (List<NewsEntity>) result;
        dataList.addAll(moreData);
        adapter.notifyDataSetChanged();

        // 处理分页信息
        currentRecord = Integer.parseInt(String.valueOf(record));
      }
      listview.stopPullRefresh();
      listview.stopLoadMore();
    } else if (external == UserLogic.USER_LIKE_ACTION.CANCEL_STORE) {
      stopProgressDialog();
      // 子视图下标相对于首个可见条目
      View deletedView =
          listview.getChildAt(deletePosition + 1 - listview.getFirstVisiblePosition());
      if (deletedView != null) {
        deletedView.setAnimation(AnimationUtils.loadAnimation(aty, R.anim.left_out));
      }

      dataList.remove(deletePosition);
      adapter.notifyDataSetChanged();
      String msg = self.getResources().getString(R.string.store_cancel);
      showMsg(msg);
    }
  }

  @Override
  public void launchDataError(ErrorInfo error) {
    // KEY_FLAG in the error's user info says which action failed, so only that action's indicator
    // is stopped.
    if (UserLogic.USER_LIKE_ACTION.LOADDATA == error.getUserInfo().get(Constant.KEY_FLAG)) {
      listview.stopPullRefresh();
      listview.stopLoadMore();
    } else if (UserLogic.USER_LIKE_ACTION.CANCEL_STORE == error.getUserInfo().get(
        Constant.KEY_FLAG)) {
      stopProgressDialog();
    }

    // Error code -1 shows the generic network-failure text; any other code shows the error's own
    // message.
    String msg =
        Integer.parseInt(String.valueOf(error.getErrorCode())) == -1 ? self.getResources()
            .getString(R.string.commen_msg_network_fail) : String.valueOf(error.getErrorMsg());
    showMsg(msg);
  }

  /**
   * showMsg
   * 
   * @param msg
   */
  private void showMsg(String msg) {
    // Logs the message and shows it as an alert-style AppMsg.
    Log.w(TAG, msg);
    CommonUtil.showAppMsg(self, msg, AppMsg.STYLE_ALERT);
  }

  /**
   * 启动进度条
   */
  private void startProgressDialog() {
    progressDialog.show();
  }

  /**
   * 停止进度条
   */
  private void stopProgressDialog() {
    progressDialog.dismiss();
  }

  /**
   * Required by the base activity; this screen swaps no fragments, so it does nothing.
   */
  @Override
  protected void changeFragment(BaseFragment targetFragment) {

  }
}

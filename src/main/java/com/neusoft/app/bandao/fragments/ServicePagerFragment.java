/*
 * Shows the item list for one service column with pull-to-refresh and load-more, loading it only
 * once the page is both created and visible to the user. The column travels in the fragment
 * arguments from newInstance, and the first load comes from initWidget or setUserVisibleHint
 * depending on which sees the page visible. changeColumn clears the list and requests the first
 * batch of 10 with an empty record. Results come back through onLoadDataFinish: an empty
 * mCurrentRecord means the list is rebuilt from scratch, and otherwise the new items are appended.
 * In both cases the record the server returns becomes the marker for the next load-more. Tapping
 * an item opens the detail screen and, when the network is available, saves a read record.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.adapter.CommonListAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.logic.NewsLogic;
import com.neusoft.app.bandao.logic.ServiceLogic;
import com.neusoft.app.bandao.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.KJListView;
import org.kymjs.aframe.ui.widget.KJListViewFooter;
import org.kymjs.aframe.ui.widget.KJListViewHeader;

/**
 * @ClassName: ServicePagerFragment
 * @Description: 服务—首页布局Fragment
 */
public class ServicePagerFragment extends BaseFragment implements ServiceLogic.ServiceLogicHandler{

	private static String TAG = ServiceFragment.class.getName();

	/** 显示内容的主体列表 */
	@BindView(id = R.id.service_listview)
	private KJListView mDetailListView;

	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;

	/* Activity */
	private Activity aty;
	private NewsLogic mNewsLogic;
	private ServiceLogic mServiceLogic;

	/**
	 * Paging marker from the last response; an empty string asks for the first batch. For example,
	 * a refresh sends "", the reply's serverRecord is stored here, and the next load-more sends
	 * that value back.
	 */
	private String mCurrentRecord = "";
	private CommonListAdapter mServiceListAdapter;

	/** 服务列表 */
	private List<NewsEntity> mServiceList = null;
	private NewsColumnEntity mCurrentColumn;

	/**
	 * Set by changeColumn so that the next list result scrolls back to the top, once.
	 */
	private boolean isColumnChanged;
	/**
	 * Stops setUserVisibleHint from loading again after the first load.
	 */
	private boolean mHasLoadedOnce = false;
	/**
	 * Keeps the latest visibility hint, because the hint can arrive before initWidget has run.
	 */
	private boolean isVisibleToUser = false;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return inflater.inflate(R.layout.service_page_layout, null);
	}

	/**
	 * Stores the column under the "column" key, which both load paths read back.
	 */
	public static ServicePagerFragment newInstance(NewsColumnEntity column) {
		ServicePagerFragment f = new ServicePagerFragment();
		Bundle args = new Bundle();
		args.putSerializable("column", column);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		aty = getActivity();

		// The list stays hidden until the first result arrives in onLoadDataFinish.
		mDetailListView.setVisibility(View.GONE);
		mServiceList = new ArrayList<NewsEntity>();
		mServiceListAdapter = new CommonListAdapter(aty, mServiceList);
		mDetailListView.setAdapter(mServiceListAdapter);
		mDetailListView.setOnItemClickListener(new DetailListItemClickListener());
		mDetailListView.setKJListViewListener(new ServiceLoadDataListener());
		mDetailListView.setPullRefreshEnable(true);
		mDetailListView.setPullLoadEnable(true);

		mServiceLogic = new ServiceLogic(aty);
		mNewsLogic = new NewsLogic(aty);
		mServiceLogic.setmLogicHandler(this);

		// Loads here when the hint already said visible while isVisible() is still false. When the
		// hint arrives after the fragment is shown, setUserVisibleHint loads instead.
		if (!isVisible() && isVisibleToUser) {
			NewsColumnEntity column = (NewsColumnEntity) getArguments()
					.getSerializable("column");
			if (column != null) {
				changeColumn(column);
			}
			mHasLoadedOnce = true;
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		this.isVisibleToUser = isVisibleToUser;
		// 页面首次对用户可见时加载数据
		if (isVisible() && isVisibleToUser && !mHasLoadedOnce) {
			NewsColumnEntity column = (NewsColumnEntity) getArguments()
					.getSerializable("column");
			if (column != null) {
				changeColumn(column);
			}
			mHasLoadedOnce = true;
		}
		// The framework's own hint handling runs after the load check above.
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void changeColumn(NewsColumnEntity column) {
		// The flag is set before the request so the result handler sees it.
		isColumnChanged = true;
		mCurrentColumn = column;
		beforeHandNewsList(mCurrentColumn);
		if (mCurrentColumn != null) {
			mCurrentRecord = "";
			// The empty record together with a page size of 10 asks for the first ten items.
			mServiceLogic.getServiceList(mCurrentColumn, mCurrentRecord,
					10);
		}
	}

	private void beforeHandNewsList(NewsColumnEntity columEntity) {
		mServiceList.clear();
		// Clears the old column's rows right away instead of leaving them up while the request
		// runs.
		mServiceListAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);

	}

	@Override
	public <T> void onLoadDataFinish(ServiceLogic.ServiceLogicStatus status, List<T> data,
			int mCode, String mMsg, String serverRecord) {
		// The first result of any kind swaps the loading panel for the list.
		if (loadingLayout.getVisibility() != View.GONE) {
			mDetailListView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
		if (status != ServiceLogic.ServiceLogicStatus.StatusLoadList
				&& (data == null || data.size() == 0)) {
			Log.i(TAG, "服务数据获取失败");
		}
		Log.i(TAG, "服务数据获取成功");
		switch (status) {
		case StatusLoadList: {
			// 说明是加载最新消息
			if(StringUtils.equals(mCurrentRecord, "")){
				mServiceList.clear();
			}

			List<NewsEntity> serviceList = (List<NewsEntity>) data;

			if (serviceList != null && serviceList.size() > 0) {
				NewsEntity entity = serviceList.get(0);
				// Only the first item is checked. The whole batch is added only if that item
				// belongs to the current column and has the service type; otherwise it is ignored.
				if (mCurrentColumn != null
						&& entity.getColumnId().equals(
								mCurrentColumn.getColumnId())
						&& entity.getNewsType().equals(Constant.TYPE_SERVICE)) {
					mServiceList.addAll(serviceList);
				}
			}
			mServiceListAdapter.notifyDataSetChanged();
			// The server's record is stored even when the batch was ignored.
			mCurrentRecord = serverRecord;

			if (isColumnChanged == true) {
				mDetailListView.smoothScrollToPosition(0);
				isColumnChanged = false;
			}
			// Both indicators are stopped because the same handler serves refresh and load-more.
			mDetailListView.stopPullRefresh();
			mDetailListView.stopLoadMore();
			// A non-zero code shows the server message, whether or not any items arrived.
			if (mCode != 0) {
				Toast.makeText(aty, mMsg, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		}
	}


	private class DetailListItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// Taps on the pull header or load-more footer are ignored.
			if (!(view instanceof KJListViewHeader)
					&& !(view instanceof KJListViewFooter)) {
				// Position 0 is the list header, so index 1 maps to the first item.
				if (mServiceList.size() > 0
						&& index - 1 < mServiceList.size()) {
					NewsEntity entity = mServiceList.get(index - 1);
					Intent intent = new Intent(aty, NewsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ServiceEntity", entity);
					intent.putExtras(bundle);
					startActivity(intent);
					aty.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
					// The read record is saved only when the network is available, and the list is
					// then redrawn.
					if (NetworkUtils.isNetworkAvailable(aty)) {
						mNewsLogic.saveReadRecord(entity);
						if(mServiceListAdapter != null){
							mServiceListAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		}
	}

	/**
	 * @ClassName: ServiceLoadDataListener
	 * @Description: 主体内容的listview加载更多的监听函数
	 */
	private class ServiceLoadDataListener implements KJListView.KJListViewListener {
		@Override
		public void onRefresh() {
			// Refresh resets the marker so onLoadDataFinish clears the list and starts from the
			// first batch.
			if (mCurrentColumn != null) {
				mCurrentRecord = "";
				mServiceLogic.getServiceList(mCurrentColumn, mCurrentRecord,
						10);
			}
		}

		@Override
		public void onLoadMore() {
			Log.e("test", "onLoadMore");
			// Load-more sends the stored marker to continue after the last batch.
			if (mCurrentColumn != null) {
				mServiceLogic.getServiceList(mCurrentColumn, mCurrentRecord,
						10);
			}
		}

	}
}

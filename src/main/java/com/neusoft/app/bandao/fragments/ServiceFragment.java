/*
 * Shows a horizontal strip of service columns above a swipeable pager with one page per column,
 * plus loading and failure panels. Setup hands one list, mColumnList, to both the strip adapter
 * and the pager adapter. It then registers this fragment as the ServiceLogic handler, shows the
 * loading panel and requests the columns from the network. A non-empty StatusLoadColumn result
 * refills that list, notifies both adapters and makes the first column current. An empty result
 * shows the failure panel instead, and tapping that panel retries.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.adapter.CommonPageAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.logic.ServiceLogic;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.HorizontalListView;

/**
 * @ClassName: ServiceFragment
 */
public class ServiceFragment extends BaseFragment implements ServiceLogic.ServiceLogicHandler{

	/**
	 * Tag for this fragment's log messages.
	 */
	private static String TAG = ServiceFragment.class.getName();

	/**
	 * These views are looked up by id in the inflated layout, and click = true on load_fail sends
	 * its taps to widgetClick.
	 */
	@BindView(id = R.id.service_column_listview)
	private HorizontalListView mColumnListView;

	@BindView(id = R.id.service_pager)
	private ViewPager servicePager;

	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;

	@BindView(id = R.id.load_fail,click = true)
	private RelativeLayout loadFail;

	/* Activity */
	private Activity aty;
	private ServiceLogic mServiceLogic;
	private ColumnListviewAdapter mColumnAdapter;

	/**
	 * The same list object goes to both adapters in initWidget and is later refilled in place with
	 * clear and addAll rather than replaced.
	 */
	private List<NewsColumnEntity> mColumnList = null;
	/**
	 * Column of the page on screen; null until the first successful column load sets it to the
	 * first entry.
	 */
	private NewsColumnEntity mCurrentColumn;

	// 滑动viewPage的适配器
	private CommonPageAdapter pagerAdapter;
	/**
	 * Index of the selected page; getView reads it to highlight the matching strip item.
	 */
	private int curPosition = 0;
	/**
	 * Strip scroll step per page: a third of the screen width, so on a 1080 px screen it is 360
	 * and selecting page 2 scrolls the strip to 720.
	 */
	private int columnnWidth = 0;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return inflater.inflate(R.layout.service_main_layout, null);
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		aty = getActivity();
		WindowManager wm = aty.getWindowManager();
		int mWindowWidth = wm.getDefaultDisplay().getWidth();
		columnnWidth = mWindowWidth / 3;

		mColumnList = new ArrayList<NewsColumnEntity>();
		mColumnAdapter = new ColumnListviewAdapter();
		mColumnListView.setAdapter(mColumnAdapter);

		// The pager starts with no pages because the shared list is still empty at this point.
		pagerAdapter = new CommonPageAdapter(Constant.TYPE_SERVICE,mColumnList, getFragmentManager());
		servicePager.setAdapter(pagerAdapter);
		servicePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				// curPosition is updated before notifyDataSetChanged so the redraw highlights the
				// newly selected item.
				curPosition = position;
				mColumnListView.scrollTo(columnnWidth * position);
				mColumnAdapter.notifyDataSetChanged();
				// Keeping mCurrentColumn in step lets the strip click handler ignore taps on the
				// column already shown.
				mCurrentColumn = mColumnList.get(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Logs each scroll step as position, offset fraction and offset pixels.
				String s1 = String.valueOf(position) + "," + String.valueOf(positionOffset)
						+ "," + String.valueOf(positionOffsetPixels);
				Log.e("onPageScrolled", s1);
			}
			
		});
		mColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				NewsColumnEntity columEntity = mColumnList.get(index);
				// The pager only moves when a different column is tapped; its onPageSelected then
				// updates the highlight, scroll and current column.
				if (!mCurrentColumn.getColumnId().equals(
						columEntity.getColumnId())) {
					servicePager.setCurrentItem(index, true);
				}
			}
		});

		// The handler is registered before the request so the result reaches onLoadDataFinish.
		mServiceLogic = new ServiceLogic(aty);
		mServiceLogic.setmLogicHandler(this);
		// The loading panel stays up until onLoadDataFinish swaps in the success or failure panel.
		loadingLayout();
		mServiceLogic.getServiceColumnByNet();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		int btnId = v.getId();
		switch (btnId) {
		// Retry from the failure panel: shows loading again and repeats the same column request.
		case R.id.load_fail:
			loadingLayout();
			mServiceLogic.getServiceColumnByNet();
			
			break;
		}
	}

	/*
	 * 正在加载中
	 */
	private void loadingLayout() {
		// Only the loading panel is visible while a request is pending.
		mColumnListView.setVisibility(View.GONE);
		servicePager.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadFail.setVisibility(View.GONE);
	}

	/*
	 * 服务请求成功
	 */
	private void dispalyLayoutSuccess() {
		// Hides loading and failure panels and shows the strip and pager.
		loadingLayout.setVisibility(View.GONE);
		mColumnListView.setVisibility(View.VISIBLE);
		servicePager.setVisibility(View.VISIBLE);
		loadFail.setVisibility(View.GONE);
	}

	/*
	 * 服务请求失败
	 */
	private void dispalyPaperListFail() {
		// Only the failure panel is visible, so it can be tapped to retry.
		loadingLayout.setVisibility(View.GONE);
		mColumnListView.setVisibility(View.GONE);
		servicePager.setVisibility(View.GONE);
		loadFail.setVisibility(View.VISIBLE);
	}

	@Override
	public <T> void onLoadDataFinish(ServiceLogic.ServiceLogicStatus status, List<T> data,
			int mCode, String mMsg, String serverRecord) {
		// These log lines do not affect the outcome; the switch below decides what is shown.
		if (status != ServiceLogic.ServiceLogicStatus.StatusLoadList
				&& (data == null || data.size() == 0)) {
			Log.i(TAG, "服务数据获取失败");
		}
		Log.i(TAG, "服务数据获取成功");
		switch (status) {
		// Only StatusLoadColumn is handled; any other status leaves the screen unchanged.
		case StatusLoadColumn: {
			List<NewsColumnEntity> list = (List<NewsColumnEntity>) data;
			if (list != null && list.size() > 0) {
				dispalyLayoutSuccess();
				mColumnList.clear();
				mColumnList.addAll(list);
				pagerAdapter.notifyDataSetChanged();
				mColumnAdapter.notifyDataSetChanged();
				// Matches the pager's first page, so a later tap on the first strip item does not
				// move the pager.
				mCurrentColumn = mColumnList.get(0);
			} else {
				dispalyPaperListFail();
				// Shows the message that ServiceLogic returned with the empty result.
				Toast.makeText(aty, mMsg, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		}
	}

	/**
	 * @ClassName: ColumnListviewAdapter
	 * @Description: 栏目列表适配器
	 */
	private class ColumnListviewAdapter extends BaseAdapter {

		/**
		 * Needs aty, which initWidget sets before it creates this adapter.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(aty);
		private int mWindowWidth;

		public ColumnListviewAdapter() {

			WindowManager wm = aty.getWindowManager();
			mWindowWidth = wm.getDefaultDisplay().getWidth();// 获取手机屏幕的宽的px

		}

		@Override
		public int getCount() {
			return mColumnList.size();
		}

		@Override
		public Object getItem(int position) {
			return mColumnList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.service_column_item,
						null);
				// Each item is the screen width divided by the number of columns, e.g. 1080 / 4 =
				// 270 px. The width is set only when a view is inflated, so recycled views keep
				// the width they were created with.
				convertView.setLayoutParams(new ViewGroup.LayoutParams(mWindowWidth
						/ mColumnList.size(), ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ViewHolder();
				holder.columnName = (TextView) convertView
						.findViewById(R.id.service_column_textview);
				holder.mColumnLayout = (LinearLayout) convertView
						.findViewById(R.id.service_column_layout);
				holder.mColumnImage = (ImageView) convertView
						.findViewById(R.id.service_column_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.columnName.setText(mColumnList.get(position)
					.getColumnName());
			int drawId;
			// The first three positions get fixed icons and every later position shares the "more"
			// icon.
			switch (position) {
			case 0:
				drawId = R.drawable.service_travel_selector;
				break;
			case 1:
				drawId = R.drawable.service_eat_selector;
				break;
			case 2:
				drawId = R.drawable.service_shop_selector;
				break;
			default:
				drawId = R.drawable.service_more_selector;
				break;
			}
			holder.mColumnImage.setBackgroundResource(drawId);
			// Only the item at curPosition is shown selected, with its icon in the selected state
			// and blue text.
			if (position == curPosition) {
				holder.mColumnImage.setSelected(true);
				holder.columnName.setTextColor(getResources().getColor(R.color.news_blue));
			} else {
				holder.mColumnImage.setSelected(false);
				holder.columnName.setTextColor(getResources().getColor(R.color.black));
			}

			return convertView;
			
		}

		/**
		 * Caches the child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView columnName;
			LinearLayout mColumnLayout;
			ImageView mColumnImage;
		}

	}
}

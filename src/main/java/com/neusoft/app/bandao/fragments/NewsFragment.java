/*
 * Shows news columns as a horizontal tab strip above a ViewPager with one page per column.
 * initWidget sizes each tab to a third of the screen width and gives both adapters the same
 * mColumnList. It then shows the loading view and asks NewsLogic for the column list, and the
 * result comes back through onLoadDataFinish, which fills the list and switches to the content
 * view or the failure view. Page swipes and tab taps keep curPosition, mCurrentColumn and the
 * strip's scroll in step, and tapping the failure view sends the request again.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.adapter.CommonPageAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.logic.NewsLogic;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.HorizontalListView;

/**
 * 新闻资讯
 */
public class NewsFragment extends BaseFragment implements NewsLogic.NewsLogicHandler {


	private static String TAG=NewsFragment.class.getName();
	@BindView(id = R.id.news_column_listview)
	private HorizontalListView mColumnListView;
	
	@BindView(id = R.id.news_pager)
	private ViewPager newsPager;

	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;

	@BindView(id = R.id.load_fail, click = true)
	private RelativeLayout loadFail;
	
	private Activity aty;

	/**
	 * Width of one tab in pixels, also used as the strip's scroll step per page.
	 */
	private int columnnWidth = 0;

	private CommonPageAdapter pagerAdapter;
	private NewsLogic mLogic;
	/**
	 * Both adapters hold this same instance, so it is refilled in place with clear/addAll and
	 * never reassigned.
	 */
	private List<NewsColumnEntity> mColumnList = null;
	/**
	 * Index of the highlighted tab, read by the column adapter's getView.
	 */
	private int curPosition=0;
	/**
	 * Set after a successful column load and on each page change; the tab click handler compares
	 * against its id.
	 */
	private NewsColumnEntity mCurrentColumn;
	private ColumnListviewAdapter columnAdapter;

	
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
		View view = inflater.inflate(R.layout.news_main_layout, null);
		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		aty = getActivity();
		WindowManager wm = aty.getWindowManager();
		int mWindowWidth = wm.getDefaultDisplay().getWidth();
		// Integer division, so a 1080 px wide screen gives 360 px per tab, and selecting page 2
		// scrolls the strip to 720.
		columnnWidth = mWindowWidth / 3;
		mLogic = new NewsLogic(aty);
		mLogic.setmLogicHandler(this);
		mColumnList = new ArrayList<NewsColumnEntity>();
		
		columnAdapter = new ColumnListviewAdapter();
		mColumnListView.setAdapter(columnAdapter);
		// The pager adapter receives the shared mColumnList, so notifyDataSetChanged after the
		// list is refilled is enough to show new pages.
		pagerAdapter = new CommonPageAdapter(Constant.TYPE_NEWS, mColumnList,getFragmentManager());
		newsPager.setAdapter(pagerAdapter);

		newsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// curPosition is stored before notifyDataSetChanged so that the redraw moves the
				// highlight to the new tab, and the scroll puts that tab at the strip's left edge.
				curPosition = position;
				mColumnListView.scrollTo(columnnWidth*position);
				columnAdapter.notifyDataSetChanged();
				mCurrentColumn = mColumnList.get(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.e("onPageScrolled", String.valueOf(position)+","+String.valueOf(positionOffset)+","+String.valueOf(positionOffsetPixels));
			}
		});

		mColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int column, long id) {
				NewsColumnEntity columEntity = mColumnList.get(column);
				// Tapping the tab whose column id matches the current column does nothing; any
				// other tab animates the pager to that page, and onPageSelected then updates the
				// strip.
				if (!mCurrentColumn.getColumnId().equals(columEntity.getColumnId())) {
					newsPager.setCurrentItem(column, true);
				}				
			}
		});
		// The loading view stays up until NewsLogic reports back through onLoadDataFinish, because
		// this fragment registered itself as the handler.
		loadingLayout();
		mLogic.getNewsColumnList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadingLayout() {
		mColumnListView.setVisibility(View.GONE);
		newsPager.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadFail.setVisibility(View.GONE);
	}

	private void dispalyLayoutSuccess() {
		loadingLayout.setVisibility(View.GONE);
		mColumnListView.setVisibility(View.VISIBLE);
		newsPager.setVisibility(View.VISIBLE);
		loadFail.setVisibility(View.GONE);
	}

	private void dispalyPaperListFail() {
		loadingLayout.setVisibility(View.GONE);
		mColumnListView.setVisibility(View.GONE);
		newsPager.setVisibility(View.GONE);
		loadFail.setVisibility(View.VISIBLE);
	}

	@Override
	public <T> void onLoadDataFinish(NewsLogic.NewsLoadStatus status, List<T> dataList,
			int mCode, String mMsg, String serverRecord) {
		// An empty result is only logged here, and only for statuses other than StatusLoadList;
		// only StatusLoadColumn changes the UI below.
		if (status != NewsLogic.NewsLoadStatus.StatusLoadList) {
			if(dataList == null || dataList.size()==0){
				Log.i(TAG,"新闻数据获取失败");
			}
		}
		switch (status) {
		case StatusLoadColumn:
			@SuppressWarnings("unchecked")
			List<NewsColumnEntity> list = (List<NewsColumnEntity>) dataList;
			// A non-empty list replaces the columns and refreshes both adapters; a null or empty
			// list shows the failure view and toasts the message mMsg.
			if (list != null && list.size() > 0) {
				dispalyLayoutSuccess();
				mColumnList.clear();
				mColumnList.addAll(list);
				pagerAdapter.notifyDataSetChanged();
				columnAdapter.notifyDataSetChanged();
				// The first column becomes the current one for the tab click comparison.
				mCurrentColumn = mColumnList.get(0);
			} else {
				dispalyPaperListFail();
				Toast.makeText(aty, mMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		int btnId = v.getId();
		switch (btnId) {
		
		// Tapping the failure view shows the loading view again and repeats the column request.
		case R.id.load_fail:
			loadingLayout();
			mLogic.getNewsColumnList();
			break;
		
		default:
			break;
		}
	}

	private class ColumnListviewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public ColumnListviewAdapter() {
			this.mInflater = LayoutInflater.from(aty);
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
			// Ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Only newly inflated views are sized to columnnWidth and given a ViewHolder in their
			// tag; recycled views reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_column_item,
						null);
				convertView.setBackgroundColor(getResources().getColor(R.color.tab_background_color));
				convertView.setLayoutParams(new ViewGroup.LayoutParams(columnnWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ViewHolder();

				holder.columnName = (TextView) convertView
						.findViewById(R.id.news_column_textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both branches set the background and text colour every time, so a recycled view
			// never keeps the highlight of the tab it showed before.
			if(position == curPosition){
				convertView.setBackgroundResource(R.drawable.news_column_selected);
				holder.columnName.setTextColor(getResources().getColor(R.color.news_blue));
			}else{
				convertView.setBackgroundResource(R.drawable.news_column_no_selected);
				holder.columnName.setTextColor(getResources().getColor(R.color.black));
			}
			holder.columnName.setText(mColumnList.get(position)
					.getColumnName());
			holder.columnName.setBackgroundColor(getResources().getColor(R.color.tab_background_color));

			return convertView;
		}

		private class ViewHolder {
			TextView columnName;
		}
	}
}

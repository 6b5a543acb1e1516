/*
 * Shows one news column as a swipeable banner of hot news above a pull-to-refresh list. The column
 * comes from the fragment arguments. It loads once, either in initWidget or in setUserVisibleHint,
 * depending on whether the visible hint arrives before or after the view exists. Each load first
 * requests hot news. The StatusLoadHotList callback fills the banner and its dots, then asks for
 * the first 10 list items with an empty record. StatusLoadList adds those items and keeps the
 * server record that load-more sends back. Results are kept only when their first entry matches
 * the current column and the expected news type.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.adapter.CommonListAdapter;
import com.neusoft.app.bandao.adapter.HotNewsPagerAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.logic.NewsLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.NetworkUtils;
import com.neusoft.app.bandao.view.ViewPagerExt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;
import org.kymjs.aframe.ui.widget.KJListView;
import org.kymjs.aframe.ui.widget.KJListViewFooter;
import org.kymjs.aframe.ui.widget.KJListViewHeader;

/**
 * 新闻中心：按栏目加载热点新闻（轮播图）和新闻列表，热点新闻置顶显示。
 */
public class NewsPagerFragment extends BaseFragment implements
		ViewSwitcher.ViewFactory, NewsLogic.NewsLogicHandler {

	private static String TAG = NewsFragment.class.getName();
	@BindView(id = R.id.news_listview)
	private KJListView mNewsListView;

	private View viewHeader;
	private CommonListAdapter listAdapter;
	private NewsLogic mLogic;

	/**
	 * Paging cursor from the server. An empty string marks a first-page request, which makes
	 * StatusLoadList replace the list instead of adding to it.
	 */
	private String mCurrentRecord = "";

	private List<NewsEntity> mNewsList = null;

	private List<NewsEntity> mHotNewsList;

	private ViewPagerExt mImageSwitcher;

	private ImageView[] tips;
	private LinearLayout linearLayout;

	private TextView hotNewsTittle; // 轮播图新闻的标题

	private Activity aty;

	private HotNewsPagerAdapter hotNewsPagerAdapter;

	/** 正在加载 */
	@BindView(id = R.id.loading_Layout)
	private RelativeLayout loadingLayout;

	/**
	 * Banner page index. It is -1 until getHeaderView resets it to 0, and the banner tap uses it
	 * to pick the hot news item.
	 */
	private int currentPosition = -1;

	private boolean isColumnChanged;

	private NewsColumnEntity mCurrentColumn;
	
	private GestureDetector mAdDetector = null;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.news_page_layout, null);
	}

	/**
	 * The column is stored under "column", the same key initWidget and setUserVisibleHint read it
	 * back from.
	 */
	public static NewsPagerFragment newInstance(NewsColumnEntity column) {
		NewsPagerFragment f = new NewsPagerFragment();
		Bundle args = new Bundle();
		args.putSerializable("column", column);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);

		aty = getActivity();

		// The list stays hidden until the first load callback hides the loading layout and shows
		// the list.
		mNewsListView.setVisibility(View.GONE);
		
		mAdDetector = new GestureDetector(aty, new AdGestureListener());

		// 加载数据
		mLogic = new NewsLogic(aty);
		// The handler is set before any request so that every result reaches onLoadDataFinish.
		mLogic.setmLogicHandler(this);

		// The header view must exist before addHeaderView below uses it.
		initHeaderView();

		mNewsList = new ArrayList<NewsEntity>();
		listAdapter = new CommonListAdapter(aty, mNewsList);
		mNewsListView.setKJListViewListener(new NewsLoadDataListener());
		mNewsListView.setPullRefreshEnable(true);
		mNewsListView.setPullLoadEnable(true);
		// The click listener treats the first two positions as header rows, so data item i sits at
		// position i + 2.
		mNewsListView.addHeaderView(viewHeader, null, false);
		mNewsListView.setOnItemClickListener(new DetailListItemClickListener());
		mNewsListView.setAdapter(listAdapter);

		// Loads here only when the visible hint arrived before the view was ready; otherwise
		// setUserVisibleHint starts the load.
		if (!isVisible() && isVisibleToUser) {

			NewsColumnEntity column = (NewsColumnEntity) getArguments()
					.getSerializable("column");
			if (column != null) {
				setNewsList(column);
			}
			// Blocks a second automatic load; later reloads come from pull-to-refresh.
			mHasLoadedOnce = true;
		}
		
	}

	// 标志位，标志数据已加载过一次。
	private boolean mHasLoadedOnce = false;

	private boolean isVisibleToUser = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		this.isVisibleToUser = isVisibleToUser;
		// isVisible() is false before the view is attached, so an early hint only records the flag
		// and initWidget acts on it.
		if (isVisible() && isVisibleToUser && !mHasLoadedOnce) {
			NewsColumnEntity column = (NewsColumnEntity) getArguments()
					.getSerializable("column");
			if (column != null) {
				setNewsList(column);
			}
			mHasLoadedOnce = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initHeaderView() {
		// 加载轮播条 切换
		viewHeader = LayoutInflater.from(aty).inflate(
				R.layout.news_image_switcher, null);
		mImageSwitcher = (ViewPagerExt) viewHeader
				.findViewById(R.id.news_image_switcher);
		mHotNewsList = new ArrayList<NewsEntity>();
		int mWindowWidth = CommonUtil.getScreenWidth(aty);
		// Gives the banner a 16:9 shape, for example 1080 px wide gives 1080 * 9 / 16 = 607 px
		// tall after integer division.
		int switcherHeight = mWindowWidth * 9 / 16;
		mImageSwitcher.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, switcherHeight));
		hotNewsPagerAdapter = new HotNewsPagerAdapter(aty, mHotNewsList,
				getChildFragmentManager());
		mImageSwitcher.setAdapter(hotNewsPagerAdapter);
		mImageSwitcher
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {

						currentPosition = position;

						// The page position is wrapped by the hot list size, for example 3 items
						// at position 4 show item 1 and focus dot 1.
						hotNewsTittle
								.setText(mHotNewsList.get(
										currentPosition % mHotNewsList.size())
										.getNewsTitle());

						setImageBackground(currentPosition
								% mHotNewsList.size());
					}
				});
		
		mImageSwitcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Stops the list's parent from taking over the gesture, so swipes on the banner
				// move the pager instead of scrolling the list.
				mNewsListView.getParent().requestDisallowInterceptTouchEvent(true);

				return mAdDetector.onTouchEvent(event);
			}
		});
		
		hotNewsTittle = (TextView) viewHeader.findViewById(R.id.hot_news_tittle);
		linearLayout = (LinearLayout) viewHeader.findViewById(R.id.view_group);
		// Keeps the dot row at least 20 px tall even when it has no dots.
		linearLayout.setMinimumHeight(20);
	}

	/**
	 * 新闻条目点击事件
	 */
	private class DetailListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (view instanceof KJListViewHeader
					|| view instanceof KJListViewFooter) {

			} else {

				// Maps the position past the two header rows, for example position 2 opens item 0.
				// Only the upper bound is checked.
				if (mNewsList.size() > 0 && position - 2 < mNewsList.size()) {

					NewsEntity entity = mNewsList.get(position - 2);
					Intent intent = new Intent(aty, NewsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ServiceEntity", entity);
					intent.putExtras(bundle);
					startActivity(intent);
					aty.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);

					// The read record is saved only while the network is available, and the
					// adapter then redraws the rows.
					if (NetworkUtils.isNetworkAvailable(aty)) {
						// 保存用户的浏览记录
						mLogic.saveReadRecord(entity);

						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Empties the banner and list and rebuilds the dots for zero items, so the previous column's
	 * content is gone while the new load runs.
	 */
	private void beforeHandNewsList() {

		mHotNewsList.clear();
		getHeaderView();

		mNewsList.clear();
		listAdapter.notifyDataSetInvalidated();
	}

	/**
	 * 设置新闻列表
	 * 
	 * @param column
	 */
	private void setNewsList(NewsColumnEntity column) {

		mCurrentColumn = column;
		beforeHandNewsList();

		if (mCurrentColumn != null) {

			mCurrentRecord = "";

			// Only hot news is requested here. The list request follows from the StatusLoadHotList
			// callback.
			mLogic.getHotNewsList(mCurrentColumn);
		}
	}

	private View getHeaderView() {

		if (mHotNewsList.size() > 0) {
			hotNewsTittle.setText(mHotNewsList.get(0).getNewsTitle());
		} else {
			hotNewsTittle.setText("");
		}

		// One dot per hot item, 10 x 10 px with 3 px side margins, rebuilt from scratch on each
		// call.
		tips = new ImageView[mHotNewsList.size()];
		linearLayout.removeAllViews();

		for (int i = 0; i < mHotNewsList.size(); i++) {
			ImageView mImageView = new ImageView(aty);
			tips[i] = mImageView;

			// 设置每个ImageView的大小，边距
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			int margin = 3;
			layoutParams.rightMargin = margin;
			layoutParams.leftMargin = margin;
			layoutParams.width = 10;
			layoutParams.height = 10;

			mImageView
					.setBackgroundResource(R.drawable.page_indicator_unfocused);

			linearLayout.addView(mImageView, layoutParams);
		}

		// Resets the banner to the first page with the first dot focused.
		currentPosition = 0;
		setImageBackground(currentPosition);
		mImageSwitcher.setCurrentItem(currentPosition);

		return viewHeader;
	}

	// 设置当前的轮播图
	private void setImageBackground(int selectItems) {

		// Focuses only the dot at selectItems. An index outside the array leaves every dot
		// unfocused.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	@Override
	public <T> void onLoadDataFinish(NewsLogic.NewsLoadStatus status, List<T> dataList,
			int mCode, String mMsg, String serverRecord) {

		// Whichever callback comes first swaps the loading view for the list.
		if (loadingLayout.getVisibility() != View.GONE) {

			mNewsListView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}

		// An empty result is only logged; the switch below still runs.
		if (status != NewsLogic.NewsLoadStatus.StatusLoadList
				&& (dataList == null || dataList.size() == 0)) {
			Log.i(TAG, "新闻数据获取失败");
		}

		switch (status) {
		case StatusLoadHotList: // 下载热点新闻
			mHotNewsList.clear();

			List<NewsEntity> hotNewsList = (List<NewsEntity>) dataList;
			if (hotNewsList != null && hotNewsList.size() > 0) {

				NewsEntity entity = hotNewsList.get(0);
				// Checking the first entry's column id and type drops a late response meant for
				// another column.
				if (mCurrentColumn != null
						&& entity.getColumnId().equals(
								mCurrentColumn.getColumnId())
						&& entity.getNewsType().equals(
								Constant.TYPE_HOTNEWS)) { // 类型为热点新闻

					mHotNewsList.addAll(hotNewsList);
					hotNewsPagerAdapter.notifyDataSetChanged();
				}
			}
			// Runs even when nothing was accepted, so the title and dots match the now-empty
			// banner.
			getHeaderView(); // 刷新轮播图的点

			// 获取新闻列表
			if (mCurrentColumn != null) {

				// Every hot-news result restarts the list from its first page, 10 items at a time.
				mCurrentRecord = "";
				mLogic.getNewsList(mCurrentColumn, mCurrentRecord, 10);
			}
			break;

		case StatusLoadList: // 新闻列表

			// An empty record means a first-page or refresh result, so old items are replaced.
			// Otherwise the page is added to the end.
			if (StringUtils.equals(mCurrentRecord, "")) {
				mNewsList.clear();
			}

			List<NewsEntity> newsList = (List<NewsEntity>) dataList;

			if (newsList != null && newsList.size() > 0) {

				NewsEntity entity = newsList.get(0);
				if (mCurrentColumn != null
						&& entity.getColumnId().equals(
								mCurrentColumn.getColumnId())
						&& entity.getNewsType().equals(
								Constant.TYPE_NEWS)) {

					mNewsList.addAll(newsList);
				}
			}

			// The new cursor is stored even when the items were rejected.
			mCurrentRecord = serverRecord;

			listAdapter.notifyDataSetChanged();

			// 切换的频道，列表滚动到第一行
			if (isColumnChanged) {
				mNewsListView.smoothScrollToPosition(0);
				isColumnChanged = false;
			}

			// Both indicators are stopped because the callback does not know whether a refresh or
			// a load-more started it.
			mNewsListView.stopPullRefresh();
			mNewsListView.stopLoadMore();

			// A nonzero code shows the server message as a toast.
			if (mCode != 0) {
				Toast.makeText(aty, mMsg, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 刷新、加载
	 */
	private class NewsLoadDataListener implements KJListView.KJListViewListener {
		@Override
		public void onRefresh() {
			Log.e("test", "onRefresh");

			// A refresh restarts the whole chain from hot news, which then reloads the first list
			// page.
			if (mCurrentColumn != null) {

				mCurrentRecord = "";
				mLogic.getHotNewsList(mCurrentColumn);
			}
		}

		@Override
		public void onLoadMore() {
			Log.e("test", "onLoadMore");

			if (mCurrentColumn != null) {
				// Load-more sends the stored cursor, so the StatusLoadList result is added after
				// the current items.
				mLogic.getNewsList(mCurrentColumn, mCurrentRecord, 10);
			}
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
	}

	@Override
	public View makeView() {
		// Builds a black-backed, center-cropped image that fills its frame, as the ViewSwitcher
		// factory requires.
		ImageView i = new ImageView(aty);
		i.setBackgroundColor(0xff000000);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	
	private class AdGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			// Opens the hot item at currentPosition only when that index lies inside the hot list.
			if(mHotNewsList != null && mHotNewsList.size() > 0 && currentPosition < mHotNewsList.size()){
				Intent intent = new Intent(aty,	NewsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("ServiceEntity",
						mHotNewsList.get(currentPosition));
				intent.putExtras(bundle);
				aty.startActivity(intent);
				aty.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				
			}
			
			// Returns true so the detector reports the tap as handled.
			return true;
		}
		
	}
}

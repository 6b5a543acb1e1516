/*
 * Opens TabActivity under Robolectric and follows the news tab from the column strip to an
 * article. The list is read through its HeaderViewListAdapter's wrapped adapter, so header and
 * footer rows never count, and more rows come from tapping the footer. The offline test first
 * fills the local database with an online run. It then reopens the tabs with the network off and
 * expects the same columns, pages and service texts. Article tests build NewsDetailActivity from
 * the intent a row click started, or from a NewsEntity parsed from JSON.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.adapter.CommonListAdapter;
import com.neusoft.app.bandao.adapter.UserLikeAdapter;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 (columns), 5 (news page: hot, paging, refresh, offline cache, read titles) and 6 (article). */
public class NewsTest extends AppTest {

	/**
	 * HOT heads the carousel; FIRST, TENTH and LAST are the titles expected in rows 0, 9 and 10 of
	 * the column's list.
	 */
	private static final String HOT = "市政府召开全市经济工作会议", FIRST = "港口货物吞吐量创新高", TENTH = "图书馆延长开放时间", LAST = "环境空气质量持续改善";

	/** The news tab with its first page of news shown; returns that page's list. */
	private static ListView newsPage(TabActivity tabs) {
		// The list view may not exist yet when the tab opens, so the wait checks both that it is
		// there and that its wrapped adapter has rows.
		waitFor("the news list", () -> tabs.findViewById(R.id.news_listview) != null && rows(tabs.findViewById(R.id.news_listview)).getCount() > 0);
		return tabs.findViewById(R.id.news_listview);
	}

	private static ListAdapter rows(ListView list) {
		// The cast holds only while the list has a header or footer, which is when ListView wraps
		// its adapter in a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static TextView title(ListView list, int row) {
		// Builds a fresh row view from the adapter instead of reading a child on screen, so rows
		// outside the visible area can be checked too.
		return rows(list).getView(row, null, list).findViewById(R.id.service_list_item_title);
	}

	/** The first of three hot articles in the carousel, which the column's list leaves out. */
	private static void assertHotCarousel(TabActivity tabs) {
		assertEquals(HOT, ((TextView) tabs.findViewById(R.id.hot_news_tittle)).getText().toString());
		// view_group holds one child per hot article, three here.
		assertEquals(3, ((ViewGroup) tabs.findViewById(R.id.view_group)).getChildCount());
	}

	/** Taps the list's footer, then waits for the list to settle at the given number of rows. */
	private static void loadMore(ListView list, int expected) {
		tapFooter(list);
		waitFor(expected + " rows", () -> rows(list).getCount() == expected);
	}

	@Test
	public void columnsShownAndCached() {
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		View strip = tabs.findViewById(R.id.news_column_listview);
		// Waits for isShown as well as three texts, so a strip that is still hidden or only partly
		// filled does not pass.
		waitFor("the columns", () -> strip.isShown() && texts(strip).size() == 3);
		assertEquals(Arrays.asList("要闻", "本地", "体育"), texts(strip));
		assertEquals(View.GONE, tabs.findViewById(R.id.load_fail).getVisibility());
		// The columns are also saved in the local database, which the offline test relies on
		// later.
		assertEquals(3, CommonUtil.getLocalDb(tabs).findAll(NewsColumnEntity.class).size());
	}

	@Test
	public void failedColumnLoadShowsRetryThatReloads() {
		offline();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		View fail = tabs.findViewById(R.id.load_fail);
		waitFor("the retry view", fail::isShown);
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		// Back online before the click, so the reload the retry view starts can reach the server.
		online();
		fail.performClick();
		waitFor("the columns", () -> texts(tabs.findViewById(R.id.news_column_listview)).contains("要闻"));
		assertEquals(View.GONE, fail.getVisibility());
	}

	@Test
	public void pageShowsHotThenTenAndLoadsMoreAndRefreshes() {
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		ListView list = newsPage(tabs);
		assertHotCarousel(tabs);
		// Ten rows with the hot article not among them, the tenth being TENTH.
		assertEquals(10, rows(list).getCount());
		assertEquals(TENTH, title(list, 9).getText().toString());
		// findViewById on the list returns the first matching child, which is row 0's thumbnail.
		ImageView thumbnail = list.findViewById(R.id.service_list_item_image);
		waitFor("the first row's thumbnail", () -> thumbnail.getDrawable() != null);

		loadMore(list, 11);
		assertEquals(LAST, title(list, 10).getText().toString());
		// Past the end the server sends nothing and nothing is cached there: the rows stay.
		loadMore(list, 11);
		assertEquals(LAST, title(list, 10).getText().toString());

		// Pulling down at the top starts again from the first page.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moves the finger 590 pixels down from where it touched; times 0, 10 and 20 keep the
		// down, move and up in order.
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
		// The refresh replaces the 11 rows with the first page's 10.
		waitFor("the first page again", () -> rows(list).getCount() == 10);
		assertEquals(FIRST, title(list, 0).getText().toString());
	}

	@Test
	public void rowOfAnotherStyleTakesTheThumbnailLayout() {
		// Only the fields the adapters show are set; style 2 picks the row layout under test.
		NewsEntity news = new Gson().fromJson("{\"newsId\":\"9001\",\"newsTitle\":\"新样式\",\"newsDescription\":\"摘要\",\"style\":2}", NewsEntity.class);
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		for (BaseAdapter adapter : new BaseAdapter[] {new CommonListAdapter(parent.getContext(), List.of(news)),
				new UserLikeAdapter(parent.getContext(), List.of(news))}) {
			// ListView's view recycling needs getItemViewType to lie below getViewTypeCount, so
			// both adapters must count this style.
			assertTrue(adapter.getItemViewType(0) < adapter.getViewTypeCount());
			// Whatever layout the style picks, both adapters must still show the title and
			// description.
			assertTrue(texts(adapter.getView(0, null, parent)).containsAll(List.of("新样式", "摘要")));
		}
	}

	@Test
	public void offlineShowsCachedColumnsPagesAndServices() {
		TabActivity first = Robolectric.buildActivity(TabActivity.class).setup().get();
		// The online run loads the first page and the next one, so both pages reach the cache.
		loadMore(newsPage(first), 11);
		first.findViewById(R.id.tab_layout_fuwu).performClick();
		waitFor("the service list", () -> texts(first.findViewById(R.id.content)).contains("便民服务")
				&& first.findViewById(R.id.service_listview) != null && first.findViewById(R.id.service_listview).isShown());
		// The service texts seen online, compared at the end with what the offline run shows.
		List<String> services = texts(first.findViewById(R.id.content));

		// From here every request fails, so everything below must come from what the first run
		// stored.
		offline();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		ListView list = newsPage(tabs);
		assertEquals(Arrays.asList("要闻", "本地", "体育"), texts(tabs.findViewById(R.id.news_column_listview)));
		assertHotCarousel(tabs);
		assertEquals(10, rows(list).getCount());
		assertEquals(FIRST, title(list, 0).getText().toString());
		assertEquals(TENTH, title(list, 9).getText().toString());
		// The cached page keeps the server's next start record, so load more finds the cached rest.
		loadMore(list, 11);
		assertEquals(LAST, title(list, 10).getText().toString());

		tabs.findViewById(R.id.tab_layout_fuwu).performClick();
		waitFor("the cached services", () -> texts(tabs.findViewById(R.id.content)).equals(services));
	}

	@Test
	public void readTitleTurnsGreyAndArticleLoadsAtFontSize() {
		// A stored size of 0 gives size=3 in the article url below; the next test, with nothing
		// stored, gets size=2.
		RuntimeEnvironment.getApplication().getSharedPreferences("wordSize", 0).edit().putInt("size", 0).commit();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		ListView list = newsPage(tabs);
		// An unread title is opaque black.
		assertEquals(0xff000000, title(list, 0).getCurrentTextColor());
		// Position 2 counts the list's header rows; as the colours below show, it opens wrapped
		// row 0.
		shadowOf(list).performItemClick(2);
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0xff888888, title(list, 0).getCurrentTextColor());
		assertEquals(0xff000000, title(list, 1).getCurrentTextColor());

		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
		WebView page = detail.findViewById(R.id.service_webview);
		// The article id in the url comes from the clicked row, and the size comes from the stored
		// font setting.
		assertEquals("http://www.newsportal.example/news/1104.html?size=3", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void favouriteAsksLoginThenStoresAndShareOpensChooser() {
		// Only the fields the page, the favourite and the share need.
		NewsEntity news = new Gson().fromJson("{\"newsId\":\"1102\",\"columnId\":\"101\",\"newsType\":\"1\",\"newsTitle\":\"新建地铁线路年底试运营\","
				+ "\"newsUrl\":\"http://www.newsportal.example/news/1102.html\",\"newsPicUrl\":\"http://www.newsportal.example/img/160x120/news1102.png\"}",
				NewsEntity.class);
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("ServiceEntity", news)).setup().get();
		assertEquals("http://www.newsportal.example/news/1102.html?size=2", shadowOf((WebView) detail.findViewById(R.id.service_webview)).getLastLoadedUrl());
		View store = detail.findViewById(R.id.layout_btn_store);
		store.performClick();
		// With nobody logged in, tapping favourite opens login instead of storing.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// The user logs in on the login page, which tells everyone.
		registerAndLogIn();
		// Sent here directly, as LoginActivity does after logging in; the open detail page answers
		// by storing the favourite it was asked for.
		detail.sendBroadcast(new Intent(Constant.ACTION_LOGIN_SUCCESS));
		waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.isSelected());
		// Logged in, a second tap goes straight to the server, which has it already.
		store.performClick();
		waitFor("the server's answer", () -> "您已经收藏过这篇文章".equals(ShadowToast.getTextOfLatestToast()));

		detail.findViewById(R.id.layout_btn_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text holds the article url with downloadTag=1 appended.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.newsportal.example/news/1102.html?downloadTag=1"));
	}
}

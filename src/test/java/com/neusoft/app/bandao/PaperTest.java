/*
 * Checks the digital paper tab, opened with openTab and read through the fragment shownTab
 * returns. A page counts as shown once its picture file in the image cache is non-empty and the
 * digital layout is visible. Paper rows saved straight into the local database play the part of
 * lists cached on another run. Swipes go through DigitalViewGroup.dispatchTouchEvent. The date
 * comes back from CalendarActivity as an activity result handed to the tabs.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListAdapter;

import com.neusoft.app.bandao.activity.CalendarActivity;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.DateUtil;
import com.neusoft.app.bandao.utils.LocalCacheUtil;
import com.neusoft.app.bandao.view.DigitalViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.kymjs.aframe.ui.widget.HorizontalListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.photoview.PhotoView;

/** Jobs 8 and 9: the digital paper tab (login first, pages in plate order, cache, swipes, strip, retry) and its date. */
public class PaperTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final String today = DateUtil.getStringFormatCurrentShortTime();
	/**
	 * Set by paperTab, and every view helper reads it, so each test calls paperTab first.
	 */
	private TabActivity tabs;

	private void paperTab(boolean loggedIn) {
		if (loggedIn) {
			logInTestUser();
		}
		tabs = openTab(R.id.tab_layout_shuzibao);
	}

	private <T extends View> T view(int id) {
		return shownTab(tabs).getView().findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void waitForPage(String date, int n) {
		// For date 2024-01-15 and n 1 the file is CAPTURE_paper_20240115_1.png.
		File f = new File(LocalCacheUtil.getCacheImgDir(app), "CAPTURE_paper_" + date.replace("-", "") + "_" + n + ".png");
		// length() is 0 for a missing file, so the wait covers both the file existing and having
		// content.
		waitFor("page " + n + " of " + date, () -> f.length() > 0 && shown(R.id.digital_layout));
	}

	private DigitalViewGroup pages() {
		return (DigitalViewGroup) view(R.id.digital_viewgroup);
	}

	/** Opens the thumbnail strip; returns it and its titles. */
	private HorizontalListView strip(List<String> titles) {
		view(R.id.navigation_btn).performClick();
		// The strip opens in a popup window whose content view is the HorizontalListView.
		HorizontalListView strip = (HorizontalListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListAdapter adapter = strip.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built from the adapter, so titles of rows not laid out yet are still
			// read.
			titles.addAll(texts(adapter.getView(i, null, strip)));
		}
		return strip;
	}

	/** A quick horizontal swipe over the pages; dx < 0 goes to the next page. */
	private void swipe(int dx) {
		DigitalViewGroup g = pages();
		long t = SystemClock.uptimeMillis();
		int x = g.getWidth() / 2, y = g.getHeight() / 2;
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++) {
			// Five moves and an up, 10 ms apart, each a sixth further; with dx -300 the finger
			// ends 300 pixels left of the start, 60 ms after the down.
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 6, y, 0));
		}
	}

	private Intent askForDate() {
		view(R.id.date_btn).performClick();
		// The date button starts CalendarActivity for a result; the intent returned is used both
		// to build it and to deliver its answer.
		return shadowOf(tabs).getNextStartedActivityForResult().intent;
	}

	private void saveRow(String date, String name, String url) {
		DigitalResEntity row = new DigitalResEntity();
		row.setDate(date);
		row.setName(name);
		row.setImagePublishPath(url);
		// Saved the same way the app caches a day's paper list.
		CommonUtil.getLocalDb(app).save(row);
	}

	@Test
	public void asksToLogInFirst() {
		paperTab(false);
		assertTrue(shown(R.id.login_layout));
		view(R.id.login_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsPagesInPlateOrderSwipesAndJumps() {
		paperTab(true);
		waitForPage(today, 1);
		int cached = 0;
		for (DigitalResEntity row : CommonUtil.getLocalDb(app).findAll(DigitalResEntity.class)) {
			// Counts only today's rows, since rows for other days may be cached too.
			cached += today.equals(row.getDate()) ? 1 : 0;
		}
		assertEquals(4, cached);
		// A positive dx goes back, and on page 1 only a toast answers.
		swipe(300);
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		swipe(-300);
		waitForPage(today, 2);
		List<String> titles = new ArrayList<String>();
		HorizontalListView strip = strip(titles);
		assertEquals(List.of("第1版 要闻", "第2版 本地", "第3版 经济", "第4版 体育"), titles);
		// Position 3 is the fourth page, 第4版.
		strip.performItemClick(null, 3, 3);
		waitForPage(today, 4);
		swipe(-300);
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calendarPicksAnotherDay() {
		paperTab(true);
		waitForPage(today, 1);
		Intent ask = askForDate();
		assertEquals(today, ask.getStringExtra("date"));
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, ask).setup().get();
		CalendarView view = (CalendarView) cal.findViewById(R.id.calendar_view);
		// The date listener sits in CalendarView's private delegate and is read by reflection so a
		// pick can be made; month 0 is January.
		CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mDelegate"), "mOnDateChangeListener");
		picked.onSelectedDayChange(view, 2024, 0, 15);
		assertTrue(cal.isFinishing());
		ShadowActivity result = shadowOf(cal);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		shadowOf(tabs).receiveResult(ask, result.getResultCode(), result.getResultIntent());
		// The chosen day's first page is awaited under its own date.
		waitForPage("2024-01-15", 1);
	}

	@Test
	public void failedPictureShowsPlaceholderThatRetriesOnTap() {
		// the server has no paper for this day yet, so the list cached for it is used
		saveRow("2999-01-01", "第1版", "http://www.newsportal.example/img/600x900/gone.jpg");
		paperTab(true);
		waitForPage(today, 1);
		// Delivers the date as though the calendar had answered, without opening it.
		shadowOf(tabs).receiveResult(askForDate(), Activity.RESULT_OK, new Intent().putExtra("date", "2999-01-01"));
		waitFor("the placeholder", () -> "图片加载失败，点击重试".equals(ShadowToast.getTextOfLatestToast()));
		View placeholder = pages().getChildAt(0);
		assertFalse(placeholder instanceof PhotoView);
		// Counted before the tap, so the toast from the retry can be told apart from the first
		// one.
		int toasts = ShadowToast.shownToastCount();
		placeholder.performClick();
		// Right after the tap the loading layout is visible, before the retry ends.
		assertTrue(shown(R.id.loading_Layout));
		waitFor("the retry", () -> ShadowToast.shownToastCount() > toasts && shown(R.id.digital_layout));
	}

	@Test
	public void pictureThatCannotBeStoredShowsThePlaceholder() throws IOException {
		// a file where the picture cache's folder should be: the downloaded picture cannot be copied there
		File img = LocalCacheUtil.getCacheImgDir(app);
		FileUtils.deleteDirectory(img);
		// touch leaves an empty file where the folder was.
		FileUtils.touch(img);
		paperTab(true);
		waitFor("the placeholder", () -> "图片加载失败，点击重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pages().getChildAt(0) instanceof PhotoView);
	}

	@Test
	public void offlineShowsTheListCachedForThatDate() throws IOException {
		// No active network for the whole test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		saveRow("2000-01-01", "旧报", "http://www.newsportal.example/img/600x900/old.png");
		paperTab(true);
		// The row saved for 2000-01-01 does not help today, so the retry view shows.
		assertTrue(shown(R.id.load_fail));
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		saveRow(today, "第1版 要闻", "http://www.newsportal.example/img/600x900/cached.png");
		// A one-byte file named CAPTURE_ plus the file name in the cached row's url, so the page
		// is found without a download.
		FileUtils.writeByteArrayToFile(new File(LocalCacheUtil.getCacheImgDir(app), "CAPTURE_cached.png"), new byte[] {1});
		view(R.id.load_fail).performClick();
		assertTrue(shown(R.id.digital_layout));
		List<String> titles = new ArrayList<String>();
		strip(titles);
		// Only today's row is listed, not the one from 2000-01-01.
		assertEquals(List.of("第1版 要闻"), titles);
	}
}

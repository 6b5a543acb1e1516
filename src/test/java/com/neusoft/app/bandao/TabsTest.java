/*
 * Drives TabActivity under Robolectric through four jobs. They are cycling its five tabs and
 * checking the fragment, page and selection each one brings; the two-press back exit; the update
 * offer through download and install; and the analytics session logging plus WXEntryActivity
 * closing at once. Each test builds the activity with setup() and then polls with waitFor until
 * dialogs, broadcasts or fragment pages have arrived. The download test runs with
 * FinishedDownloads as DownloadManager's shadow. Its enqueue keeps the app's download id in the
 * static lastId, which the test reads to check the request and to send the matching completion
 * broadcast.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.fragments.BaoliaoFragment;
import com.neusoft.app.bandao.fragments.DigitalPaperFragment;
import com.neusoft.app.bandao.fragments.NewsFragment;
import com.neusoft.app.bandao.fragments.ServiceFragment;
import com.neusoft.app.bandao.fragments.UserSettingFragment;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2 (tabs, back to exit), 3 (update offer, download, install) and 18 (stand-ins joined). */
public class TabsTest extends AppTest {

	@Test
	public void tabsSwitchFragmentsKeepTheirPagesAndBackTwiceExits() {
		logInTestUser();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		// Parallel arrays: entry i pairs a tab's button id with the fragment class it must bring
		// up and with a view id that lies inside that fragment's page.
		int[] ids = {R.id.tab_layout_shuzibao, R.id.tab_layout_fuwu, R.id.tab_layout_baoliao, R.id.tab_layout_more, R.id.tab_layout_xinwen};
		Class<?>[] shown = {DigitalPaperFragment.class, ServiceFragment.class, BaoliaoFragment.class, UserSettingFragment.class, NewsFragment.class};
		int[] page = {R.id.digital_layout, R.id.service_listview, R.id.baoliao_layout, R.id.user_main_people, R.id.news_listview};
		// Twice round: coming back, each tab shows its page as it was.
		for (int i = 0; i < 2 * ids.length; i++) {
			// With five tabs, i = 7 gives tab 2, the baoliao tab, on its second visit.
			int tab = i % ids.length;
			tabs.findViewById(ids[tab]).performClick();
			// Both findViewById calls go through shownTab again, so each poll follows whichever
			// fragment is current at that moment.
			waitFor("the page of tab " + tab, () -> shownTab(tabs).getView().findViewById(page[tab]) != null
					&& shownTab(tabs).getView().findViewById(page[tab]).isShown());
			assertEquals(shown[tab], shownTab(tabs).getClass());
			assertTrue(tabs.findViewById(ids[tab]).isSelected());
			// Only the next tab in the cycle is checked for being unselected; for tab 4 that is (4
			// + 1) % 5 = 0, the first button.
			assertFalse(tabs.findViewById(ids[(tab + 1) % ids.length]).isSelected());
		}

		// onKeyDown must report the first back press as handled, and the activity stays open while
		// the exit hint is shown.
		assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor("the exit hint", () -> texts(tabs.getWindow().getDecorView()).contains("再按一次退出程序"));
		assertFalse(tabs.isFinishing());
		// The second press comes straight after the hint, and only this press puts the activity
		// into finishing.
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tabs.isFinishing());
	}

	@Test
	@Config(shadows = FinishedDownloads.class)
	public void newVersionIsDownloadedThenInstalled() {
		// Set before the activity is built, so the update path runs with external storage already
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		// The offer dialog comes only after the version reply arrives, so the test polls for it.
		waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Only the opening of the message is checked, so the rest of the offer text may change
		// freely.
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("1.1 版更新"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric's shadow records every request the app enqueues; FinishedDownloads extends
		// it and also keeps the last id.
		ShadowDownloadManager downloads = shadowOf(tabs.getSystemService(DownloadManager.class));
		waitFor("the download", () -> downloads.getRequestCount() == 1);
		// getRequest(lastId) finds the request by the id that enqueue returned, so this checks the
		// URI of the one request the app made.
		assertEquals("https://www.newsportal.example/download/news-1.1.apk",
				shadowOf(downloads.getRequest(FinishedDownloads.lastId)).getUri().toString());

		// Another download finishing is not ours: no dialog.
		ShadowAlertDialog.reset();
		// The test takes id 99 as not the app's enqueued id, so the receiver must show nothing for
		// it.
		tabs.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
		// The always-true wait only gives the sent broadcast a chance to be handled before the
		// absence check.
		waitFor("the broadcast", () -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A completion carrying the app's own id must lead to the install question.
		tabs.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, FinishedDownloads.lastId));
		waitFor("the install dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本已下载完成，是否安装？", shadowOf(install).getMessage().toString());
		// It is the negative button of this dialog that leads to the install intent checked below.
		install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the click", () -> true);
		// getNextStartedActivity takes the next intent the activity started; here it must be a
		// view intent for an APK file.
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The expected file name holds CommonUtil.getTodayDate(), computed when the assertion
		// runs.
		assertTrue(open.getData().getPath().endsWith("/bdcb_" + CommonUtil.getTodayDate() + ".apk"));
	}

	@Test
	public void sameVersionOffersNoUpdate() {
		// Writes version_code 2 into the default preferences before the activity is built; the
		// test expects this stored value to produce no update offer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("version_code", 2).commit();
		ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
		// The version reply comes before the news tab's second reply (the hot news).
		waitFor("the hot news", () -> tabs.get().findViewById(R.id.hot_news_tittle) != null
				&& ((TextView) tabs.get().findViewById(R.id.hot_news_tittle)).getText().length() > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void standInsRunWithTheActivities() {
		ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
		// pause() drives onPause, which should log the pause line after setup() logged the resume
		// line.
		tabs.pause();
		String name = TabActivity.class.getName();
		// MobclickAgent logs under its tag as "session resume: " or "session pause: " followed by
		// the context's class name, here TabActivity's.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("session resume: " + name)));
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("session pause: " + name)));
		// setup() runs WXEntryActivity through create, start and resume, and it must already be
		// finishing afterwards.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

	/** Robolectric's download cursor cannot list its columns; this one gives the finished file's local_uri. */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		/**
		 * Static, so the test body reads it through the class. It holds its value across tests and
		 * changes only when an enqueue runs under this shadow.
		 */
		static long lastId;

		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			// The value of the assignment is the id itself, so the app still receives the id the
			// parent shadow chose.
			return lastId = super.enqueue(request);
		}

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Every query gets the same one-row cursor for lastId, whatever ids it asks for. The
			// id and local URI columns are all the cursor has.
			MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_URI});
			// The local URI is the destination the app set on the request, read back through the
			// request's shadow. A request enqueued under lastId must therefore exist.
			c.addRow(new Object[] {lastId, shadowOf(getRequest(lastId)).getDestination().toString()});
			return c;
		}
	}
}

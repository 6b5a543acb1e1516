/*
 * Tests the more tab of TabActivity for a guest and for a logged-in user: the header texts, which
 * activity each row opens, logout, the font-size choice and its preference, and clearing the
 * cache. moreTab must run first in every test. It takes the network away, optionally logs the test
 * user in and opens the tab, storing the activity that text, tap and opened read from. Dialogs are
 * answered through Robolectric's ShadowAlertDialog, and confirm idles the main looper so the
 * click's effects are in place before the next assertion.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.activity.UserCommentActivity;
import com.neusoft.app.bandao.activity.UserLikeActivity;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.entity.FlashImageInfo;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.logic.UserLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.LocalCacheUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the 更多 tab: guest or user, opening login / my comments / my favourites, font size, clearing the cache, logout. */
public class UserSettingTest extends AppTest {

	/**
	 * The application context, through which the connectivity service, the wordSize preferences
	 * and the local database are all reached.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by moreTab; text, tap and opened all use it, so each test calls moreTab first.
	 */
	private TabActivity tabs;

	/** The 更多 tab, offline so no update offer or news reply comes in between. */
	private void moreTab(boolean loggedIn) {
		// Done before the activity is built, so the activity starts without a network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		if (loggedIn) {
			logInTestUser();
		}
		tabs = openTab(R.id.tab_layout_more);
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	/** A tap on a row (the rows act on touch, not click). */
	private void tap(int id) {
		tap(tabs.findViewById(id));
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the assertions see its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened() {
		// getNextStartedActivity removes the intent it returns, so each tap is matched with its
		// own started activity; with none started it returns null.
		return shadowOf(tabs).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void guestIsAskedToLogIn() {
		moreTab(false);
		assertEquals("游客 点击登录", text(R.id.user_name) + " " + text(R.id.user_status));
		// For a guest, each of these rows must lead to the login screen instead of its own page.
		for (int row : new int[] {R.id.user_main_people, R.id.user_main_comment, R.id.user_main_like}) {
			tap(row);
			assertEquals(LoginActivity.class.getName(), opened());
		}
		tap(R.id.user_unLogin);
		// For a guest the logout row must raise no confirm dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void userOpensCommentsAndFavouritesThenLogsOut() {
		moreTab(true);
		assertEquals("测试用户 已登录", text(R.id.user_name) + " " + text(R.id.user_status));
		tap(R.id.user_main_comment);
		assertEquals(UserCommentActivity.class.getName(), opened());
		tap(R.id.user_main_like);
		assertEquals(UserLikeActivity.class.getName(), opened());
		tap(R.id.user_unLogin);
		// Logout asks first, and only the confirmed dialog logs the user out.
		confirm();
		assertFalse(UserLogic.isLogin(app));
		// The header falls back to the guest texts without the tab being reopened.
		assertEquals("游客 点击登录", text(R.id.user_name) + " " + text(R.id.user_status));
	}

	@Test
	public void fontSizeIsKept() {
		moreTab(false);
		// With no stored choice, the size shows as the middle one.
		assertEquals("中", text(R.id.select_size));
		tap(R.id.user_word);
		// Picks the first item of the size list; it must then show as the big size and be stored
		// as 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("大", text(R.id.select_size));
		// The default 1 is read only when nothing is stored, so a result of 0 proves the choice
		// was written.
		assertEquals(0, app.getSharedPreferences("wordSize", Activity.MODE_PRIVATE).getInt("size", 1));
		// moreTab builds a new TabActivity, so the label now comes from the stored preference.
		moreTab(false);
		assertEquals("大", text(R.id.select_size));
	}

	@Test
	public void clearingTheCacheEmptiesTablesAndPictures() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		moreTab(false);
		// The same FinalDb the app uses for its cache, reached through CommonUtil.getLocalDb.
		FinalDb db = CommonUtil.getLocalDb(app);
		List<Class<?>> cached = List.of(Comment.class, DigitalResEntity.class, FlashImageInfo.class, NewsColumnEntity.class, NewsEntity.class);
		for (Class<?> c : cached) {
			// Gson turns "{}" into an instance of each class with default field values, and save
			// creates the table if needed and adds one row.
			db.save(new Gson().fromJson("{}", c));
		}
		// A file in the app's image cache directory, which the clean must delete.
		File picture = new File(LocalCacheUtil.getCacheImgDir(app), "CAPTURE_page.png");
		FileUtils.writeStringToFile(picture, "png", "UTF-8");
		tap(R.id.user_clean);
		confirm();
		// Also runs main-looper tasks due within the next two seconds, not only those due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (Class<?> c : cached) {
			// The class's simple name is the failure message, so a failed check names the table
			// that kept its rows.
			assertTrue(c.getSimpleName(), db.findAll(c).isEmpty());
		}
		assertFalse(picture.exists());
		assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
	}
}

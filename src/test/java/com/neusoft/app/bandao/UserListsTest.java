/*
 * Checks the my-comments and my-favourites screens against the news server. Each test first seeds
 * data by posting to the API as a freshly registered user, then builds the activity and polls
 * until its ListView holds the expected rows. Paging is driven by tapping the list's footer, and
 * the service tab by clicking tabService, which refills the same list. row reads a row through the
 * adapter, rows counts data rows without the header and footer, and touch sends a down and an up
 * event at a row, so dx 0 taps and a negative dx swipes left. opened pops the started intent and
 * returns the article it carries.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.activity.UserCommentActivity;
import com.neusoft.app.bandao.activity.UserLikeActivity;
import com.neusoft.app.bandao.entity.NewsEntity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15 and 16: my comments and my favourites, their tabs and pages, opening an article, a left swipe cancelling a favourite. */
public class UserListsTest extends AppTest {

	/**
	 * Set by registerAndLogIn to the new user's name, then used as the username in every seeding
	 * post.
	 */
	private String name;

	/** The texts of the list's data row (1 is the first; 0 is the pull header). */
	private static List<String> row(ListView list, int position) {
		// getView with no view to recycle builds a fresh row, so a row can be read whether or not
		// it is laid out on screen.
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static int rows(ListView list) {
		// Two entries carry no data: the pull header at position 0 and the footer the tests tap
		// for the next page. Ten comments thus give getCount() 12.
		return list.getCount() - 2;
	}

	/** A finger down on the shown row and up dx pixels further right (0: a tap). */
	private static void touch(ListView list, int position, int dx) {
		// Runs pending main-looper work first, so the list has laid out its children before
		// getChildAt is called.
		shadowOf(list.getContext().getMainLooper()).idle();
		// Children are indexed from the first visible position: with position 1 and first visible
		// 0 this is child 1, and a row that is off screen gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 300 ms after the down, at x + dx. touch(list, 1, -100) thus ends 100
		// px left of where it began, which makes it a left swipe.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** The article the activity opened. */
	private static NewsEntity opened(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The article travels under the extra key ServiceEntity, whichever tab it came from.
		return (NewsEntity) next.getSerializableExtra("ServiceEntity");
	}

	@Test
	public void myCommentsTabsPagesAndOpens() {
		// These credentials are expected to be rejected, so the comment screen must show the
		// server's bad-login message.
		logIn("9", "nobody", "pw", null);
		UserCommentActivity wrong = Robolectric.buildActivity(UserCommentActivity.class).setup().get();
		waitFor("the server's message", () -> texts(wrong.getWindow().getDecorView()).contains("用户名或密码错误"));

		name = registerAndLogIn();
		// Eleven comments on article 1113 are one more than a page of ten, so the footer tap must
		// bring exactly one more row.
		for (int i = 1; i <= 11; i++) {
			post(COMMENT_API + "public_app_android_post_comment", "detailId", "1113", "columnId", "101",
					"username", name, "password", "pw", "commentDescription", "我的评论" + i);
		}
		// One comment on 2102 in column 201, which the service tab is expected to list on its own.
		post(COMMENT_API + "public_app_android_post_comment", "detailId", "2102", "columnId", "201",
				"username", name, "password", "pw", "commentDescription", "服务评论");
		UserCommentActivity a = Robolectric.buildActivity(UserCommentActivity.class).setup().get();
		ListView list = a.findViewById(R.id.comment_listview);
		waitFor("my comments", () -> rows(list) == 10);
		// Newest first: row 1 holds the eleventh comment, and its first two texts are the topic
		// line and the comment itself.
		assertEquals(List.of("话题：[图书馆延长开放时间]", "我的评论11"), row(list, 1).subList(0, 2));
		tapFooter(list);
		waitFor("the next page", () -> rows(list) == 11);
		// Row 11, the last data row after paging, holds the oldest comment.
		assertEquals("我的评论1", row(list, 11).get(1));
		touch(list, 1, 0);
		NewsEntity article = opened(a);
		// Tapping row 1 opens the article the comment was posted on, identified by its id and page
		// URL.
		assertEquals("1113 http://www.newsportal.example/news/1113.html", article.getNewsId() + " " + article.getNewsUrl());

		// The same ListView is refilled for the service tab, so list stays valid after the switch.
		a.findViewById(R.id.tabService).performClick();
		waitFor("my service comments", () -> rows(list) == 1);
		assertEquals(List.of("话题：[公交线路查询]", "服务评论"), row(list, 1).subList(0, 2));
	}

	@Test
	public void myFavouritesTabsPagesOpensAndLeftSwipeCancels() {
		name = registerAndLogIn();
		// Eleven news articles and one service article: ten news rows fill the first page, the
		// eleventh comes by paging, and 2101 waits on the service tab.
		for (String id : List.of("1101", "1102", "1103", "1104", "1105", "1106", "1107", "1108", "1109", "1110", "1111", "2101")) {
			post("api.php?op=add_app_favorite", "detailId", id, "username", name, "password", "pw");
		}
		UserLikeActivity a = Robolectric.buildActivity(UserLikeActivity.class).setup().get();
		ListView list = a.findViewById(R.id.like_listview);
		waitFor("my favourites", () -> rows(list) == 10);
		// The server adds each favourite at the front, so row 1 should be the last news article
		// posted, 1111, and row 11 after paging should be the first, 1101.
		assertEquals("本地企业获国家科技奖", row(list, 1).get(0));
		tapFooter(list);
		waitFor("the next page", () -> rows(list) == 11);
		assertEquals("市政府召开全市经济工作会议", row(list, 11).get(0));
		a.findViewById(R.id.tabService).performClick();
		waitFor("my service favourites", () -> rows(list) == 1);
		assertEquals("水电燃气缴费指南", row(list, 1).get(0));
		touch(list, 1, 0);
		// A tap (dx 0) on the single service row opens 2101.
		assertEquals("2101", opened(a).getNewsId());

		// The same row again, now with dx -100. The left swipe must raise the cancel question,
		// which is read without any further looper run.
		touch(list, 1, -100);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消该条收藏？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The message confirming the cancel must appear in the window before the list is checked.
		waitFor("the cancel", () -> texts(a.getWindow().getDecorView()).contains("已取消收藏"));
		assertEquals(0, rows(list));
		// Asks the member API for type 2 favourites directly, so the cancel is checked on the
		// server and not only in the list.
		assertFalse(post(MEMBER_API + "public_app_android_favorite", "username", name, "password", "pw", "type", "2")
				.contains("2101"));
	}
}

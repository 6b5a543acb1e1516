/*
 * Comment-list tests. Each case opens NewsCommentActivity as the app does, from
 * NewsDetailActivity's comment button, then reads the rows back through ServiceCommentAdapter and
 * labels each by its section header's drawable. They check the hot-then-newest order and the empty
 * placeholder, and that an article not taking comments only toasts success. On article 1113 they
 * check paging, the posting dialog's draft and empty-text rules, the result that refreshes the
 * article page's count, and likes reaching the server.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.neusoft.app.bandao.activity.NewsCommentActivity;
import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.adapter.ServiceCommentAdapter;
import com.neusoft.app.bandao.entity.NewsEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 7 (the comment list's sections and empty placeholder, paging, posting from the dialog, likes) and 6 (the page's comment count). */
public class CommentTest extends AppTest {

	/**
	 * Static, so it outlives the per-test instance JUnit creates; the 12 posts happen once,
	 * because repeating them would change the counts the tests assert.
	 */
	private static boolean seeded;

	/** Once: 12 comments on 1113 (two pages). */
	@Before
	public void seed() {
		if (!seeded) {
			for (int i = 1; i <= 12; i++) {
				post(COMMENT_API + "public_app_android_post_comment", "detailId", "1113", "columnId", "101", "commentDescription", "评论" + i);
			}
			seeded = true;
		}
	}

	private NewsDetailActivity detail;
	private Intent toComments;

	/** Opens the article's comments from its detail page's comment button, as the app does. */
	private NewsCommentActivity open(String newsId, String canComment) {
		NewsEntity article = new Gson().fromJson("{\"newsId\":\"" + newsId + "\",\"columnId\":\"101\",\"canComment\":\"" + canComment + "\",\"newsType\":\"1\","
				+ "\"newsUrl\":\"http://www.newsportal.example/news/" + newsId + ".html\"}", NewsEntity.class);
		// The article goes in as the "ServiceEntity" extra, built with Gson from JSON.
		detail = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("ServiceEntity", article)).setup().get();
		detail.findViewById(R.id.layout_btn_comment).performClick();
		// Kept in a field because a later step sends the comment screen's result back to detail
		// with this same intent.
		toComments = shadowOf(detail).getNextStartedActivity();
		NewsCommentActivity c = Robolectric.buildActivity(NewsCommentActivity.class, toComments).setup().get();
		waitFor("the comments", () -> c.findViewById(R.id.comment_layout).isShown());
		return c;
	}

	/** The comment count on the article's page. */
	private static int pageCount(String newsId) {
		// Fetches the page through post with no form and reads the first number inside the
		// comment_count element; assertTrue fails the test if the page has none.
		Matcher m = Pattern.compile("id=\"comment_count\">(\\d+)<").matcher(post("news/" + newsId + ".html"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Each row's comment text after its section header: 热门 (redu) or 最新 (zuixin). */
	private static List<String> rows(NewsCommentActivity c) {
		StickyListHeadersListView list = c.findViewById(R.id.service_comment_list);
		ServiceCommentAdapter a = (ServiceCommentAdapter) list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// The section comes from the header background's resource id: redu marks hot rows,
			// zuixin marks newest rows, and anything else shows as "?".
			int header = shadowOf(a.getHeaderView(i, null, list).findViewById(R.id.text1).getBackground()).getCreatedFromResId();
			View row = a.getView(i, null, list);
			// Rows holding a real comment have comment_detail; the placeholder row has
			// comment_null instead.
			TextView text = row.findViewById(R.id.comment_detail) != null ? row.findViewById(R.id.comment_detail) : row.findViewById(R.id.comment_null);
			out.add((header == R.drawable.redu ? "热门 " : header == R.drawable.zuixin ? "最新 " : "? ") + text.getText());
		}
		return out;
	}

	@Test
	public void hotThenNewestSectionsAndEmptyPlaceholder() {
		assertEquals(List.of("热门 会议内容很实在，期待落实。", "热门 希望多关注民生。", "热门 说得好。", "最新 第一次在这里留言。",
				"最新 说得好。", "最新 希望多关注民生。", "最新 支持！", "最新 会议内容很实在，期待落实。"), rows(open("1101", "1")));
		// An article with no comments still shows one placeholder row under each header.
		assertEquals(List.of("热门 暂无评论", "最新 暂无评论"), rows(open("1110", "1")));
	}

	@Test
	public void articleTakingNoCommentsOnlyToastsSuccess() {
		int before = pageCount("1114");
		// canComment is "0": the dialog still posts and toasts, but pageCount shows the server's
		// count unchanged.
		open("1114", "0").findViewById(R.id.comment_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.comment_editText)).setText("写得好");
		tap(dialog.findViewById(R.id.comment_commit));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertFalse("the loading dialog is closed", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before, pageCount("1114"));
	}

	@Test
	public void pagesPostsFromDialogAndLikes() {
		int before = pageCount("1113");
		NewsCommentActivity c = open("1113", "1");
		// 3 hot rows plus the first 10 newest, so the newest section starts at index 3 with the
		// last seeded comment.
		assertEquals(13, rows(c).size());
		assertEquals("最新 评论12", rows(c).get(3));
		ListView list = ((StickyListHeadersListView) c.findViewById(R.id.service_comment_list)).getWrappedList();
		list.smoothScrollToPosition(list.getCount() - 1);
		// Idles in 100 ms steps, at most 50 times, while the smooth scroll runs and the count is
		// still 13; waitFor then covers the reply.
		for (int i = 0; i < 50 && rows(c).size() == 13; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		waitFor("the next page", () -> rows(c).size() == 15);
		// The second page brings the remaining two seeded comments: 13 + 2 = 15.
		assertEquals(List.of("最新 评论2", "最新 评论1"), rows(c).subList(13, 15));

		c.findViewById(R.id.comment_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = dialog.findViewById(R.id.comment_editText);
		// The first commit has an empty box and the second has only spaces; neither may close the
		// dialog.
		tap(dialog.findViewById(R.id.comment_commit));
		text.setText("   ");
		tap(dialog.findViewById(R.id.comment_commit));
		assertTrue("an empty comment is not committed", dialog.isShowing());
		text.setText("写得好");
		// Cancel closes the dialog but must keep the typed text for the next opening.
		dialog.findViewById(R.id.comment_cancel).performClick();
		assertFalse(dialog.isShowing());
		c.findViewById(R.id.comment_layout).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("the draft is kept", "写得好", ((EditText) dialog.findViewById(R.id.comment_editText)).getText().toString());
		tap(dialog.findViewById(R.id.comment_commit));
		waitFor("the new comment", () -> rows(c).get(3).equals("最新 写得好"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// Back on the article, its page brings the comment count up to date.
		c.findViewById(R.id.btn_return).performClick();
		// Relays the comment screen's result code to the detail activity, as if that screen had
		// returned.
		shadowOf(detail).receiveResult(toComments, shadowOf(c).getResultCode(), null);
		assertEquals("javascript:refresh_comment()", shadowOf((WebView) detail.findViewById(R.id.service_webview)).getLastLoadedUrl());
		// The server count rises by exactly the one comment posted from the dialog.
		assertEquals(before + 1, pageCount("1113"));

		list.setSelection(0);
		waitFor("the top row", () -> list.getFirstVisiblePosition() == 0);
		View like = c.findViewById(R.id.comment_image);
		TextView zan = ((View) like.getParent()).findViewById(R.id.comment_zan);
		// The count changes as soon as the icon is tapped; waitFor then checks that the server
		// stored the like on 评论1.
		assertEquals("0", zan.getText().toString());
		like.performClick();
		assertEquals("1", zan.getText().toString());
		waitFor("the like on the server", () -> post(COMMENT_API + "public_app_android_comment_list", "detailId", "1113")
				.contains("\"commentDescription\":\"评论1\",\"zanNum\":1"));
	}
}

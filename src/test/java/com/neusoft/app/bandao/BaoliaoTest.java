/*
 * Checks the report tab. With a user logged in, PostingWebView records the url and form body the
 * tab posts. The WebChromeClient's file chooser is driven through a chooser intent whose result
 * must reach the page's callback unchanged, for both file and content addresses. A second test
 * starts offline, waits for the retry view, and after online() a tap on that view loads the page.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.neusoft.app.bandao.activity.TabActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Job 11: the 爆料 tab posts the first report channel's page with the user's credentials; retry view; upload chooser. */
@Config(shadows = BaoliaoTest.PostingWebView.class)
public class BaoliaoTest extends AppTest {

	/** Robolectric's WebView, also keeping what postUrl was given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Null until postUrl is called, which is what the first test waits for.
		 */
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// Only records the arguments; the superclass method is not called.
			this.url = url;
			this.data = data;
		}
	}

	/** The device's media store, which scans the camera's file:// output when a chooser starts. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is called, it answers with the same content address under
			// EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void postsFirstChannelWithCredentialsAndOffersUploadChooser() {
		// The password holds + and &, which must arrive as %2B and %26 so the form's field
		// boundaries survive.
		logIn("1", "test", "12+34&56", "测试用户");
		TabActivity tabs = openTab(R.id.tab_layout_baoliao);
		WebView web = tabs.findViewById(R.id.baoliao_webView);
		PostingWebView posted = Shadow.extract(web);
		waitFor("the report page", () -> posted.url != null);
		assertTrue(tabs.findViewById(R.id.baoliao_layout).isShown());
		assertEquals("https://www.newsportal.example/baoliao/1", posted.url);
		// Only the credential values are encoded; the forward value's colon and slashes appear as
		// written.
		assertEquals("dosubmit=1&forward=http://www.newsportal.example/baoliao/1&username=test&password=12%2B34%2656", new String(posted.data));

		// Registered under the "media" authority before the first chooser opens.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Uri[] picked = new Uri[1];
		// The lambda plays the page's upload callback; picked[0] receives whatever address the
		// activity result delivers.
		posted.getWebChromeClient().openFileChooser(uri -> picked[0] = uri, "image/*", "");
		Intent chooser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri photo = Uri.parse("file:///sdcard/photo.jpg");
		shadowOf(tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(photo, picked[0]);
		// a picker whose provider gives no file path keeps its content address
		posted.getWebChromeClient().openFileChooser(uri -> picked[0] = uri, "image/*", "");
		chooser = shadowOf(tabs).getNextStartedActivity();
		Uri doc = Uri.parse("content://media/external/images/media/7");
		shadowOf(tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
		assertEquals(doc, picked[0]);
	}

	@Test
	public void failureShowsRetryViewAndTapRetries() {
		// Goes offline before the tab opens, so the very first load fails.
		offline();
		TabActivity tabs = openTab(R.id.tab_layout_baoliao);
		View fail = shownTab(tabs).getView().findViewById(R.id.load_fail);
		waitFor("the retry view", fail::isShown);
		online();
		// online() runs first, so the reload triggered by the retry tap can reach the server.
		fail.performClick();
		waitFor("the report page", () -> tabs.findViewById(R.id.baoliao_layout).isShown());
	}
}

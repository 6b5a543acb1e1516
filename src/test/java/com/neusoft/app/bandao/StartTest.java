/*
 * Runs the launcher MainActivity, which saves the splash picture url in the local database and
 * starts TabActivity. The test builds the tabs from that started intent and waits for the first
 * news page. It prints the column names and titles and checks there are ten titles. A second
 * MainActivity then shows the picture from the saved url.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.neusoft.app.bandao.activity.MainActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.entity.FlashImageInfo;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher's splash opens the tabs and next time shows the cached picture; also the README's start command, printing the news tab. */
public class StartTest extends AppTest {

	@Test
	public void splashCachesPictureThenOpensNewsTab() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The url is saved off the test thread, so the test waits for the row to appear.
		waitFor("the splash picture url", () -> !CommonUtil.getLocalDb(splash).findAll(FlashImageInfo.class).isEmpty());
		assertEquals("http://www.newsportal.example/img/480x800/splash.png",
				CommonUtil.getLocalDb(splash).findAll(FlashImageInfo.class).get(0).getPicUrl());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
		View columns = tabs.findViewById(R.id.news_column_listview);
		waitFor("the news list", () -> tabs.findViewById(R.id.news_listview) != null
				&& ((ListView) tabs.findViewById(R.id.news_listview)).getCount() > 10);
		ListView list = (ListView) tabs.findViewById(R.id.news_listview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// instanceof skips header and footer positions, whose items are not NewsEntity.
			if (list.getItemAtPosition(i) instanceof NewsEntity) {
				titles.add(((NewsEntity) list.getItemAtPosition(i)).getNewsTitle());
			}
		}
		// Printed as the README's start command shows them.
		System.out.println("新闻 columns: " + texts(columns));
		System.out.println("first titles: " + titles);
		assertEquals(10, titles.size());
		assertTrue(texts(columns).contains("要闻"));

		// The next start shows the picture at the cached url.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The picture is the first child of the content frame.
		ImageView picture = (ImageView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("the cached splash picture", () -> picture.getDrawable() != null);
	}
}

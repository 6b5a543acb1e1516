package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.entity.NewsEntity;

import java.util.List;

import org.junit.Test;
import org.kymjs.aframe.ui.widget.HorizontalListView;
import org.kymjs.aframe.ui.widget.KJListView;

/** Job 10: the 服务 tab's columns with their icons, the first column's list, and opening an item. */
public class ServiceTest extends AppTest {

	@Test
	public void columnsWithIconsListAndDetail() {
		TabActivity tabs = openTab(R.id.tab_layout_fuwu);
		waitFor("the service list", () -> tabs.findViewById(R.id.service_listview) != null
				&& texts(tabs.findViewById(R.id.service_listview)).contains("水电燃气缴费指南"));
		HorizontalListView columns = tabs.findViewById(R.id.service_column_listview);
		assertEquals(List.of("便民服务", "生活资讯", "办事指南"), texts(columns));
		int[] icons = {R.drawable.service_travel_selector, R.drawable.service_eat_selector, R.drawable.service_shop_selector};
		for (int i = 0; i < icons.length; i++) {
			View icon = columns.getChildAt(i).findViewById(R.id.service_column_image);
			assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
		}

		KJListView list = tabs.findViewById(R.id.service_listview);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2101", ((NewsEntity) next.getSerializableExtra("ServiceEntity")).getNewsId());
	}
}

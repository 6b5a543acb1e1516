/*
 * Checks the service tab, both through TabActivity and through ServiceLogic directly. The UI test
 * waits for the first column's list, then compares the column names and each icon's drawable
 * resource. It then clicks a row and reads the NewsEntity passed to NewsDetailActivity. The logic
 * test fires the column and list requests back to back on one ServiceLogic. It collects replies in
 * a map keyed by status, so each reply must carry its own request's status.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.neusoft.app.bandao.activity.NewsDetailActivity;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.logic.ServiceLogic;
import com.neusoft.app.bandao.logic.ServiceLogic.ServiceLogicStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.kymjs.aframe.ui.widget.HorizontalListView;
import org.kymjs.aframe.ui.widget.KJListView;
import org.robolectric.RuntimeEnvironment;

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
			// The strip's children follow the column order, so child i gets icon i.
			View icon = columns.getChildAt(i).findViewById(R.id.service_column_image);
			// getCreatedFromResId gives the resource the background drawable was inflated from.
			assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
		}

		KJListView list = tabs.findViewById(R.id.service_listview);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The started intent carries the row's entity under ServiceEntity; 2101 is the id expected
		// for that row.
		assertEquals("2101", ((NewsEntity) next.getSerializableExtra("ServiceEntity")).getNewsId());
	}

	@Test
	public void eachReplyKeepsTheStatusOfItsRequest() {
		// Keyed by status: if both replies came with the same status, one would replace the other
		// and the size would stay at 1.
		Map<ServiceLogicStatus, List<?>> replies = new HashMap<ServiceLogicStatus, List<?>>();
		ServiceLogic logic = new ServiceLogic(RuntimeEnvironment.getApplication());
		logic.setmLogicHandler(new ServiceLogic.ServiceLogicHandler() {
			public <T> void onLoadDataFinish(ServiceLogicStatus status, List<T> data, int code, String msg, String nextRecord) {
				// Only status and data are kept; code, message and next record play no part here.
				replies.put(status, data);
			}
		});
		NewsColumnEntity column = new Gson().fromJson("{\"columnId\":\"201\"}", NewsColumnEntity.class);
		// the list is asked for before the columns' reply arrives
		logic.getServiceColumnByNet();
		logic.getServiceList(column, "", 10);
		waitFor("both replies", () -> replies.size() == 2);
		// The first column of the column reply.
		assertEquals("便民服务", ((NewsColumnEntity) replies.get(ServiceLogicStatus.StatusLoadColumn).get(0)).getColumnName());
		assertEquals("水电燃气缴费指南", ((NewsEntity) replies.get(ServiceLogicStatus.StatusLoadList).get(0)).getNewsTitle());
	}
}

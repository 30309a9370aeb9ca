/*
 * Drives the bus line screens under Robolectric: the hub's tabs, line search, the line detail
 * screen with its stations, graph, map and live buses, saving a favourite and sending a complaint.
 * An activity opened by another is not started automatically; each test reads the recorded intent
 * with BusScreens.next or forResult and starts the activity from it with start, returning results
 * by hand where the caller waits for one. State passes through the BusManager singleton, since the
 * selected line and the soi list are set before a detail screen opens. A login through BusTests
 * gates the favourite and complaint actions, and answers from the server are awaited.
 */
package com.syvezo.bus.activity;

import static com.syvezo.bus.BusTests.ok;
import static com.syvezo.bus.activity.BusScreens.find;
import static com.syvezo.bus.activity.BusScreens.forResult;
import static com.syvezo.bus.activity.BusScreens.next;
import static com.syvezo.bus.activity.BusScreens.start;
import static com.syvezo.bus.activity.BusScreens.tap;
import static com.syvezo.bus.activity.BusScreens.typed;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.syvezo.TestServers;
import com.syvezo.bus.BusTests;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusFavorite;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.views.BusLineGraphView;
import com.syvezo.bus.views.BusLineOverlay;
import com.syvezo.bus.views.BusMapOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusLineScreensTest {

	private BusManager bus;

	@Before
	public void setUp() throws Exception {
		bus = BusTests.reset();
	}

	/** the line's detail screen, opened as the station and plan screens open it */
	private BusLineDetailActivity openLine(String id, Intent intent) throws Exception {
		// The line is fetched and awaited through ok, so it is already selected in the manager
		// when the detail activity is created.
		bus.setSelectedLine(BusTests.<BusLine> ok(cb -> bus.getCachedBusLineDetail(id, cb)));
		return start(BusLineDetailActivity.class, intent);
	}

	private static ListView stations(BusLineDetailActivity detail) {
		return (ListView) detail.findViewById(R.id.bus_line_detail_station_list);
	}

	@Test
	public void hubOpensWithFiveTabsAndItsLineTabOpensTheLineSearch() {
		BusActivity hub = start(BusActivity.class, new Intent());
		TabHost tabs = (TabHost) hub.findViewById(R.id.tabhost);
		List<String> labels = new ArrayList<String>();
		// Tab tags are collected by switching to each of the five tabs in turn, so the list
		// follows the hub's tab order.
		for (int i = 0; i < 5; i++) {
			tabs.setCurrentTab(i);
			labels.add(tabs.getCurrentTabTag());
		}
		assertEquals(Arrays.asList("换乘", "站点", "线路", "收藏", "更多"), labels);
		// Each id belongs to a different tab's content, and all of them are found from the hub
		// itself.
		for (int id : new int[] { R.id.bus_route_search_btn, R.id.bus_station_history_list, R.id.bus_favorite_list,
				R.id.bus_alarm_btn }) {
			assertNotNull(hub.findViewById(id));
		}
		// Clicking the line tab's search field launches the line search, which next asserts was
		// started.
		hub.findViewById(R.id.bus_line_fragment).findViewById(R.id.search_edit).performClick();
		next(hub, BusLineSearchActivity.class);
	}

	@Test
	public void lineTabListsOpenedLinesLatestFirstOpensAndClearsThem() throws Exception {
		BusActivity hub = start(BusActivity.class, new Intent());
		View tab = hub.findViewById(R.id.bus_line_fragment);
		// The order matters: history lists the most recent line first, so opening "3" and then "2"
		// puts 2路 on top.
		for (String name : new String[] { "3", "2" }) { // each through the line search that the tab starts
			tab.findViewById(R.id.search_edit).performClick();
			// The search is started for a result, and the recorded intent is kept so that
			// RESULT_OK can be handed back to the hub after the search finishes.
			IntentForResult started = forResult(hub);
			BusLineSearchActivity search = start(BusLineSearchActivity.class, started.intent);
			((EditText) search.findViewById(R.id.search_edit)).setText(name);
			typed();
			ListView results = (ListView) search.findViewById(R.id.result_list);
			await(() -> results.getCount() > 0);
			// Picking the first result makes the search screen finish; the hub only hears of it
			// through receiveResult below.
			results.performItemClick(null, 0, 0);
			await(search::isFinishing);
			shadowOf(hub).receiveResult(started.intent, Activity.RESULT_OK, null);
		}
		ListView history = (ListView) tab.findViewById(R.id.bus_line_history_list);
		assertEquals(3, history.getCount()); // two lines and the clear row
		// Row 0 is the most recent line (2路), row 1 is 3路 and row 2 is the clear row.
		assertEquals("2路", text(history.getAdapter().getView(0, null, history).findViewById(R.id.bus_line_name)));
		// Tapping the 3路 row opens its detail screen and makes it the manager's selected line.
		history.performItemClick(null, 1, 1);
		next(hub, BusLineDetailActivity.class);
		assertEquals("3路", bus.getSelectedLine().getLineName());
		// Tapping the clear row empties both the visible list and the history the manager keeps.
		history.performItemClick(null, 2, 2);
		assertEquals(0, history.getCount());
		assertTrue(bus.getBusLineHistory().isEmpty());
	}

	@Test
	public void lineFoundByNameOpensItsStationsGraphAndLiveBuses() throws Exception {
		BusLineSearchActivity search = start(BusLineSearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.search_edit)).setText("2路");
		typed();
		ListView results = (ListView) search.findViewById(R.id.result_list);
		// The name matches two lines, and row 0 shows the two end stations of its line.
		await(() -> results.getCount() == 2);
		assertEquals("湖南科技大学 --- 湘江大桥", text(results.getAdapter().getView(0, null, results).findViewById(R.id.bus_line_detail)));
		results.performItemClick(null, 0, 0);
		await(search::isFinishing);
		// The detail screen is started from the intent the search screen launched before
		// finishing.
		BusLineDetailActivity detail = start(BusLineDetailActivity.class, next(search, BusLineDetailActivity.class));

		assertEquals("2路(湖南科技大学-湘江大桥)", text(detail.getWindow().getDecorView().findViewById(R.id.bus_line_title)));
		// the first poll of the line's two buses reaches the station list, the graph and the bus list
		ListView stations = stations(detail);
		// Each station row's arrival text is reduced to its digits and parsed, so a row without
		// any digit would make parseInt throw; the ten numbers add up to 2, one for each bus.
		int coming = 0;
		for (int i = 0; i < 10; i++) {
			View row = stations.getAdapter().getView(i, null, stations);
			coming += Integer.parseInt(text(row.findViewById(R.id.bus_line_detail_station_intime)).replaceAll("\\D", ""));
		}
		assertEquals(2, coming);
		// The graph holds the very same BusLine object that the manager has selected, not a copy.
		assertSame(bus.getSelectedLine(), ((BusLineGraphView) detail.findViewById(R.id.bus_line_graph)).getBusLine());
		// The bus list is the first ListView found inside the bus tab.
		ListView buses = (ListView) find(detail.findViewById(R.id.bus_line_detail_bus_tab), v -> v instanceof ListView);
		assertEquals(2, buses.getCount());
	}

	@Test
	public void lineDetailOpensItsMapAndTurnsToTheOtherDirection() throws Exception {
		BusLineDetailActivity detail = openLine("101", new Intent());
		View screen = detail.getWindow().getDecorView();
		tap(screen, "地图");
		BusLineMapActivity map = start(BusLineMapActivity.class, next(detail, BusLineMapActivity.class));
		assertEquals("1路", text(map.getWindow().getDecorView().findViewById(R.id.bus_line_title)));
		List<Overlay> layers = ((MapView) map.findViewById(R.id.bmapView)).getOverlays();
		// The map's overlays are checked by position: the line path at index 1 and the markers at
		// index 2, with index 0 left unchecked.
		assertTrue(layers.get(1) instanceof BusLineOverlay && layers.get(2) instanceof BusMapOverlay);

		tap(screen, "反向");
		await(() -> "102".equals(bus.getSelectedLine().getId()));
		assertEquals("1路(湘潭东-湘潭大学)", text(screen.findViewById(R.id.bus_line_title)));
		ListView stations = stations(detail);
		assertEquals("湘潭东", text(stations.getAdapter().getView(0, null, stations).findViewById(R.id.bus_line_detail_station_name)));
		assertEquals("102", ((BusLineGraphView) detail.findViewById(R.id.bus_line_graph)).getBusLine().getId());
	}

	@Test
	public void lineIsSavedAsAFavouriteOnlyWhenLoggedIn() throws Exception {
		BusLineDetailActivity detail = openLine("101", new Intent());
		View screen = detail.getWindow().getDecorView();
		// Without a login, a toast appears and no screen is started.
		tap(screen, "收藏");
		assertEquals("请先登录再收藏", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());

		BusTests.logIn();
		tap(screen, "收藏");
		BusFavoriteSettingActivity setting = start(BusFavoriteSettingActivity.class,
				next(detail, BusFavoriteSettingActivity.class));
		View form = setting.getWindow().getDecorView();
		// The form opens with the line's last station as the place to get off, which is saved
		// below as station 9.
		assertEquals("湘潭东", text(form.findViewById(R.id.get_off_station)));
		form.findViewById(R.id.get_on_station).performClick();
		PopupWindow wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) find(wheel.getContentView(), v -> v instanceof WheelView)).setCurrentItem(2);
		wheel.getContentView().findViewById(com.syvezo.common.R.id.confirm_btn).performClick();
		assertEquals("火车站", text(form.findViewById(R.id.get_on_station)));
		((EditText) form.findViewById(R.id.bus_favorite_name)).setText("work");
		tap(form, "收藏");
		await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		BusFavorite saved = bus.getAllBusFavoriteInDB().get(0);
		assertEquals("work", saved.getFavoriteTag());
		assertEquals(2, saved.getGetOnStationNum());
		assertEquals(9, saved.getGetOffStationNum());
		ok(cb -> bus.deleteMultiBusFavorite(Arrays.asList(saved.getId()), cb)); // the server keeps favourites for later tests
	}

	@Test
	public void complaintNeedsALoginAndSomeText() throws Exception {
		BusLineDetailActivity detail = openLine("101", new Intent());
		ListView stations = stations(detail);
		// Row 10 comes after the ten stations and is the row that holds the complaint button.
		View complain = stations.getAdapter().getView(10, null, stations).findViewById(R.id.bus_line_error_btn);
		complain.performClick();
		assertEquals("请先登录再投诉", ShadowToast.getTextOfLatestToast());

		BusTests.logIn();
		complain.performClick();
		BusComplaintEditActivity edit = start(BusComplaintEditActivity.class, next(detail, BusComplaintEditActivity.class));
		View form = edit.getWindow().getDecorView();
		assertEquals("1路", text(form.findViewById(R.id.bus_complaint_title)));
		EditText content = (EditText) form.findViewById(R.id.bus_complaint_content);
		// Text made only of spaces counts as empty: the field shows an error and the screen stays
		// open.
		content.setText("  ");
		tap(form, "提交");
		assertEquals("此项不能为空", content.getError().toString());
		assertFalse(edit.isFinishing());
		content.setText("宝塔路口站牌已迁到路对面");
		tap(form, "提交");
		await(edit::isFinishing);
		// The text in the last request body shows that the complaint reached the server.
		assertTrue(TestServers.rest.lastRequest().body.contains("宝塔路口站牌已迁到路对面"));
	}

	@Test
	public void aStationTheLineLacksLeavesGetOnAndOffFreeToChoose() throws Exception {
		// a favourite whose get-on station is no longer on the line, as the favourites tab opens it
		bus.getSoiList().addAll(Arrays.asList(-1, 5));
		BusLineDetailActivity detail = openLine("101", new Intent().putExtra("favorite", true));
		// Opened from a favourite, the screen hides its favourite button.
		assertEquals(View.GONE, detail.findViewById(R.id.bus_line_favorite_btn).getVisibility());

		ListView stations = stations(detail);
		// Tapping station 2 replaces the whole list with [2], dropping the 5 as well, and that row
		// shows the get-on marker.
		stations.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(2), bus.getSoiList());
		assertEquals(View.VISIBLE, stations.getAdapter().getView(2, null, stations).findViewById(R.id.station_on_img)
				.getVisibility());
	}
}

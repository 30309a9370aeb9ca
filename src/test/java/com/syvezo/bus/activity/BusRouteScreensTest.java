/*
 * Robolectric tests that drive the bus route tab of the hub screen end to end: pick a start and an
 * end, search, then open the plan list, a plan's steps, its SMS text, its map and a line's detail.
 * Each test starts from a fresh BusManager and a newly started BusActivity. Started screens are
 * followed with BusScreens.next or forResult and launched by hand with their intents, so each
 * screen runs only after the one before has handed it an intent. Results from picker screens come
 * back through receiveResult on the hub, as onActivityResult would deliver them.
 */
package com.syvezo.bus.activity;

import static com.syvezo.bus.activity.BusScreens.forResult;
import static com.syvezo.bus.activity.BusScreens.next;
import static com.syvezo.bus.activity.BusScreens.rebuildView;
import static com.syvezo.bus.activity.BusScreens.start;
import static com.syvezo.bus.activity.BusScreens.tap;
import static com.syvezo.bus.activity.BusScreens.typed;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.BusTests;
import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.activity.PoiInputMapActivity;
import com.syvezo.common.model.Region;
import com.syvezo.common.utils.CityManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusRouteScreensTest {

	/**
	 * Shared manager the screens read and write; tests check its selected plan, selected line and
	 * list after navigation.
	 */
	private BusManager bus;
	private BusActivity hub;
	/**
	 * The route fragment's view inside the hub; the field, search button and history list are all
	 * looked up under it.
	 */
	private View tab;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the hub starts, so the hub is built against fresh manager state.
		bus = BusTests.reset();
		// Runs main-looper work that is already queued before the hub is created.
		shadowOf(Looper.getMainLooper()).idle();
		hub = start(BusActivity.class, new Intent());
		tab = hub.findViewById(R.id.bus_route_fragment);
	}

	/** picks an end of the route on the place search screen the field opens */
	private void searchPlace(int field, String key) {
		// Each end field holds its own search_edit, so the field id picks which end is filled.
		tab.findViewById(field).findViewById(R.id.search_edit).performClick();
		// Takes the started intent off both started lists, so a later next(hub, ...) sees only the
		// route search.
		IntentForResult opened = forResult(hub);
		RouteSearchPoiActivity search = start(RouteSearchPoiActivity.class, opened.intent);
		((EditText) search.findViewById(R.id.search_edit)).setText(key);
		// Waits past the search delay so the typed key has produced results before row 0 is
		// clicked.
		typed();
		((ListView) search.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
		// Feeds the search screen's result intent back to the hub under the request that opened
		// it, which fills the field.
		shadowOf(hub).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
	}

	@Test
	public void serverPlansFromAPlaceToAPointOnTheMapOpenTheirStepsMapSmsAndLine() throws Exception {
		searchPlace(R.id.bus_transfer_start, "八一路口");
		// The end is taken from the map picker rather than a search, so this route mixes a
		// searched place with a map point.
		tab.findViewById(R.id.bus_transfer_end).findViewById(R.id.search_map_btn).performClick();
		IntentForResult onMap = forResult(hub);
		PoiInputMapActivity picker = start(PoiInputMapActivity.class, onMap.intent);
		// Confirms without moving the map, so the picked point is whatever the picker starts on.
		picker.findViewById(R.id.poi_confirm_btn).performClick();
		shadowOf(hub).receiveResult(onMap.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The search button runs only once both ends have been set by the two results above.
		tab.findViewById(R.id.bus_route_search_btn).performClick();

		// Xiangtan's bus module says transfertype "1": the app's server plans the routes
		BusRouteResultActivity2 results = start(BusRouteResultActivity2.class, next(hub, BusRouteResultActivity2.class));
		ListView routes = (ListView) results.findViewById(R.id.bus_route_list);
		// The plans come from a server call, so the list is empty until the answer arrives.
		await(() -> routes.getCount() > 0);
		assertEquals("1路", text(routes.getAdapter().getView(0, null, routes).findViewById(R.id.bus_route_name)));
		routes.performItemClick(null, 0, 0);
		// Clicking the first plan starts the steps screen, which is followed and then started by
		// hand.
		BusRoutePlanActivity2 plan = start(BusRoutePlanActivity2.class, next(results, BusRoutePlanActivity2.class));
		View screen = plan.getWindow().getDecorView();
		ListView steps = (ListView) plan.findViewById(R.id.bus_route_plan_list);
		assertEquals(5, steps.getCount()); // start, walk, 1路, walk, end

		tap(screen, "短信");
		Intent sms = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body is built from the ride step: the line, the number of stops (2) and where to
		// get off.
		assertTrue(sms.getStringExtra("sms_body").contains("乘坐1路，经过2站，到达宝塔路口"));
		tap(screen, "地图");
		BusRoutePlanMapActivity2 map = start(BusRoutePlanMapActivity2.class, next(plan, BusRoutePlanMapActivity2.class));
		// Two overlays on the plan map; the test checks only the count.
		assertEquals(2, ((MapView) map.findViewById(R.id.bmapView)).getOverlays().size());

		// Row 2 is the 1路 ride row in the five rows counted above, so it opens that line's detail.
		steps.performItemClick(null, 2, 2);
		// The line detail starts only after an asynchronous step, so the test waits until some
		// start is recorded.
		await(() -> shadowOf(plan).peekNextStartedActivity() != null);
		next(plan, BusLineDetailActivity.class);
		// The manager holds [3, 5] for this ride once the detail screen has been reached.
		assertEquals(Arrays.asList(3, 5), bus.getSoiList());
	}

	@Test
	public void placeHistoryListsEachPlaceOnceWhenTheTabIsBuiltAgain() throws Exception {
		searchPlace(R.id.bus_transfer_start, "八一路口");
		// Detaching and attaching the fragment runs its view creation a second time over the same
		// history.
		rebuildView(hub, R.id.bus_route_fragment);
		// One copy of the place gives 5 rows; a second copy would make 6.
		assertEquals(5, ((ListView) tab.findViewById(R.id.poi_history_list)).getCount()); // 3 headers, the place, clear row
	}

	@Test
	public void baiduPlansFromMyLocationToAPlaceOpenTheirStepsSmsAndMap() throws Exception {
		// a city whose bus module leaves the planning to Baidu
		Region region = CityManager.getInstance().mSelectedRegion;
		// Rewrites the region's functions JSON text so the bus module reports transfertype "0",
		// and the Baidu result and plan screens are started instead of the ones ending in 2.
		region.setFunctions(region.getFunctions().replace("\"transfertype\":\"1\"", "\"transfertype\":\"0\""));
		((ListView) tab.findViewById(R.id.poi_history_list)).performItemClick(null, 2, 2);
		// Item 2 of the history list opens a dialog; its first item sets my location as the start.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // my location as the start
		searchPlace(R.id.bus_transfer_end, "湘潭站");
		tab.findViewById(R.id.bus_route_search_btn).performClick();

		// Without the 2 suffix: the Baidu plan screens, not the server ones.
		BusRouteResultActivity results = start(BusRouteResultActivity.class, next(hub, BusRouteResultActivity.class));
		assertEquals("共1个方案", text(results.getWindow().getDecorView().findViewById(R.id.bus_route_num)));
		((ListView) results.findViewById(R.id.bus_route_list)).performItemClick(null, 0, 0);
		BusRoutePlanActivity plan = start(BusRoutePlanActivity.class, next(results, BusRoutePlanActivity.class));
		View screen = plan.getWindow().getDecorView();
		assertEquals(3, ((ListView) plan.findViewById(R.id.bus_route_plan_list)).getCount()); // start, walk, end

		tap(screen, "短信");
		String sms = shadowOf(plan).getNextStartedActivity().getStringExtra("sms_body");
		// The message is passed to assertTrue so a failure shows the actual text.
		assertTrue(sms, sms.startsWith("从我的位置出发，步行约") && sms.endsWith("到达终点湘潭站"));
		tap(screen, "地图");
		BusRoutePlanMapActivity map = start(BusRoutePlanMapActivity.class, next(plan, BusRoutePlanMapActivity.class));
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// assertSame: the overlay holds the very plan object the manager selected, not a copy.
		assertSame(bus.getSelectedRoutePlan(), ((TransitOverlay) mapView.getOverlays().get(0)).getPlan());
		// The map centres on the first route's start point.
		assertEquals(bus.getSelectedRoutePlan().getRoute(0).getStart(), mapView.getMapCenter());
	}

	@Test
	public void baiduRideTitleWithoutBracketKeepsItsLastCharacter() throws Exception {
		// Builds one plan with make: walk, ride on line "2" from 雨湖公园站 to 宝塔路口, walk. It is placed
		// on the manager so the steps screen shows it without a search.
		MKPoiInfo on = new MKPoiInfo();
		on.name = "雨湖公园站";
		MKPoiInfo off = new MKPoiInfo();
		off.name = "宝塔路口";
		GeoPoint pt = new GeoPoint(27858000, 112943800);
		// The same walk route object is used for both walking legs.
		MKRoute walk = make(MKRoute.class, 2, pt, pt, 300, 250);
		MKTransitRoutePlan ride = make(MKTransitRoutePlan.class, Arrays.asList(walk, walk),
				Collections.singletonList(make(MKLine.class, "2", on, off, 3, 0)), 4000);
		bus.setSelectedRoutePlan(ride);
		// The start and end names are the only extras the steps screen is given here.
		BusRoutePlanActivity plan = start(BusRoutePlanActivity.class,
				new Intent().putExtra("start", "湘潭站").putExtra("end", "宝塔路口"));

		((ListView) plan.findViewById(R.id.bus_route_plan_list)).performItemClick(null, 2, 2);
		await(() -> shadowOf(plan).peekNextStartedActivity() != null);
		next(plan, BusLineDetailActivity.class);
		// Line title "2" has no bracket; opening it must still resolve line id "201".
		assertEquals("201", bus.getSelectedLine().getId());
		assertEquals(Arrays.asList(2, 6), bus.getSoiList());
	}

	/** a Baidu search result, built as the search stand-in builds it */
	@SuppressWarnings("unchecked")
	private static <T> T make(Class<T> type, Object... args) throws Exception {
		// The args must match, in order and type, the parameters of the first declared
		// constructor, or newInstance throws IllegalArgumentException.
		Constructor<?> constructor = type.getDeclaredConstructors()[0];
		// The constructors need not be public, so access is opened before the call.
		constructor.setAccessible(true);
		return (T) constructor.newInstance(args);
	}
}

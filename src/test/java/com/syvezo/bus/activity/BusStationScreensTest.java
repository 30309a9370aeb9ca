/*
 * Robolectric tests for the bus station tab: searching near a place or near my location, searching
 * stations by name, the nearby map and the tab's history. Each test starts from a reset BusManager
 * and a fresh hub, then clicks a view on the tab. It then follows the started screen with
 * BusScreens and launches it by hand. Asynchronous lists and overlays are polled with await until
 * they reach the expected size. Results for the hub are delivered through receiveResult, which is
 * how the history gets new rows.
 */
package com.syvezo.bus.activity;

import static com.syvezo.bus.activity.BusScreens.forResult;
import static com.syvezo.bus.activity.BusScreens.next;
import static com.syvezo.bus.activity.BusScreens.start;
import static com.syvezo.bus.activity.BusScreens.typed;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.bus.BusTests;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.activity.PoiSearchActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BusStationScreensTest {

	private BusManager bus;
	private BusActivity hub;
	private View tab;

	@Before
	public void setUp() throws Exception {
		bus = BusTests.reset();
		// the first location fix
		shadowOf(Looper.getMainLooper()).idle();
		hub = start(BusActivity.class, new Intent());
		// The station fragment's view; its search field, buttons and history list are looked up
		// under it.
		tab = hub.findViewById(R.id.bus_station_fragment);
	}

	private ListView history() {
		return (ListView) tab.findViewById(R.id.bus_station_history_list);
	}

	/**
	 * Waits for the exact row count, not just a non-empty list, so a partial load does not pass.
	 */
	private static ListView list(Activity activity, int id, int rows) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		await(() -> list.getCount() == rows);
		return list;
	}

	@Test
	public void placeSearchListsNearbyStationsWhoseDetailShowsLinesAndMap() throws Exception {
		// History starts empty after reset, so the two rows counted later come from this test.
		assertEquals(0, history().getCount());
		tab.findViewById(R.id.search_edit).performClick();
		IntentForResult place = forResult(hub);
		// The place search is a separate screen, so its class is checked before it is started from
		// this intent.
		assertEquals(PoiSearchActivity.class.getName(), place.intent.getComponent().getClassName());
		PoiSearchActivity poi = start(PoiSearchActivity.class, place.intent);
		((EditText) poi.findViewById(R.id.search_edit)).setText("妇幼保健院");
		// Lets the search delay pass before row 0 is clicked.
		typed();
		((ListView) poi.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
		// Delivering the place to the hub makes it start the nearby station screen, popped just
		// below.
		shadowOf(hub).receiveResult(place.intent, Activity.RESULT_OK, shadowOf(poi).getResultIntent());

		// Kept because the hub's receiveResult for the nearby screen needs this same intent.
		Intent nearbyIntent = next(hub, BusNearbyStationActivity.class);
		BusNearbyStationActivity nearby = start(BusNearbyStationActivity.class, nearbyIntent);
		// 人民广场, 十八总, 湖湘公园 and 东坪 lie within 1000 m, nearest first; a row holds both directions of its line
		ListView stations = list(nearby, R.id.bus_nearby_station_list, 4);
		View first = stations.getAdapter().getView(0, null, stations);
		assertEquals("人民广场", text(first.findViewById(R.id.bus_station_name)));
		// Both directions of 3路 pass this station, so the row lists the name twice, two spaces
		// apart.
		assertEquals("3路  3路", text(first.findViewById(R.id.bus_station_info)));

		// The arrow in the row opens the station map, not the detail screen.
		first.findViewById(R.id.arrow).performClick();
		BusStationMapActivity map = start(BusStationMapActivity.class, next(nearby, BusStationMapActivity.class));
		assertEquals("人民广场", text(map.getWindow().getDecorView().findViewById(R.id.bus_station_title)));
		// Overlay 1 holds the station pins; only overlay 1 is cast and read.
		ItemizedOverlay<?> pin = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.bmapView)).getOverlays().get(1);
		// The point is kept in millionths of a degree: 27842500 / 1e6 = 27.8425, checked to within
		// 1e-6.
		assertEquals(27.8425, pin.getItem(0).getPoint().getLatitudeE6() / 1e6, 1e-6);

		// A click on the row itself, unlike the arrow, opens the detail screen.
		stations.performItemClick(null, 0, 0);
		BusStationDetailActivity detail = start(BusStationDetailActivity.class, next(nearby, BusStationDetailActivity.class));
		assertEquals("共2条线路经过", text(detail.getWindow().getDecorView().findViewById(R.id.bus_station_info)));
		((ListView) detail.findViewById(R.id.bus_station_detail_line_list)).performItemClick(null, 1, 1);
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		next(detail, BusLineDetailActivity.class);
		assertEquals("3路", bus.getSelectedLine().getLineName());

		// back to the tab, which shows the station just opened in its history
		nearby.back(null);
		shadowOf(hub).receiveResult(nearbyIntent, shadowOf(nearby).getResultCode(), null);
		// One station plus the clear row.
		assertEquals(2, history().getCount()); // the station and the clear-history row
		assertEquals("人民广场", ((BusStation) history().getItemAtPosition(0)).getStationName());
	}

	@Test
	public void emptyHistoryGetsNoClearRowWhenThePlaceInputIsCancelled() {
		tab.findViewById(R.id.search_edit).performClick();
		// The hub gets RESULT_CANCELED with no data, as when the user backs out of the place
		// search.
		shadowOf(hub).receiveResult(forResult(hub).intent, Activity.RESULT_CANCELED, null);
		// A cancelled input adds no station and, with none in history, no clear row either.
		assertEquals(0, history().getCount());
	}

	@Test
	public void stationsNearMyLocationShowOnTheMapWithinTheChosenRadius() throws Exception {
		// The map button searches near my location, so no place screen is opened.
		tab.findViewById(R.id.search_map_btn).performClick();
		BusNearbyStationActivity nearby = start(BusNearbyStationActivity.class, next(hub, BusNearbyStationActivity.class));
		ListView stations = (ListView) nearby.findViewById(R.id.bus_nearby_station_list);
		await(() -> stations.getCount() > 0);
		assertEquals("宝塔路口", ((BusStation) stations.getItemAtPosition(0)).getStationName());
		// 宝塔路口 is nearest and has four lines passing.
		assertEquals(4, ((BusStation) stations.getItemAtPosition(0)).getBusLineList().size());

		// The nearby map is opened from a button on the tab, so the hub, not the list screen,
		// starts it.
		tab.findViewById(R.id.bus_nearby_station_map_btn).performClick();
		BusNearbyStationMapActivity map = start(BusNearbyStationMapActivity.class,
				next(hub, BusNearbyStationMapActivity.class));
		MapView mapView = (MapView) map.findViewById(R.id.nearby_map_mapview);
		// Overlay 1 is the pin layer; waiting for two overlays makes sure the pins have been
		// added.
		await(() -> mapView.getOverlays().size() == 2);
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) mapView.getOverlays().get(1);
		assertEquals(1, pins.size()); // 宝塔路口 alone within 500 m
		// Each line name in the snippet is followed by two spaces, the last one included.
		assertEquals("线路：1路  2路  ", pins.getItem(0).getSnippet());

		// the user drags the radius to 1000 m
		ComboSeekBar radius = (ComboSeekBar) map.findViewById(R.id.search_position_seekbar);
		// The radius control is driven through its listener, in the order a drag delivers: start
		// tracking, move, stop tracking.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(radius).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(radius);
		radius.setProgress(1);
		drag.onStopTrackingTouch(radius);
		// Waits until a search with the larger radius has added more pins to the same overlay
		// object.
		await(() -> mapView.getOverlays().size() == 2 && pins.size() > 1);

		pins.onTap(0);
		// Tapping a pin opens a popup; clicking its view opens the station detail.
		mapView.getPopups().get(0).getView().performClick();
		next(map, BusStationDetailActivity.class);
	}

	@Test
	public void closedNearbyMapNoLongerFollowsTheLocation() {
		// Built without an intent, as when the map is opened on its own.
		ActivityController<BusNearbyStationMapActivity> opened = Robolectric.buildActivity(BusNearbyStationMapActivity.class).setup();
		MapView map = (MapView) opened.get().findViewById(R.id.nearby_map_mapview);
		GeoPoint centre = map.getMapCenter();
		// Closing the screen fully, through destroy, must stop its location updates.
		opened.pause().stop().destroy();

		// the user has moved by the next fix
		System.setProperty("waybook.location", "27.8600,112.9200");
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		} finally {
			// Cleared in finally so tests after this one get the default location.
			System.clearProperty("waybook.location");
		}
		// The centre stays where it was, so no fix after destroy reached the map.
		assertEquals(centre.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void stationSearchByNameOpensTheStationAndAddsItToHistory() throws Exception {
		tab.findViewById(R.id.bus_station_search_btn).performClick();
		IntentForResult opened = forResult(hub);
		BusStationSearchActivity search = start(BusStationSearchActivity.class, opened.intent);
		((EditText) search.findViewById(R.id.search_edit)).setText("宝塔");
		typed();
		// Exactly one station matches the key 宝塔.
		ListView results = list(search, R.id.result_list, 1);
		assertEquals(4, ((BusStation) results.getItemAtPosition(0)).getBusLineList().size());
		results.performItemClick(null, 0, 0);
		// The search screen sets RESULT_OK and finishes itself as it starts the detail.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
		next(search, BusStationDetailActivity.class);

		// The hub is handed RESULT_OK with no data; the station is added to history even so.
		shadowOf(hub).receiveResult(opened.intent, Activity.RESULT_OK, null);
		assertEquals("宝塔路口", ((BusStation) history().getItemAtPosition(0)).getStationName());
	}
}

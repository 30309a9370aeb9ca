/*
 * Tests the nearby-place search. A category from the list opens a search around the current
 * location, the seek bar widens the radius, results come in pages of ten with a more footer, and a
 * picked place opens a driving route. Another test removes the location while the radius changes
 * and checks that the listed results still open a route from the earlier position. setUp idles the
 * looper so the first location is present before any search.
 */
package com.syvezo.poi;

import static com.syvezo.user.ServerTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.syvezo.common.CommonTests;
import com.syvezo.common.utils.LocationManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoiNearbyTest {

	@Before
	public void setUp() {
		CommonTests.reset();
		shadowOf(Looper.getMainLooper()).idle(); // the first location fix
	}

	/** the category's search screen, opened from the category list as a user taps it */
	private static PoiSearchNearbyActivity openCategory(int position) {
		// setupActivity leaves the category list on screen. performItemClick runs its listener,
		// which starts the search screen with the Intent taken below.
		PoiNearbyActivity categories = Robolectric.setupActivity(PoiNearbyActivity.class);
		shadowOf((ListView) categories.findViewById(R.id.category_list)).performItemClick(position);
		Intent intent = shadowOf(categories).getNextStartedActivity();
		return Robolectric.buildActivity(PoiSearchNearbyActivity.class, intent).setup().get();
	}

	private static int rows(ListView list) {
		// The adapter's count includes footers, so they are subtracted to get place rows: a page
		// of 10 places plus the more footer counts 11 and gives 10 rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	@Test
	public void placesAroundMeByRadiusAndPageThenDrivingRoute() throws Exception {
		PoiSearchNearbyActivity search = openCategory(0); // 餐饮
		final ListView list = (ListView) search.findViewById(R.id.result_list);
		// The starting radius gives four places and no footer, since they fit on one page.
		await(() -> rows(list) == 4);
		assertEquals("肯德基(基建营店)", ((PoiInfo) list.getItemAtPosition(0)).name);
		assertEquals(0, list.getFooterViewsCount());

		// 500 m -> 1 km: 11 places, a first page of 10 with "more"
		search.findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// One DPAD_RIGHT key step moves the seek bar one notch. The new query shows a first page
		// of 10 rows plus the footer for the one remaining place.
		await(() -> rows(list) == 10 && list.getFooterViewsCount() == 1);
		search.findViewById(R.id.more_id).performClick();
		// The more footer fetches the next page and appends it. With all 11 places shown, the
		// footer is removed.
		await(() -> rows(list) == 11 && list.getFooterViewsCount() == 0);

		shadowOf(list).performItemClick(0);
		Intent route = shadowOf(search).getNextStartedActivity();
		// The route screen is built from the Intent that the list click started. Idling lets the
		// route search finish and add its overlay.
		DrivingRouteMapActivity map = Robolectric.buildActivity(DrivingRouteMapActivity.class, route).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		List<?> overlays = ((MapView) map.findViewById(R.id.bmapView)).getOverlays();
		// The newest overlay is the drawn route, and its end must match the picked place.
		MKRoute drawn = ((RouteOverlay) overlays.get(overlays.size() - 1)).getRoute();
		PoiInfo kfc = (PoiInfo) list.getItemAtPosition(0);
		// PoiInfo holds degrees while the route holds E6 integers, so the place is scaled by 1e6
		// and allowed 10 units of rounding.
		assertEquals(kfc.location.lat * 1e6, drawn.getEnd().getLatitudeE6(), 10);
		assertEquals(kfc.location.lng * 1e6, drawn.getEnd().getLongitudeE6(), 10);
	}

	@Test
	public void radiusPickedWhileTheLocationIsLostKeepsTheResultsUsable() throws Exception {
		PoiSearchNearbyActivity search = openCategory(0);
		final ListView list = (ListView) search.findViewById(R.id.result_list);
		await(() -> rows(list) == 4);
		BDLocation me = LocationManager.getInstance().getLastKnownLocation();
		// Calling the listener method with null stands for the location going away. The earlier
		// value is kept in me so it can be restored.
		LocationManager.getInstance().onReceiveLocation(null); // the fix is lost
		try {
			search.findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			// The radius change needs a location, so it shows the 定位失败 toast instead of searching.
			assertEquals("定位失败，请稍后再试", ShadowToast.getTextOfLatestToast());
			shadowOf(list).performItemClick(0); // crashed: the results' location was dropped
			// The route still starts from the location saved before it was lost, passed as
			// start_lat.
			assertEquals(me.getLatitude(), shadowOf(search).getNextStartedActivity().getDoubleExtra("start_lat", 0), 1e-9);
		} finally {
			// Restores the location because LocationManager is a singleton that outlives this
			// test.
			LocationManager.getInstance().onReceiveLocation(me);
		}
	}

	@Test
	public void categoryWithoutPlacesSaysSo() throws Exception {
		// The test server has no places for position 11, so the search ends with the 无查询结果 toast
		// and an empty list.
		final PoiSearchNearbyActivity search = openCategory(11); // KTV
		await(() -> "无查询结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows((ListView) search.findViewById(R.id.result_list)));
	}
}

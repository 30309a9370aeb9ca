/*
 * Tests the bicycle screens against the stub servers: the station list opened from a bus stop or a
 * searched place, and search by name. It also covers the map with its radius bar, walking routes
 * and long press, the station detail, favourites and refreshing. Before each test the
 * BicycleManager singleton is cleared and the location is fixed, so no state carries over.
 * Requests show a progress dialog, and settle waits for it to close. The list is then read through
 * the station adapter that the pull-to-refresh ListView wraps.
 */
package com.syvezo.bicycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.bicycle.activity.BicycleActivity;
import com.syvezo.bicycle.activity.BicycleDetailActivity;
import com.syvezo.bicycle.activity.BicycleMapActivity;
import com.syvezo.bicycle.model.BicycleStation;
import com.syvezo.bicycle.service.UpdateBicycleDataService;
import com.syvezo.bicycle.utils.BicycleManager;
import com.syvezo.common.activity.PoiSearchActivity;
import com.syvezo.common.activity.StreetViewActivity;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.user.ServerTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BicycleTest extends ServerTestBase {

	@Before
	public void locateInTheCentre() throws Exception {
		// Clearing the static mInstance gives each test a new BicycleManager with no selected
		// station or cached list.
		Field manager = BicycleManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		// The location property is set before LocationManager restarts. The looper is then idled
		// so work posted by the restart runs before the test starts.
		System.setProperty("waybook.location", "27.8297,112.9440");
		LocationManager.getInstance().stop();
		LocationManager.getInstance().start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** opened as the bus line detail's bicycle button opens it */
	private BicycleActivity fromBusStop(double lat, double lng) throws Exception {
		// The bus_stop flag plus lat and lng as double extras.
		return settled(new Intent().putExtra("flag", "bus_stop").putExtra("lng", lng).putExtra("lat", lat));
	}

	/**
	 * setup runs create, start and resume. settle then waits for the first request's dialog to
	 * close.
	 */
	private BicycleActivity settled(Intent intent) throws Exception {
		BicycleActivity a = Robolectric.buildActivity(BicycleActivity.class, intent).setup().get();
		settle();
		return a;
	}

	/** until the progress dialog of the last request is gone */
	private static void settle() throws Exception {
		// A null latest dialog also counts as settled, so a screen that opens no dialog does not
		// block the test.
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		});
	}

	/**
	 * HeaderViewListAdapter wraps the station adapter; getWrappedAdapter gives only the stations,
	 * without header rows.
	 */
	private static HeaderViewListAdapter adapter(Activity a) {
		return (HeaderViewListAdapter) ((PullToRefreshListView) a.findViewById(R.id.bicycle_station_list))
				.getRefreshableView().getAdapter();
	}

	private static List<String> names(Activity a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter(a).getWrappedAdapter().getCount(); i++) {
			names.add(((BicycleStation) adapter(a).getWrappedAdapter().getItem(i)).getStationName());
		}
		return names;
	}

	private static View row(Activity a, int i) {
		// With no convertView and no parent, getView inflates a new row from the adapter's current
		// data, separate from what the ListView drew.
		return adapter(a).getWrappedAdapter().getView(i, null, null);
	}

	@Test
	public void nearbyStationsFromABusStopAndFromASearchedPlace() throws Exception {
		BicycleActivity a = fromBusStop(27.8296, 112.9215);
		assertEquals(Arrays.asList("火车站"), names(a));
		View row = row(a, 0);
		// The row shows bikes to borrow and docks to return out of 30. For example, 12 bikes means
		// 18 free docks, and the progress bar's value equals the bike count.
		int bikes = Integer.parseInt(text(row.findViewById(R.id.bicycle_borrow_status)));
		assertEquals(bikes, ((ProgressBar) row.findViewById(R.id.bicycle_ratio)).getProgress());
		assertEquals(30 - bikes, Integer.parseInt(text(row.findViewById(R.id.bicycle_return_status))));

		a.findViewById(R.id.search_edit).performClick();
		Intent poi = shadowOf(a).getNextStartedActivity();
		assertEquals(PoiSearchActivity.class.getName(), poi.getComponent().getClassName());
		// The place is returned as E6 integers; 27858000 means 27.858 degrees.
		shadowOf(a).receiveResult(poi, Activity.RESULT_OK,
				new Intent().putExtra("name", "雨湖公园").putExtra("latE6", 27858000).putExtra("lngE6", 112943800));
		settle();
		assertEquals(Arrays.asList("雨湖公园"), names(a));
	}

	@Test
	public void nearbyStationsInALocaleWithADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale applies to the whole JVM, so the finally block restores it even when
		// the assertion fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(Arrays.asList("火车站"), names(fromBusStop(27.8296, 112.9215))); // 112,921500 in the path
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reopenedStationsRouteFromMyLocation() throws Exception {
		BicycleActivity a = settled(new Intent());
		EditText edit = (EditText) a.findViewById(R.id.search_edit);
		edit.setText("路口");
		// Only the ACTION_DOWN of Enter is sent; that alone starts the name search.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		a.goBicycleMap(null);
		BicycleMapActivity m = Robolectric.buildActivity(BicycleMapActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		MapView map = (MapView) m.findViewById(R.id.bmapView);
		// onTap(0) selects the first station. Idling runs the posted route work, and the loop
		// keeps the last RouteOverlay in the list.
		stations(map).onTap(0);
		shadowOf(Looper.getMainLooper()).idle();
		RouteOverlay route = null;
		for (Overlay o : map.getOverlays()) {
			route = o instanceof RouteOverlay ? (RouteOverlay) o : route;
		}
		BDLocation me = LocationManager.getInstance().getLastKnownLocation();
		// The route start must be the last known location in E6 units, converted with the same
		// truncating int cast as the app.
		assertEquals((int) (me.getLatitude() * 1e6), route.getRoute().getStart().getLatitudeE6()); // was the stations' centre
		assertEquals((int) (me.getLongitude() * 1e6), route.getRoute().getStart().getLongitudeE6());
	}

	@Test
	public void searchStationsByName() throws Exception {
		BicycleActivity a = settled(new Intent());
		EditText edit = (EditText) a.findViewById(R.id.search_edit);
		edit.setText("路口");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(Arrays.asList("建设路口", "宝塔路口", "韶山路口"), names(a));
	}

	@Test
	public void radiusChosenOnTheMapIsFollowedByTheList() throws Exception {
		BicycleActivity a = settled(new Intent());
		// With the default radius only one station is listed.
		assertEquals(Arrays.asList("宝塔路口"), names(a));
		a.goBicycleMap(null);
		Intent map = shadowOf(a).getNextStartedActivity();
		BicycleMapActivity m = Robolectric.buildActivity(BicycleMapActivity.class, map).setup().get();
		// One right key press moves the seek bar a single step. back ends the map screen with its
		// result, which is handed to the list by hand.
		m.findViewById(R.id.bicycle_seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		m.back(null);
		shadowOf(a).receiveResult(map, shadowOf(m).getResultCode(), null);
		assertEquals(1, ((ComboSeekBar) a.findViewById(R.id.bicycle_seekbar)).getProgress());

		// A null view is allowed here. Searching again with the wider radius lists seven stations
		// in the order shown.
		a.searchNearbyBicycleStation((View) null);
		settle();
		assertEquals(Arrays.asList("宝塔路口", "东坪", "韶山西路", "韶山路口", "基建营", "市政府", "湖湘公园"), names(a));
	}

	@Test
	public void mapStationWithWalkingRouteThenDetailWithStreetViewAndPhone() throws Exception {
		BicycleActivity a = settled(new Intent());
		a.goBicycleMap(null);
		BicycleMapActivity m = Robolectric.buildActivity(BicycleMapActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		MapView map = (MapView) m.findViewById(R.id.bmapView);
		// The point is in E6 units: latitude 27.8298 and longitude 112.9515.
		GeoPoint pressed = new GeoPoint(27829800, 112951500);
		m.onMapLongClick(pressed);
		// The await checks the first station's title as well as the size, so it passes only once
		// the search for the pressed point has filled the overlay.
		await(() -> stations(map).size() > 0 && "市政府".equals(stations(map).getItem(0).getTitle()));
		assertEquals(1, stations(map).size());
		for (Overlay o : map.getOverlays()) {
			if (o instanceof GraphicsOverlay) {
				// Every GraphicsOverlay's first graphic must be a circle of radius 500 around the
				// searched point.
				assertEquals(500, ((GraphicsOverlay) o).getAllGraphics().get(0).getGeometry().getRadius());
			}
		}

		stations(map).onTap(0);
		PopupOverlay popup = map.getPopups().get(0);
		assertTrue(popup.isShowing());
		assertEquals("市政府", text(popup.getView().findViewById(R.id.bicycle_map_pop_title)));
		// Idling lets the walking route be built. The loop takes the last RouteOverlay, and it
		// must run from the pressed point to the tapped station.
		shadowOf(Looper.getMainLooper()).idle();
		RouteOverlay route = null;
		for (Overlay o : map.getOverlays()) {
			route = o instanceof RouteOverlay ? (RouteOverlay) o : route;
		}
		assertEquals(pressed.getLatitudeE6(), route.getRoute().getStart().getLatitudeE6());
		assertEquals(stations(map).getItem(0).getPoint().getLatitudeE6(), route.getRoute().getEnd().getLatitudeE6());

		// Clicking the popup opens the detail for that station, read back from the map's shadow.
		popup.getView().performClick();
		Intent detail = shadowOf(m).getNextStartedActivity();
		BicycleDetailActivity d = Robolectric.buildActivity(BicycleDetailActivity.class, detail).setup().get();
		settle();
		assertEquals("XT0007", text(d.getWindow().getDecorView().findViewById(R.id.bicycle_station_number)));
		// The status line must contain a borrow count and a return count, both as digits.
		assertTrue(text(d.getWindow().getDecorView().findViewById(R.id.bicycle_status_info)).matches("可借\\d+辆，可还\\d+辆"));
		d.findViewById(R.id.bicycle_phone_line).performClick();
		// The phone row starts an Intent whose data is a tel: URI for the station's number.
		assertEquals("tel:0731-58221006", shadowOf(d).getNextStartedActivity().getData().toString());
		d.onStreetViewClick(null);
		Intent street = shadowOf(d).getNextStartedActivity();
		assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
		assertEquals("市政府", street.getStringExtra("title"));
		// A 1e-9 tolerance means the latitude extra must equal the station's stored value.
		assertEquals(27.8301, street.getDoubleExtra("latitude", 0), 1e-9);
	}

	@SuppressWarnings("unchecked")
	private static ItemizedOverlay<?> stations(MapView map) {
		ItemizedOverlay<?> found = null;
		for (Overlay o : map.getOverlays()) {
			if (o.getClass().getSimpleName().equals("BicycleMapOverlay")) {
				found = (ItemizedOverlay<?>) o;
			}
		}
		return found;
	}

	@Test
	public void addAndRemoveAFavourite() throws Exception {
		loginAs("zhangsan", "zs123456");
		BicycleActivity a = fromBusStop(27.8296, 112.9215);
		Button favorite = (Button) row(a, 0).findViewById(R.id.bicycle_favorite_btn);
		// Each row is inflated afresh and holds its own button. Its label must change from the add
		// text to the added text once the request settles.
		assertEquals("收藏", favorite.getText().toString());
		favorite.performClick();
		settle();
		assertEquals("已收藏", favorite.getText().toString());
		a.showBicycleFavorites(null);
		assertTrue(names(a).contains("火车站"));

		// A second click on an added favourite asks for confirmation. Only the positive button
		// removes it and shows the cancel toast.
		favorite.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏", favorite.getText().toString());
		a.showBicycleFavorites(null);
		assertTrue(!names(a).contains("火车站"));
	}

	@Test
	public void favouritesKeptOnTheServerAreSynced() throws Exception {
		loginAs("zhangsan", "zs123456");
		// updateBicycleFavorite only records a service start. The test starts that service itself
		// and waits until the database holds the server's favourites.
		UpdateBicycleDataService.updateBicycleFavorite(app);
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateBicycleDataService.class, start).create().startCommand(0, 1);
		await(() -> BicycleManager.getInstance().getAllBicycleFavoriteInDB().size() > 0);

		BicycleActivity a = settled(new Intent());
		a.showBicycleFavorites(null);
		assertTrue(names(a).contains("湘潭东"));
	}

	@Test
	public void refreshShowsTheNewBikeCount() throws Exception {
		BicycleActivity a = fromBusStop(27.8296, 112.9215);
		int before = Integer.parseInt(text(row(a, 0).findViewById(R.id.bicycle_borrow_status)));
		// A null view is allowed. The await waits for the pull-to-refresh to end, and the row is
		// then rebuilt from the refreshed data.
		a.refreshAllBicycleStatus((View) null);
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.bicycle_station_list);
		await(() -> !list.isRefreshing());
		View row = row(a, 0);
		int bikes = Integer.parseInt(text(row.findViewById(R.id.bicycle_borrow_status)));
		// The assertion relies on the stub returning a different bike count after the refresh.
		assertNotEquals(before, bikes);
		assertEquals(30 - bikes, Integer.parseInt(text(row.findViewById(R.id.bicycle_return_status))));

		BicycleManager.getInstance().setSelectedStation((BicycleStation) adapter(a).getWrappedAdapter().getItem(0));
		// The detail is opened without extras, right after the station is set on BicycleManager.
		BicycleDetailActivity d = Robolectric.buildActivity(BicycleDetailActivity.class).setup().get();
		settle(); // the detail refreshes on opening
		// Group 1 is the bikes to borrow and group 2 the docks to return. For example, 9 and 21
		// add up to the listed 30.
		Matcher status = Pattern.compile("可借(\\d+)辆，可还(\\d+)辆").matcher(
				text(d.getWindow().getDecorView().findViewById(R.id.bicycle_status_info)));
		assertTrue(status.matches());
		assertEquals(30, Integer.parseInt(status.group(1)) + Integer.parseInt(status.group(2))); // free docks stayed as listed
	}

	@Test
	public void detailTakesAFavouriteAfterALaterLogin() throws Exception {
		BicycleActivity a = fromBusStop(27.8296, 112.9215);
		BicycleManager.getInstance().setSelectedStation((BicycleStation) adapter(a).getWrappedAdapter().getItem(0));
		BicycleDetailActivity d = Robolectric.buildActivity(BicycleDetailActivity.class).setup().get();
		settle();
		loginAs("zhangsan", "zs123456"); // elsewhere, while the detail stays open
		d.operateBicycleFavorite(null); // crashed: no state was read at opening
		settle();
		Button favorite = (Button) d.getWindow().getDecorView().findViewById(R.id.bicycle_favorite_btn);
		// After the first operate the button shows the cancel label, so the favourite was added
		// for the user who logged in later.
		assertEquals("取消收藏", favorite.getText().toString());
		d.operateBicycleFavorite(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("收藏", favorite.getText().toString());
	}

	@Test
	public void favouritesNeedALoginAndANameSearchNeedsAName() throws Exception {
		BicycleActivity a = fromBusStop(27.8296, 112.9215);
		// Without a login the favourite button is hidden in each row. Asking for favourites only
		// shows a toast and keeps the nearby list.
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.bicycle_favorite_btn).getVisibility());
		a.showBicycleFavorites(null);
		assertEquals("请先登录再使用收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("火车站"), names(a));

		((EditText) a.findViewById(R.id.search_edit)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("请输入站点名称", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("火车站"), names(a));
	}
}

/*
 * Exercises BusManager against the regional test server, with each test starting from the fresh
 * app state that BusTests.reset() builds. Every call goes through BusTests.ok or failure, which
 * wait for the callback and hand back its object or failure message, so the tests assert on plain
 * values. The tests cover station search by name, caching of line details in the database, finding
 * a line by name from a transfer plan, a transfer route drawn on map overlays, and the start-up
 * sync run by UpdateBusDataService after the local database has been made stale by hand. The sync
 * test logs in first, because favourites are created on the server.
 */
package com.syvezo.bus;

import static com.syvezo.bus.BusTests.failure;
import static com.syvezo.bus.BusTests.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.mapapi.map.MapView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.syvezo.bus.model.BusFavorite;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.bus.service.UpdateBusDataService;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.views.BusLineOverlay;
import com.syvezo.bus.views.BusTransitOverlay;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusManagerTest {

	/**
	 * Manager singleton for the current test; reset clears its instance field, so each test gets a
	 * new one.
	 */
	private BusManager bus;

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that the database, preferences and singletons of the previous
		// test do not carry over.
		bus = BusTests.reset();
	}

	@Test
	public void stationsOfOneNameComeWithTheLinesOfEachSide() throws Exception {
		// Searches by name for page 0 with up to 20 results; every station returned carries the
		// lines that stop there.
		PagedResponse<BusStation> page = ok(cb -> bus.queryBusStation("宝塔", 0, 20, cb));

		List<BusLine> lines = new ArrayList<BusLine>();
		for (BusStation station : page.getResult()) {
			assertEquals("宝塔路口", station.getStationName());
			lines.addAll(station.getBusLineList());
		}
		// The lines of all stations are merged, then sorted with BusLine's own ordering, so the
		// check does not depend on which station came first; four entries running from 1路 to 2路
		// mean both lines are listed on each side.
		Collections.sort(lines);
		assertEquals(4, lines.size());
		assertEquals(Arrays.asList("1路", "2路"), Arrays.asList(lines.get(0).getLineName(), lines.get(3).getLineName()));
	}

	@Test
	public void lineDetailIsCachedAndServedFromTheDatabaseWithItsDistances() throws Exception {
		BusLine fetched = ok(cb -> bus.getCachedBusLineDetail("101", cb));
		final BusLine[] cached = new BusLine[1];
		// A plain handler is used here instead of ok, so nothing waits: if this answer were
		// asynchronous, cached[0] would still be null at the assertions below.
		bus.getCachedBusLineDetail("101", new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int eventType, Object object) {
				cached[0] = (BusLine) object;
			}

			@Override
			public void onFailure(int errorCode, String content) {
			}
		});

		// answered before the call returned: from the database, not the server
		assertNotSame(fetched, cached[0]);
		assertEquals(10, cached[0].getStations().size());
		assertEquals("湘潭东", cached[0].getStations().get(9).getStationName());
		// Distances are floats that went through the database, so they are compared with a 0.01
		// tolerance.
		assertArrayEquals(fetched.getStationDistances(), cached[0].getStationDistances(), 0.01f);
		// An unknown id fails with a message that names the id.
		assertEquals("线路不存在: 999", failure(cb -> bus.getCachedBusLineDetail("999", cb)));
	}

	@Test
	public void lineOfATransferPlanIsFoundByItsNameAsTheNameReads() throws Exception {
		// The plan gives line name "1" and two station names, and the lookup resolves them to line
		// id 101; the name "1+" matches nothing, and the failure message repeats the name.
		assertEquals("101", BusTests.<BusLine> ok(cb -> bus.getBusLineFromTransInfo("1", "板塘铺", "市政府", cb)).getId());
		assertEquals("未找到线路: 1+", failure(cb -> bus.getBusLineFromTransInfo("1+", "板塘铺", "市政府", cb)));
	}

	@Test
	public void transferPlanRidesOneLineThenChangesToTheOther() throws Exception {
		List<BusTransferRoute> routes = ok(cb -> bus.queryBusTransit(112.9065, 27.8310, 112.9445, 27.8720, cb));

		BusTransferRoute route = routes.get(0);
		// One transfer means two segments: the first rides 1路 from station index 1, and on the
		// second line the station at offIndex minus one is the last one ridden.
		assertEquals(1, route.getTranferCount());
		assertEquals("1路", route.getSegments().get(0).getBusLine().getLineName());
		assertEquals(1, route.getSegments().get(0).getOnIndex());
		BusLine second = route.getSegments().get(1).getBusLine();
		assertEquals("湖南科技大学", second.getStations().get(route.getSegments().get(1).getOffIndex() - 1).getStationName());

		Application app = RuntimeEnvironment.getApplication();
		BusTransitOverlay overlay = new BusTransitOverlay(app, new MapView(app));
		overlay.setData(route);
		// The transit overlay holds one item per station of the route plus two more, and its first
		// item is titled 湘潭大学.
		assertEquals(route.getStationCount() + 2, overlay.size());
		assertEquals("湘潭大学", overlay.getItem(0).getTitle());
		BusLineOverlay path = new BusLineOverlay(app, new MapView(app));
		path.setBusLine(second);
		// The line overlay draws a single graphic whose geometry has one point per station of the
		// second line, 10 here.
		assertEquals(10, path.getAllGraphics().get(0).getGeometry().getPoints().length);
	}

	@Test
	public void startUpSyncRefreshesStaleCachedLinesAndAddsServerFavourites() throws Exception {
		// Favourites are created on the server, which needs a logged-in user.
		BusTests.logIn();
		final BusLine line = ok(cb -> bus.getCachedBusLineDetail("101", cb));
		BusFavorite favorite = ok(cb -> bus.createBusFavorite("上学", line, 2, 6, cb));
		// the phone's copy of the line is older than the server's, and the favourite was made on another phone
		RuntimeExceptionDao<BusLine, String> lines = DatabaseHelper.getInstance().getRuntimeExceptionDao(BusLine.class);
		UpdateBuilder<BusLine, String> stale = lines.updateBuilder();
		// Setting updateTime to the epoch makes the server's copy newer, and changing lineName
		// makes the refresh visible in the check below.
		stale.updateColumnValue("updateTime", new Date(0));
		stale.updateColumnValue("lineName", "旧线路名");
		stale.where().eq("id", "101");
		stale.update();
		RuntimeExceptionDao<BusFavorite, String> favorites = DatabaseHelper.getInstance().getRuntimeExceptionDao(BusFavorite.class);
		// Only the local row is deleted, so the favourite now exists on the server alone.
		favorites.deleteById(favorite.getId());

		Application app = RuntimeEnvironment.getApplication();
		// These calls only start the service; the loop below runs each recorded start intent
		// through handleIntent, because Robolectric does not run started services by itself.
		UpdateBusDataService.updateBusLineInfo(app);
		UpdateBusDataService.updateBusFavorite(app);
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildIntentService(UpdateBusDataService.class, started).create().handleIntent();
		}

		// The stored row is keyed "430300&101", not by the bare line id.
		assertEquals("1路", lines.queryForId("430300&101").getLineName());
		BusFavorite synced = bus.getAllBusFavoriteInDB().get(0);
		assertEquals(favorite.getId(), synced.getId());
		assertEquals(Arrays.asList(2, 6), Arrays.asList(synced.getGetOnStationNum(), synced.getGetOffStationNum()));
		// The favourite restored from the server comes back with its line's 10 stations, so the
		// sync stored the line along with it.
		assertEquals(10, synced.getBusLine().getStations().size());
	}
}

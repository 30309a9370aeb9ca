/*
 * Checks the advert flow against the stub REST server. The token service gets a token that later
 * requests carry, and the sync stores the area's adverts and uploads the device record. The
 * carousel makes only some adverts clickable and reports clicks and views. Results are read back
 * from what TestServers.rest recorded.
 */
package com.syvezo.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.syvezo.TestServers;
import com.syvezo.activity.MainActivity;
import com.syvezo.advert.model.AdvertInfo;
import com.syvezo.advert.service.AdvertTokenService;
import com.syvezo.advert.service.UpdateAdvertDataService;
import com.syvezo.user.ServerTestBase;

import java.util.HashSet;
import java.util.List;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class AdvertTest extends ServerTestBase {

	/**
	 * Runs AdvertManager.queryAllAdverts through the inherited onWorker helper. The server's last
	 * request is then the advert query.
	 */
	private static void syncAdverts() throws InterruptedException {
		onWorker(new Runnable() {
			public void run() {
				AdvertManager.queryAllAdverts();
			}
		});
	}

	@Test
	public void tokenServiceGetsATokenThatLaterCallsCarry() throws Exception {
		// startCommand(0, 1) passes no flags and start id 1, like a first start by the system.
		final ServiceController<AdvertTokenService> service = Robolectric.buildService(AdvertTokenService.class).create().startCommand(0, 1);
		await(() -> service.get().isTokenValid());
		syncAdverts();
		// The last request recorded is the sync's, so it must carry the token the service
		// obtained.
		assertTrue(TestServers.rest.hasValidToken(TestServers.rest.lastRequest()));
	}

	@Test
	public void tokenServiceSignsWithTheServersTimeAndOutlivesItsDestroy() throws Exception {
		// the device clock is an hour behind the server's
		System.setProperty("stubserver.clock_offset", "3600000");
		try {
			final ServiceController<AdvertTokenService> service = Robolectric.buildService(AdvertTokenService.class).create().startCommand(0, 1);
			// The service is destroyed right after starting, yet the await still requires a valid
			// token, even with the skewed clock.
			service.destroy();
			await(() -> service.get().isTokenValid());
		} finally {
			// Clearing the property in finally means later tests do not run with the server's
			// clock offset.
			System.clearProperty("stubserver.clock_offset");
		}
	}

	@Test
	public void syncStoresTheAreasAdvertsAndUploadsTheDevice() throws Exception {
		// This device id is the key under which the stub stores the upload, and it is read back
		// below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
		UpdateAdvertDataService.updateAllAdverts(app);
		UpdateAdvertDataService.uploadDeviceInfo(app);
		// Both static calls only record service starts. Each recorded Intent is taken from the
		// shadow in the order it was queued and handled synchronously by handleIntent.
		for (int i = 0; i < 2; i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(UpdateAdvertDataService.class, intent).create().handleIntent();
		}
		HashSet<String> ids = new HashSet<String>();
		// Up to 5 random adverts at this level are gathered into a set, so order and repeats don't
		// matter.
		for (AdvertInfo advert : AdvertManager.queryAdvertRandom("level-20", 5)) {
			ids.add(advert.getId());
		}
		assertEquals(new HashSet<String>(Arrays.asList("ad-xt-1", "ad-xt-2")), ids);
		JsonObject device = TestServers.rest.adverts.devices().get("860000000000017");
		assertEquals(430300, device.get("area").getAsInt());
		assertEquals(2, device.get("os").getAsInt());
	}

	@Test
	public void carouselShowsStoredAdvertsAndReportsViewsAndClicks() throws Exception {
		syncAdverts();
		loginAs("zhangsan", "zs123456");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		AdvertViewPager pager = (AdvertViewPager) screen.get().findViewById(com.syvezo.xiangtan.R.id.main_page_advert_pager);
		AdvertPagerAdapter adapter = (AdvertPagerAdapter) ((ViewPager) pager.findViewById(R.id.advert_pic_pager)).getAdapter();
		// Robolectric leaves the window's visibility GONE: tell the views it is shown, as the window manager does
		pager.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Only some pages get a click listener: item 0 has one and item 2 has none.
		assertTrue(adapter.getItem(0).hasOnClickListeners());
		assertFalse(adapter.getItem(2).hasOnClickListeners());

		adapter.getItem(0).performClick();
		pager.setCurrentPage(1);
		// After the screen is torn down, the await waits until the server has recorded at least
		// one click and one view.
		screen.pause().stop().destroy();
		await(() -> !TestServers.rest.adverts.clicks().isEmpty() && !TestServers.rest.adverts.views().isEmpty());
		List<JsonObject> clicks = TestServers.rest.adverts.clicks();
		// One click was made, and it must be on the same advert whose view was reported first.
		assertEquals(1, clicks.get(0).get("num").getAsInt());
		assertEquals(clicks.get(0).get("ad"), TestServers.rest.adverts.views().get(0).get("ad"));
	}
}

/*
 * Checks what the application sets up at start: its singleton instance, the map manager, the image
 * loader, and ClientEngine's channel and server path. It then checks that the location manager
 * delivers a location to a registered listener. Robolectric creates the Application before each
 * test, so these services are already running when the test body starts; reset only clears
 * singletons left from earlier tests.
 */
package com.syvezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.midario.framework.ClientEngine;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvezo.WaybookNfcApp;
import com.syvezo.common.utils.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		CommonTests.reset();
	}

	@Test
	public void applicationStartsItsServices() {
		WaybookApp app = (WaybookApp) RuntimeEnvironment.getApplication();
		// The test Application is the NFC subclass, so WaybookApp.getInstance must return that
		// same object.
		assertTrue(app instanceof WaybookNfcApp);
		assertSame(app, WaybookApp.getInstance());
		assertTrue(app.mBMapMan.isInited());
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals("SX.CUP.MNA.C", ClientEngine.CHANNEL);
		assertTrue(ClientEngine.APPSERVERURL.endsWith("/hpaySft/"));
	}

	@Test
	public void locationManagerHandsFixToListeners() {
		final List<BDLocation> fixes = new ArrayList<BDLocation>();
		LocationManager.getInstance().registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				fixes.add(location);
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		// Registering delivers nothing by itself. The location arrives when the main looper runs
		// its posted work, so exactly one is expected.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, fixes.size());
		// Latitude is a double, so it is compared with a tolerance of 1e-6 degrees.
		assertEquals(27.8297, fixes.get(0).getLatitude(), 1e-6);
		assertEquals("湘潭市", fixes.get(0).getCity());
		assertNotNull(LocationManager.getInstance().getLastKnownLocation());
	}
}

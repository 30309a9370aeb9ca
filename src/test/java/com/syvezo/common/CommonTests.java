/*
 * Static helpers that common-core tests call before their own steps. reset wipes singletons by
 * reflection. lookUpRegionServer runs the region lookup on a plain thread and returns what its
 * callback received. Call reset before any CityManager.getInstance, because the lookup fills
 * whichever CityManager instance already exists.
 */
package com.syvezo.common;

import java.lang.reflect.Field;
import java.util.List;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syvezo.TestServers;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.LocationManager;

/**
 * Shared steps of the common core's tests. reset() starts the replacement servers (before AppConfig loads) and,
 * since each Robolectric test gets a new Application and data directory while the app's singletons live on in the
 * sandbox, forgets the database helper, city and preference managers, and earlier tests' location listeners.
 */
public final class CommonTests {

	public static void reset() {
		TestServers.start();
		try {
			// Setting null drops OpenHelperManager's cached helper, so the next getHelper builds
			// one for the new Application.
			OpenHelperManager.setHelper(null);
			clear("com.syvezo.common.utils.DatabaseHelper", "databaseHelper");
			clear("com.syvezo.common.utils.CityManager", "mInstance");
			clear("com.syvezo.common.utils.PreferencesHelper", "mManager");
			// The listener list is emptied on the live LocationManager rather than the instance
			// being set to null. The manager survives, and only the listeners from earlier tests
			// are removed.
			Field listeners = LocationManager.class.getDeclaredField("mListeners");
			listeners.setAccessible(true);
			((List<?>) listeners.get(LocationManager.getInstance())).clear();
		} catch (ReflectiveOperationException e) {
			// A missing class or field fails the test at setup instead of leaving stale state
			// behind.
			throw new IllegalStateException(e);
		}
	}

	private static void clear(String className, String fieldName) throws ReflectiveOperationException {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		// A null target works here only because these fields are static.
		field.set(null, null);
	}

	/**
	 * CityManager.updateLocalServer from a worker thread without a Looper, as the splash screen calls it (the
	 * request then runs synchronously); returns the updated region, or the failure message.
	 */
	public static Object lookUpRegionServer() throws InterruptedException {
		// A one-slot array lets the anonymous callback, which runs on the worker thread, store a
		// result that the caller reads.
		final Object[] result = new Object[1];
		final CityManager cities = CityManager.getInstance();
		Thread worker = new Thread() {
			@Override
			public void run() {
				cities.updateLocalServer(new AsyncCallbackHandler() {
					@Override
					public void onSuccess(int eventType, Object object) {
						result[0] = object;
					}

					@Override
					public void onFailure(int errorCode, String content) {
						result[0] = content;
					}
				});
			}
		};
		worker.start();
		// join waits for the worker and orders its write before the read below. This relies on the
		// callback running on the worker before run() returns.
		worker.join();
		// The result is null if neither callback ran before the worker ended.
		return result[0];
	}
}

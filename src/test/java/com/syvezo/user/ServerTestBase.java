/*
 * Base for tests that talk to the test servers. Before each test it resets common state, rewrites
 * static fields of UserManager and AdvertManager by reflection so they match the new Application,
 * grants the phone-state permission and only then looks up the region's server. Subclasses get
 * helpers: onWorker runs work on a plain thread and waits for it, loginAs logs in that way, await
 * pumps the main looper until a condition holds, and text reads a TextView.
 */
package com.syvezo.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvezo.advert.AdvertManager;
import com.syvezo.common.CommonTests;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.DatabaseHelper;
import com.syvezo.user.utils.UserManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the replacement servers and looks the region's servers up, as the splash screen does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	/**
	 * Ignores both outcomes; used for calls that are made only for their effect on the server and
	 * on UserManager.
	 */
	protected static final AsyncCallbackHandler NONE = new AsyncCallbackHandler() {
		public void onSuccess(int eventType, Object object) {
		}

		public void onFailure(int errorCode, String content) {
		}
	};

	protected Application app;

	@Before
	public void connect() throws Exception {
		CommonTests.reset();
		// each test has a new Application and data directory: forget the managers made for an earlier one
		set(UserManager.class, "mInstance", null);
		set(AdvertManager.class, "mCityMan", CityManager.getInstance());
		set(AdvertManager.class, "mDBHelper", DatabaseHelper.getInstance());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Runs last, after the managers are reset and the permission is granted.
		CommonTests.lookUpRegionServer();
	}

	/**
	 * Writes a static field, private or not; field.set(null, ...) works only for static fields,
	 * and a wrong name throws NoSuchFieldException.
	 */
	private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs on a thread without a Looper, where the app's loopj calls answer before returning (as on InitActivity's worker). */
	protected static void onWorker(Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.start();
		// join returns only after the work has ended; an exception inside ends that thread only
		// and does not fail the test by itself.
		thread.join();
	}

	protected static void loginAs(final String username, final String password) throws InterruptedException {
		onWorker(new Runnable() {
			public void run() {
				UserManager.getInstance().login(username, password, NONE);
			}
		});
	}

	/** Idles the main looper, where answers to main-thread calls arrive, until the condition holds, for at most 30 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Idles once before the first check, so answers that are already queued count; after that
		// it checks every 20 ms.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static String text(View view) {
		// EditText and Button pass because they extend TextView; any other view throws
		// ClassCastException.
		return ((TextView) view).getText().toString();
	}
}

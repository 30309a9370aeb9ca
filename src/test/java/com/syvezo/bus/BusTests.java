/*
 * Helpers shared by the bus tests. reset clears singletons by reflection, so the next getInstance
 * builds objects bound to the fresh database. ok and failure pass a handler to the call, wait with
 * await until either callback has fired, and then assert which callback it was.
 */
package com.syvezo.bus;

import static com.syvezo.user.ServerTestBase.await;
import static org.junit.Assert.assertEquals;

import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusTrackAlarm;
import com.syvezo.common.CommonTests;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.user.utils.UserManager;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared steps of the bus tests: a fresh app state with the regional server looked up, login, and calls that wait for
 * their callback.
 */
public final class BusTests {

	/**
	 * Lets a manager method that takes a callback be passed as a lambda with its other arguments
	 * already bound.
	 */
	public interface Call {
		void run(AsyncCallbackHandler callback) throws Exception;
	}

	/**
	 * CommonTests.reset(), then forgets the bus and user singletons (they hold the old database and preferences) and
	 * looks up the regional server. AsyncTasks (the monitor's and tracker's polls) run at once when the main looper
	 * runs them, so polling cycles can be counted.
	 */
	public static BusManager reset() throws Exception {
		CommonTests.reset();
		// Each of these classes must declare a static field named mInstance, because
		// getDeclaredField throws otherwise; setting it to null makes the next getInstance create
		// a new object.
		for (Class<?> singleton : new Class<?>[] { BusManager.class, BusTrackAlarm.class, UserManager.class }) {
			Field field = singleton.getDeclaredField("mInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
		CommonTests.lookUpRegionServer();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return BusManager.getInstance();
	}

	/** logs in as the first user of the replacement server's data set (id "u1") */
	public static void logIn() throws Exception {
		ok(cb -> UserManager.getInstance().login("zhangsan", "zs123456", cb));
	}

	/** runs the call and returns what its callback gave, failing the test on onFailure */
	@SuppressWarnings("unchecked")
	public static <T> T ok(Call call) throws Exception {
		Object[] result = answer(call);
		// The message includes result[1], so when a call fails unexpectedly the test output shows
		// the server's failure text.
		assertEquals("callback: " + result[1], Boolean.TRUE, result[0]);
		return (T) result[1];
	}

	/** runs the call and returns the message of its onFailure, failing the test on onSuccess */
	public static String failure(Call call) throws Exception {
		Object[] result = answer(call);
		assertEquals("callback: " + result[1], Boolean.FALSE, result[0]);
		return (String) result[1];
	}

	private static Object[] answer(Call call) throws Exception {
		// Slot 0 stays null until a callback fires, and await polls for exactly that; if both
		// callbacks fired, the later one would win.
		final Object[] result = new Object[2];
		call.run(new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int eventType, Object object) {
				result[0] = true;
				result[1] = object;
			}

			@Override
			public void onFailure(int errorCode, String content) {
				result[0] = false;
				result[1] = content;
			}
		});
		await(() -> result[0] != null);
		return result;
	}
}

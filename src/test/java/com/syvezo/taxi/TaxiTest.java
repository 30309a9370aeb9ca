/*
 * Robolectric tests of the passenger taxi flow against the fake taxi server. The flow runs from
 * the taxi map, which holds the location fix, the nearby taxis and the session token, to the
 * publish screen, then the wait screen, the tracking map and the result. Each screen is built from
 * the intent its predecessor started. Helpers drive the main looper by hand and sleep so that
 * server answers from other threads can post and run. The static session records whether a test
 * opened the map, and tearDown uses it to cancel every saved order so the next test finds the
 * taxis free.
 */
package com.syvezo.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.TestServers;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.passenger.activity.TaxiActivity;
import com.syvezo.taxi.passenger.activity.TaxiHistoryActivity;
import com.syvezo.taxi.passenger.activity.TaxiPoiInputActivity;
import com.syvezo.taxi.passenger.activity.TaxiPublishActivity;
import com.syvezo.taxi.passenger.activity.TaxiResultActivity;
import com.syvezo.taxi.passenger.activity.TaxiTrackActivity;
import com.syvezo.taxi.passenger.activity.TaxiWaitActivity;
import com.syvezo.taxi.passenger.domain.CallTaxiResult;
import com.syvezo.taxi.passenger.domain.TaxiHistoryRecord;
import com.syvezo.taxi.passenger.domain.TaxiInfo;
import com.syvezo.taxi.passenger.utils.Passenger;
import com.syvezo.taxi.passenger.views.TimePickDialog;
import com.syvezo.user.ServerTestBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TaxiTest extends ServerTestBase {

	/** the taxi session of the taxi map this test opened */
	private static Passenger session;

	@Before
	public void setUp() throws Exception {
		// Cleared so that tearDown cancels orders only when this test opened a taxi map.
		session = null;
		TestServers.taxi.reset(); // taxis driven by an earlier test are back where the data has them
		loginAs("zhangsan", "zs123456"); // as the splash screen's worker: a user with taxi rights
		idle(); // the first location fix
	}

	/** Ends the orders that hold a taxi, so every test finds the server's taxis free. */
	@After
	public void tearDown() throws Exception {
		// A test that never opened the map has no session and so no orders to end.
		if (session == null) {
			return;
		}
		final List<TaxiHistoryRecord> open = session.queryTaxiHistoryRecords();
		// The loop walks a copy because the callbacks shrink the original list; each callback
		// removes one entry whatever the outcome, so the list empties once every cancel has
		// answered.
		for (TaxiHistoryRecord r : new ArrayList<TaxiHistoryRecord>(open)) {
			session.cancelTaxi(r.getOrderId(), new AsyncCallbackHandler() {
				public void onSuccess(int eventType, Object object) {
					open.remove(0);
				}

				public void onFailure(int errorCode, String content) {
					open.remove(0);
				}
			});
		}
		// Cancels answer asynchronously, so the teardown waits until every one has answered,
		// failed ones included.
		await(() -> open.isEmpty());
	}

	@Test
	public void mapShowsNearbyTaxisAroundMyLocation() throws Exception {
		TaxiActivity a = openTaxiMap();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		// The map starts centred on the location fix; this is its latitude in microdegrees.
		assertEquals(27829700, map.getMapCenter().getLatitudeE6());
		ItemizedOverlay<?> taxis = (ItemizedOverlay<?>) map.getOverlays().get(1);
		assertEquals(4, taxis.size()); // the taxi at Xiangtan University is out of reach
		taxis.onTap(0);
		// Tapping marker 0 opens a popup whose text is that marker's title.
		assertEquals(taxis.getItem(0).getTitle(), text(map.getPopups().get(0).getView()));
		assertTrue(taxis.getItem(0).getTitle().startsWith("湘C·T"));
		// Advances the main looper clock five seconds so delayed posts run, including the one that
		// puts the free-taxi count on the drag_map switcher.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("附近有4辆空车", shown(a.findViewById(R.id.drag_map)));
	}

	@Test
	public void pickStartAndDestinationOnMapAndBySearch() throws Exception {
		TaxiActivity a = openTaxiMap();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		map.getController().setCenter(new GeoPoint(27824500, 112951200)); // drag the map to Wanda Plaza
		// The move is reported by hand so that the screen takes the new centre, whose address the
		// await then waits for.
		a.onMapMoveFinish();
		await(() -> text(a.findViewById(R.id.from_location)).contains("建设南路"));
		a.nextTaxiPublish(null);
		Intent publish = shadowOf(a).getNextStartedActivity();
		// The start is passed on in microdegrees, equal to the dragged centre.
		assertEquals(27824500, publish.getIntExtra("src_latE6", 0));
		assertTrue(publish.getStringExtra("src_name").startsWith("建设南路"));

		a.findViewById(R.id.from).performClick(); // pickup by search near the map centre
		Intent found = searchPlace(shadowOf(a).getNextStartedActivity(), "公交站");
		// The request intent only has to name the search screen for the result to be matched to
		// the search started above; the result itself comes from the real search screen.
		shadowOf(a).receiveResult(new Intent(a, TaxiPoiInputActivity.class), Activity.RESULT_OK, found);
		// Choosing a pickup by search moves straight on to a new publish screen carrying that
		// place's name.
		publish = shadowOf(a).getNextStartedActivity();
		assertEquals(found.getStringExtra("name"), publish.getStringExtra("src_name"));

		TaxiPublishActivity p = Robolectric.buildActivity(TaxiPublishActivity.class, publish).setup().get();
		p.findViewById(R.id.publish_to).performClick(); // destination by search in the city
		Intent dest = searchPlace(shadowOf(p).getNextStartedActivity(), "湘潭大学");
		shadowOf(p).receiveResult(new Intent(p, TaxiPoiInputActivity.class), Activity.RESULT_OK, dest);
		assertEquals("湘潭大学(公交站)", text(p.findViewById(R.id.publish_to)));
		// The reset button appears once a destination has been set.
		assertEquals(View.VISIBLE, p.findViewById(R.id.dest_reset_btn).getVisibility());
	}

	@Test
	public void publishImmediateAndBookedCalls() throws Exception {
		TaxiPublishActivity p = withDestination(openPublish());
		// One press of + makes the tip 5, which is sent as telCallCost.
		p.plusTip(null); // the + button
		assertTrue(publish(p).getLongExtra("orderId", 0) > 0);
		// lastCall holds the parameters the fake taxi server last received.
		Map<String, String> call = TestServers.taxi.lastCall();
		// tcType 0 is the immediate call; the booked call below sends 1.
		assertEquals("0", call.get("tcType"));
		assertEquals("zhangsan", call.get("passenger"));
		assertEquals("湘潭市妇幼保健院", call.get("offAddress"));
		assertEquals("5", call.get("telCallCost")); // was always 0

		// Clearing the destination checks that a booked call still goes out without one.
		p.findViewById(R.id.dest_reset_btn).performClick();
		p.findViewById(R.id.time).performClick(); // book for tomorrow, no destination
		// The time picker is a PopupWindow, fetched as the latest one the application shadow
		// recorded.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((kankan.wheel.widget.WheelView) picker.getContentView().findViewById(R.id.day)).setCurrentItem(1, true);
		((kankan.wheel.widget.WheelView) picker.getContentView().findViewById(R.id.hour)).setCurrentItem(12, true); // noon: later than now + 1 h at any time of day
		picker.getContentView().findViewById(R.id.confirm_btn).performClick();
		assertTrue(text(p.findViewById(R.id.time)).startsWith("约明天"));
		publish(p);
		call = TestServers.taxi.lastCall();
		assertEquals("1", call.get("tcType")); // was sent as an immediate call without a destination
		assertEquals("1000", call.get("radius")); // radius and tip went only with a destination
		assertEquals("5", call.get("telCallCost"));
		// Only the date part of useTime is checked, in yyyy/MM/dd form, against tomorrow's date.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertTrue(call.get("useTime").startsWith(android.text.format.DateFormat.format("yyyy/MM/dd", tomorrow).toString()));
	}

	@Test
	public void waitScreenFollowsTheOrderToTracking() throws Exception {
		TaxiWaitActivity w = Robolectric.buildActivity(TaxiWaitActivity.class, publish(openPublish())).setup().get();
		// Five seconds of looper time lets the wait screen send its first polls to the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Both conditions are awaited together, so the notify message is seen once the screen has
		// finished and handed over to tracking.
		await(() -> w.isFinishing() && shown(w.findViewById(R.id.taxi_wait_msginfo)).equals("已通知2辆出租车，等待司机应答")); // within the call's 1 km
		Intent track = shadowOf(w).getNextStartedActivity();
		assertEquals(TaxiTrackActivity.class.getName(), track.getComponent().getClassName());
		assertEquals("湘C·T1001", ((TaxiInfo) track.getSerializableExtra("taxi_info")).getVehNo()); // the nearest
		// The accepted order is saved in history with state 1, which the history list shows as in
		// progress.
		assertEquals(1, Passenger.getInstance().queryTaxiHistoryRecords().get(0).getState());
	}

	@Test
	public void trackingShowsTheTaxiMovingAndEndsOnTheResult() throws Exception {
		TaxiTrackActivity t = Robolectric.buildActivity(TaxiTrackActivity.class, acceptedOrder(openPublish())).setup().get();
		assertEquals("王建国", text(t.findViewById(R.id.taxi_driver_name)));
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) t.findViewById(R.id.taxi_track_mapview)).getOverlays().get(1);
		// Pin 0 is the pickup point and pin 1 the taxi, whose positions arrive asynchronously.
		await(() -> pins.size() == 2);
		List<Integer> driverLat = new ArrayList<Integer>();
		Intent result = null;
		// Each round records the taxi's latitude, lets five seconds of polls fire, sleeps so the
		// server's answers can post, then runs them; the loop stops at the first started screen or
		// after 20 rounds.
		for (int i = 0; i < 20 && result == null; i++) {
			driverLat.add(pins.getItem(1).getPoint().getLatitudeE6());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(200);
			idle();
			result = shadowOf(t).getNextStartedActivity();
		}
		// The first and last recorded latitudes differ, so the taxi moved while it was tracked.
		assertNotEquals(driverLat.get(0), driverLat.get(driverLat.size() - 1));
		// Result 4 ends the trip, and the same 4 is stored as the order's history state.
		assertEquals(4, result.getIntExtra("result", 0));
		assertEquals(4, Passenger.getInstance().queryTaxiHistoryRecords().get(0).getState());
		TaxiResultActivity r = Robolectric.buildActivity(TaxiResultActivity.class, result).setup().get();
		assertEquals("湘C·T1001", text(r.findViewById(R.id.taxi_result_title)));
		assertEquals("到达目的地，电召完成!", text(r.findViewById(R.id.call_taxi_result)));
	}

	@Test
	public void cancelACall() throws Exception {
		Intent wait = publish(openPublish());
		TaxiWaitActivity w = Robolectric.buildActivity(TaxiWaitActivity.class, wait).setup().get();
		w.onBackPressed();
		// In this dialog the negative button is the one that sends the cancel.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> "已取消叫车".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Confirming the cancelled message closes the wait screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(w.isFinishing());

		// the same order once more: the server has ended it
		TaxiWaitActivity again = Robolectric.buildActivity(TaxiWaitActivity.class, wait).setup().get();
		// Calling cancelTaxi directly makes the cancel request once more for the order the server
		// has already ended; the failure shows a toast and leaves the screen open.
		again.cancelTaxi();
		await(() -> "取消叫车失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void historyListsTripsAndReopensOneOnTheMap() throws Exception {
		acceptedOrder(withDestination(openPublish())); // the wait screen saves the call
		TaxiActivity a = openTaxiMap();
		// A second open order is built from JSON with status 1 and saved by hand, so the history
		// holds two rows.
		TaxiInfo taxi = new TaxiInfo(JsonUtil.fromJson("{\"status\":1,\"vehNo\":\"湘C·T1002\",\"driverName\":\"李红\"}",
				CallTaxiResult.class));
		// Coordinates are given in degrees, longitude before latitude; the track map shows them as
		// E6 integers, so 27.8595 becomes 27859500.
		TaxiHistoryRecord open = new TaxiHistoryRecord(8L, taxi, "火车站", 112.9338, 27.8595, System.currentTimeMillis());
		open.setState(1);
		Passenger.getInstance().saveTaxiHistoryRecord(open);

		a.toTaxiHistory(null);
		TaxiHistoryActivity h = Robolectric.buildActivity(TaxiHistoryActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) h.findViewById(R.id.taxi_history_list);
		// Row 0 is the call made above and row 1 is the order saved by hand.
		assertEquals(2, list.getCount());
		View called = list.getAdapter().getView(0, null, list);
		assertTrue(text(called.findViewById(R.id.fromTo)).endsWith("到湘潭市妇幼保健院")); // the destination was not handed on
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("在火车站上车", text(row.findViewById(R.id.fromTo)));
		assertEquals("进行中", text(row.findViewById(R.id.state)));
		shadowOf(list).performItemClick(1);
		Intent track = shadowOf(h).getNextStartedActivity();
		TaxiTrackActivity t = Robolectric.buildActivity(TaxiTrackActivity.class, track).setup().get();
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) t.findViewById(R.id.taxi_track_mapview)).getOverlays().get(1);
		assertEquals(27859500, pins.getItem(0).getPoint().getLatitudeE6()); // was put as a double and read as 0
		assertEquals("湘C·T1002", text(t.findViewById(R.id.taxi_track_title)));
	}

	@Test
	public void publishingWithNoStartPlaceIsRefused() throws Exception {
		TaxiActivity a = openTaxiMap();
		a.onMapMoveFinish(); // the map was moved and the new address is not known yet
		a.nextTaxiPublish(null);
		// The refusal is a toast, and no publish screen is started.
		assertEquals("定位失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noTaxiNearTheStartEndsTheWait() throws Exception {
		// The map is opened only for the session and location; the publish screen is then built by
		// hand with a start that is far from every server taxi.
		openTaxiMap();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaxiPublishActivity.class);
		intent.putExtra("src_name", "韶山").putExtra("src_latE6", 27921000).putExtra("src_lngE6", 112531000);
		TaxiPublishActivity p = Robolectric.buildActivity(TaxiPublishActivity.class, intent).setup().get();
		TaxiWaitActivity w = Robolectric.buildActivity(TaxiWaitActivity.class, publish(p)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// With no taxi answering, the wait ends in a dialog, and confirming it closes the screen.
		await(() -> "周围无司机应答, 请重新叫车".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(w.isFinishing());
	}

	@Test
	public void leavingWhilePollsAreOutStopsThem() throws Exception {
		Intent call = publish(openPublish());
		ActivityController<TaxiWaitActivity> wait = Robolectric.buildActivity(TaxiWaitActivity.class, call).setup();
		// The screen is destroyed before its pollers run, as when a posted poll or a server answer
		// arrives late.
		wait.pause().stop().destroy();
		poll(wait.get(), "mTaxiNotifyUpdater", "mCallTaxiResultUpdater"); // their answers come in after destroy
		answersArrive();
		// An answer that arrives after destroy must not start the tracking screen.
		assertNull(shadowOf(wait.get()).getNextStartedActivity()); // the accepted order opened tracking from the closed screen
		// The pollers must not have posted themselves again after destroy.
		assertFalse(queued(wait.get(), "mTaxiNotifyUpdater") || queued(wait.get(), "mCallTaxiResultUpdater"));

		TaxiWaitActivity again = Robolectric.buildActivity(TaxiWaitActivity.class, call).setup().get(); // saves the order for tearDown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> again.isFinishing());
		// Tracking gets the same check: after destroy, running its location and result pollers
		// must not queue either one again.
		ActivityController<TaxiTrackActivity> track = Robolectric.buildActivity(TaxiTrackActivity.class,
				shadowOf(again).getNextStartedActivity()).setup();
		track.pause().stop().destroy();
		poll(track.get(), "mTaxiLocUpdater", "mCallTaxiResultUpdater");
		answersArrive();
		assertFalse(queued(track.get(), "mTaxiLocUpdater") || queued(track.get(), "mCallTaxiResultUpdater")); // polled on for ever
	}

	@Test
	public void timePickerAfterElevenAtNightOpensOnTomorrow() {
		TimePickDialog picker = new TimePickDialog(Robolectric.buildActivity(Activity.class).setup().get());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 30); // an hour after 23:30
		// The calendar is one hour after 23:30, which falls after midnight on the next day.
		picker.setTimePickerItem(c);
		Calendar picked = picker.getTimePickerItem();
		assertTrue(Utils.isTomorrow(picked)); // was today 00:30, in the past
		assertEquals(30, picked.get(Calendar.MINUTE));
	}

	@Test
	public void timePickerRoundsFiftySevenUpToTheNextHour() {
		TimePickDialog picker = new TimePickDialog(Robolectric.buildActivity(Activity.class).setup().get());
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 57);
		// The picker is given 10:57, which the next lines expect to be rounded up to the next
		// whole hour.
		picker.setTimePickerItem(c);
		Calendar picked = picker.getTimePickerItem();
		assertEquals(11, picked.get(Calendar.HOUR_OF_DAY)); // the minute wheel wrapped 12 to 0: 10:00
		assertEquals(0, picked.get(Calendar.MINUTE));
	}

	/** The taxi map as MainActivity opens it, once the address of my location, the nearby taxis and the access token are in. */
	private static TaxiActivity openTaxiMap() throws Exception {
		final TaxiActivity a = Robolectric.buildActivity(TaxiActivity.class).setup().get();
		final MapView map = (MapView) a.findViewById(R.id.bmapView);
		final Field token = Passenger.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		// Waits for three things: the address label filled, the taxi overlay not empty, and the
		// session token, which is read by reflection as a static field of Passenger.
		await(() -> text(a.findViewById(R.id.from_location)).length() > 0
				&& ((ItemizedOverlay<?>) map.getOverlays().get(1)).size() > 0 && token.get(null) != null);
		// Kept so that tearDown can cancel the orders this test created.
		session = Passenger.getInstance();
		return a;
	}

	/** The publish screen for the address of my location, opened from the taxi map. */
	private static TaxiPublishActivity openPublish() throws Exception {
		TaxiActivity a = openTaxiMap();
		a.nextTaxiPublish(null);
		return Robolectric.buildActivity(TaxiPublishActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** Calls a taxi; returns the wait screen's intent. */
	private static Intent publish(final TaxiPublishActivity p) throws Exception {
		p.callTaxi(null);
		final Intent[] next = new Intent[1];
		// The array lets the lambda keep the intent it found, so the poll and the capture are one
		// step.
		await(() -> (next[0] = shadowOf(p).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A call accepted by a taxi; returns the tracking screen's intent. */
	private static Intent acceptedOrder(TaxiPublishActivity p) throws Exception {
		final TaxiWaitActivity w = Robolectric.buildActivity(TaxiWaitActivity.class, publish(p)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The wait screen finishes once a taxi has accepted, and its last started intent opens
		// tracking.
		await(() -> w.isFinishing());
		return shadowOf(w).getNextStartedActivity();
	}

	/** Chooses 湘潭市妇幼保健院 as the destination, as the place search hands it back. */
	private static TaxiPublishActivity withDestination(TaxiPublishActivity p) {
		// The extras mirror what the place search returns: a name and E6 coordinates.
		Intent dest = new Intent().putExtra("name", "湘潭市妇幼保健院").putExtra("latE6", 27841200).putExtra("lngE6", 112951600);
		p.findViewById(R.id.publish_to).performClick();
		// The result is matched to the intent that the destination click started.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, dest);
		return p;
	}

	/** Types the key into the place search started by the intent and picks the first place; returns its result. */
	private static Intent searchPlace(Intent search, String key) throws Exception {
		final TaxiPoiInputActivity s = Robolectric.buildActivity(TaxiPoiInputActivity.class, search).setup().get();
		((EditText) s.findViewById(R.id.search_edit)).setText(key);
		// Advances the clock 600 ms so a search the text change posted with a delay can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		final ListView list = (ListView) s.findViewById(R.id.result_list);
		await(() -> list.getCount() > 0);
		shadowOf(list).performItemClick(0);
		return shadowOf(s).getResultIntent();
	}

	/** The text last set on a TextSwitcher: under Robolectric its shadow keeps its own current child, and every text goes to getNextView(). */
	private static String shown(View switcher) {
		return text(((TextSwitcher) switcher).getNextView());
	}

	private static void idle() {
		// Runs everything queued on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Handles for a second the server's answers that come in. */
	private static void answersArrive() throws InterruptedException {
		// Fifty rounds of a 20 ms sleep then idle give answers from other threads time to post,
		// then run them on the main looper.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Sends the screen's polls, as its handler would. */
	private static void poll(Activity a, String... pollers) throws Exception {
		for (String poller : pollers) {
			// A poller is a Runnable held in a declared field of the activity; a wrong name throws
			// NoSuchFieldException.
			Field runnable = a.getClass().getDeclaredField(poller);
			runnable.setAccessible(true);
			((Runnable) runnable.get(a)).run();
		}
	}

	/** whether the screen's poller is queued to run again */
	private static boolean queued(Activity a, String poller) throws Exception {
		Field handler = a.getClass().getDeclaredField("mHandler");
		Field runnable = a.getClass().getDeclaredField(poller);
		handler.setAccessible(true);
		runnable.setAccessible(true);
		// hasCallbacks tells whether that Runnable is still posted on the screen's own mHandler.
		return ((Handler) handler.get(a)).hasCallbacks((Runnable) runnable.get(a));
	}
}

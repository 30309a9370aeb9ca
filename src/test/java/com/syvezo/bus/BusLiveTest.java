package com.syvezo.bus;

import static com.syvezo.bus.BusTests.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusTrackAlarm;
import com.syvezo.bus.views.BusLineGraphView;
import com.syvezo.bus.views.BusMapOverlay;
import com.syvezo.common.activity.StreetViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusLiveTest {

	private BusManager bus;
	private BusLine line;
	private final List<List<BusInfo>> updates = new ArrayList<List<BusInfo>>();

	@Before
	public void setUp() throws Exception {
		bus = BusTests.reset();
		// The first result is discarded; this call only fills the cache for the next one.
		ok(cb -> bus.getCachedBusLineDetail("101", cb));
		// the line as the screens get it the second time: from the database
		line = ok(cb -> bus.getCachedBusLineDetail("101", cb));
		bus.setSelectedLine(line);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void monitorReportsBusesComingToTheGetOnStationInOnePollingChain() {
		bus.addBusMonitorInfoListener(buses -> updates.add(buses));
		bus.startMonitor();
		// Station 5 becomes the station of interest that the monitored buses are measured against.
		bus.getSoiList().add(5);
		// Three notifications in a row must still leave a single polling chain: one refresh
		// interval later exactly one update is added, not three.
		for (int tap = 0; tap < 3; tap++) {
			bus.notifySoiChanged();
		}
		// idle(0) runs only what is already due. polls records the deliveries made so far, so the
		// next one can be singled out.
		idle(0);
		int polls = updates.size();
		idle(BusTrackAlarm.getInstance().getRefreshInterval());

		assertEquals(polls + 1, updates.size());
		List<BusInfo> buses = updates.get(polls);
		assertEquals(3, buses.size());
		for (BusInfo info : buses) {
			// A bus before station 5 has 5 minus its station index left; for example, a bus at
			// station 2 has 3 left. Buses at or past station 5 get no target.
			if (info.getArrvStationNum() < 5) {
				assertEquals(Integer.valueOf(5), info.getTarget());
				assertEquals(5 - info.getArrvStationNum(), info.getLeftStation().intValue());
				assertTrue(info.getLeftDistance() > 0 && info.getLeftTime() != null);
			} else {
				assertNull(info.getTarget());
			}
		}
		// After stopMonitor, a minute of fake time adds no update, so the chain really stopped.
		bus.stopMonitor();
		idle(60000);
		assertEquals(polls + 1, updates.size());
	}

	@Test
	public void monitorReportsTheBusesOfALineWithoutStationDistances() {
		// a line the server marks incomplete, so no station distances are computed for it
		Gson gson = new Gson();
		// A round trip through Gson yields a copy with isComplete set to false and
		// stationDistances removed, leaving the loaded line untouched.
		JsonObject incomplete = gson.toJsonTree(line).getAsJsonObject();
		incomplete.addProperty("isComplete", false);
		incomplete.remove("stationDistances");
		bus.setSelectedLine(gson.fromJson(incomplete, BusLine.class));
		bus.addBusMonitorInfoListener(buses -> updates.add(buses));
		bus.startMonitor();
		idle(0);
		bus.stopMonitor();

		assertEquals(3, updates.get(0).size());
	}

	@Test
	public void trackedBusUpdatesItsListenerAndTheAlarmVibratesAtItsThreshold() {
		BusTrackAlarm alarm = BusTrackAlarm.getInstance();
		alarm.setNotifyType(BusTrackAlarm.BY_STATION);
		// With a threshold of 0 stations the tracked bus is not yet in range, so the vibrator
		// stays at 0 ms.
		alarm.setNotifyStation(0);
		alarm.setVibrate(true);
		alarm.setVoicePlay(true);
		bus.getSoiList().add(9);
		bus.addBusTrackInfoListener(info -> updates.add(info));
		bus.setTrackedBus("C10102");
		bus.startTrack();
		idle(0);

		BusInfo first = updates.get(0).get(0);
		assertEquals("C10102", first.getBusId());
		assertEquals(Integer.valueOf(9), first.getTarget());
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		// the bus is now within the alarm's distance in stations
		alarm.setNotifyStation(first.getLeftStation());
		// A threshold equal to the bus's own stations left puts it in range on the next poll. That
		// poll is the second update, and it vibrates for 1000 ms.
		idle(alarm.getRefreshInterval());
		assertEquals(2, updates.size());
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		bus.stopTrack();
	}

	@Test
	public void lineGraphDrawsTheLineAndItsBusesAndPassesTapsOn() {
		bus.addBusMonitorInfoListener(buses -> updates.add(buses));
		bus.startMonitor();
		idle(0);
		bus.stopMonitor();
		List<BusInfo> buses = updates.get(0);
		final Object[] tapped = new Object[2];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BusLineGraphView graph = new BusLineGraphView(activity, null);
		graph.setBusLineAndOnOff(line, 2, 7);
		graph.setOnBusStationClickListener((view, station, x, y) -> tapped[0] = station);
		graph.setOnBusClickListener((view, info, rect) -> tapped[1] = info);
		// The graph is measured at an exact width of 600 with an unspecified height. row is a
		// third of the height, and the station rows sit at y = row and y = 2 * row.
		graph.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		graph.layout(0, 0, 600, graph.getMeasuredHeight());
		int row = graph.getMeasuredHeight() / 3;
		graph.draw(new Canvas(Bitmap.createBitmap(600, graph.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));

		// station 6 is the second station of the second row, which runs right to left
		tap(graph, 400, 2 * row);
		// In the mirrored row, x 400 maps to 600 - 400 = 200, which is column (200 - 100) / 100 =
		// 1, so the index is 5 + 1 = 6.
		assertEquals(6, tapped[0]);

		graph.updateBuses(buses);
		graph.draw(new Canvas(Bitmap.createBitmap(600, graph.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		BusInfo first = buses.get(0);
		// positionNum is a station index plus the fraction travelled toward the next station. For
		// example, 3.5 gives x = 100 + 300 + 50 = 450 and y = row. At a row's last column, as with
		// 4.5, the link turns downward, so x = 500 and y = row + row / 2. Odd rows are mirrored as
		// 600 - x.
		int at = (int) first.getPositionNum();
		float x = 100 + 100 * (at % 5) + ((at + 1) % 5 != 0 ? 100 * (first.getPositionNum() - at) : 0);
		float y = row * (1 + at / 5) + ((at + 1) % 5 == 0 ? row * (first.getPositionNum() - at) : 0);
		tap(graph, at / 5 % 2 != 0 ? 600 - x : x, y);
		assertSame(first, tapped[1]);
	}

	@Test
	public void lineGraphBeforeItsLineIsSetMeasuresAndIgnoresTapsThenGrowsWithTheLine() {
		BusLineGraphView graph = new BusLineGraphView(Robolectric.buildActivity(Activity.class).setup().get(), null);
		int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
		graph.measure(width, View.MeasureSpec.UNSPECIFIED);
		int margin = graph.getMeasuredHeight();
		// With no line set, the measured height is only the margin, and a tap there must pass
		// without reaching a listener or throwing.
		tap(graph, 300, margin);

		// as the graph tab refreshes: the line, then a new layout
		graph.setBusLineAndOnOff(line, 2, 7);
		// requestLayout clears the cached measurement, so the next measure with the same spec
		// calls onMeasure again with the line.
		graph.requestLayout();
		graph.measure(width, View.MeasureSpec.UNSPECIFIED);
		assertEquals(3 * margin, graph.getMeasuredHeight());
	}

	private static void tap(View view, float x, float y) {
		// A down and an up at the same point, 10 ms apart, form a tap for the view's touch
		// handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void busPopupAfterAStationPopupOpensNoStreetView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		BusMapOverlay overlay = new BusMapOverlay(activity, map, null);
		overlay.setBusLineStations(line.getStations(), 2, 7);
		BusInfo info = new BusInfo();
		info.setBusId("C10101");
		info.setLat(27.8300);
		info.setLng(112.9300);
		// The map holds a single popup that serves station taps and bus taps alike.
		overlay.setData(Arrays.asList(info));
		PopupOverlay popup = map.getPopups().get(0);

		// After the station tap at index 3 the popup opens street view. After the tap at index 10
		// the same popup must start nothing, so the station's action does not carry over.
		overlay.onTap(3);
		popup.getView().performClick();
		assertEquals(StreetViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		overlay.onTap(10);
		popup.getView().performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

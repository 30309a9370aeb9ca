/*
 * Drives the train screens in Robolectric against the servers TestServers starts. The form opens
 * the station picker, the ticket list and the train detail through intents, which Robolectric
 * records but does not launch. The tests take each intent with getNextStartedActivity, build the
 * next screen from it by hand, and pass results back with receiveResult. pickStations skips the
 * picker by answering its intents with prepared stations. search waits until the ticket list has
 * arrived. names and trainNumbers turn a list into one space-joined string, so a single
 * assertEquals checks the whole list in order.
 */
package com.syvezo.train;

import static com.syvezo.TicketTests.click;
import static com.syvezo.TicketTests.type;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syvezo.TestServers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {

	/**
	 * The main train form, built again before every test; pickStations and search act on it, and
	 * each screen it starts is built separately from its captured intent.
	 */
	private TrainActivity form;

	@Before
	public void setUp() {
		// The servers start first, so every screen built later in the test talks to them.
		TestServers.start();
		// setup() takes the activity through create, start and resume, so its views and click
		// listeners are ready.
		form = Robolectric.buildActivity(TrainActivity.class).setup().get();
	}

	/** the station picker loads the station list and finds stations by pinyin letters and by name */
	@Test
	public void stationInputFindsStationsByPinyinAndName() throws Exception {
		form.findViewById(R.id.train_org_place).performClick();
		// Robolectric only records the picker's intent; getNextStartedActivity takes it off the
		// queue, and the picker is built from it on the next line with the same extras.
		Intent pick = shadowOf(form).getNextStartedActivity();
		TrainStationInputActivity input = Robolectric.buildActivity(TrainStationInputActivity.class, pick).setup().get();
		// The picker shows a progress dialog while stations load; waiting for it to close makes
		// sure the list is there before letters are typed.
		await(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		ListView found = (ListView) input.findViewById(R.id.result_list);
		// "XT" matches on pinyin initials, so both stations whose names start with those letters
		// come back, in the order the list shows them.
		type(input, "XT");
		assertEquals("湘潭 湘潭北", names(found));
		// A Chinese query matches the characters themselves; 长沙南 comes first, and the item click
		// below relies on that.
		type(input, "长沙");
		assertEquals("长沙南 长沙", names(found));
		shadowOf(found).performItemClick(0);
		// The picked station returns in the "station" extra of the picker's result intent, and it
		// must be 长沙南 with code CWQ.
		TrainStation station = (TrainStation) shadowOf(input).getResultIntent().getSerializableExtra("station");
		assertEquals("CWQ", station.getStationCode());
		// Robolectric does not pass one activity's result to another, so the picker's result
		// intent is given to the form by hand.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertEquals("长沙南", text(form.findViewById(R.id.train_org_place)));
	}

	/** the query lists the trains between the stations with their seats; a checked class shows only its trains */
	@Test
	public void ticketQueryListsTrainsAndClassFilterNarrowsIt() throws Exception {
		// pickStations fills both ends, CWQ to IZQ; for that pair the server lists three trains in
		// this order.
		pickStations();
		TrainTicketActivity all = search();
		ListView list = (ListView) all.findViewById(R.id.train_list);
		assertEquals("G6101 D2101 G79", trainNumbers(list));
		// getView(1, null, list) inflates a new row for position 1 (D2101), so its texts can be
		// read without laying out the list.
		View row = list.getAdapter().getView(1, null, list);
		// The duration follows from the two times: 10:58 minus 08:10 is 02:48.
		assertEquals("长沙南 广州南 08:10 10:58 02:48", text(row.findViewById(R.id.from_station)) + " " + text(row.findViewById(R.id.to_station)) + " "
				+ text(row.findViewById(R.id.dep_time)) + " " + text(row.findViewById(R.id.arr_time)) + " " + text(row.findViewById(R.id.last_time)));
		// One line per seat class: a class shows a number (12) or 有, and the lines are joined with
		// newlines.
		assertEquals("一等座: 12\n二等座: 有\n无座: 有", text(row.findViewById(R.id.ticket_info)));

		((CheckBox) form.findViewById(R.id.cb_d)).setChecked(true);
		// The D box is still checked on the form when the new search is tapped, so the filter is
		// read at search time and only the D train is left.
		assertEquals("D2101", trainNumbers((ListView) search().findViewById(R.id.train_list)));
	}

	/** a train's seat text shows its fares, its row opens the stop list */
	@Test
	public void trainDetailShowsPricesAndStops() throws Exception {
		pickStations();
		final TrainTicketActivity tickets = search();
		ListView list = (ListView) tickets.findViewById(R.id.train_list);
		// Clicking row 0's seat text (G6101), not the row itself, asks for the fares.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ticket_info).performClick();
		// Checking the title as well as the dialog makes sure the fares dialog is the latest one,
		// not some dialog shown earlier.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "火车票价".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Three classes, one per line, each price with one decimal.
		assertEquals("商务座: ¥1032.0\n一等座: ¥523.0\n二等座: ¥325.0",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Clicking the row itself starts TrainDetailActivity instead.
		shadowOf(list).performItemClick(0);
		// peekNextStartedActivity waits without taking the intent, which getNextStartedActivity
		// then takes to build the detail screen.
		await(() -> shadowOf(tickets).peekNextStartedActivity() != null);
		TrainDetailActivity detail = Robolectric.buildActivity(TrainDetailActivity.class, shadowOf(tickets).getNextStartedActivity())
				.setup().get();
		assertEquals("G6101", text(detail.findViewById(R.id.train_detail_title)));
		ListView stops = (ListView) detail.findViewById(R.id.train_stop_list);
		assertEquals(4, stops.getCount());
		// Row 1 is the second stop. It is numbered 02 (from 1, two digits), and its stopover of 2
		// minutes is 07:18 to 07:20.
		View stop = stops.getAdapter().getView(1, null, stops);
		assertEquals("02 株洲西 07:18 07:20 2分钟", text(stop.findViewById(R.id.station_no)) + " " + text(stop.findViewById(R.id.station_name)) + " "
				+ text(stop.findViewById(R.id.arrive_time)) + " " + text(stop.findViewById(R.id.start_time)) + " " + text(stop.findViewById(R.id.stopover_time)));
	}

	/** a day before today is refused by the server: the query fails with its message */
	@Test
	public void pastDayIsRefused() throws Exception {
		pickStations();
		TrainTicketActivity tickets = search();
		// click from TicketTests presses the button labelled 前一天, which sends a new query for the
		// day before the searched one.
		click(tickets, "前一天");
		// Waits for any toast, then checks the text of the latest one.
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("获取余票信息失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each click still starts the picker, but its intent is only taken and answered with a
	 * prepared station, so no picker is built and no station list is loaded.
	 */
	private void pickStations() {
		TrainStation org = new TrainStation();
		org.setStationName("长沙南");
		org.setStationCode("CWQ");
		TrainStation dest = new TrainStation();
		dest.setStationName("广州南");
		dest.setStationCode("IZQ");
		form.findViewById(R.id.train_org_place).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		// The extra key "station" must match the one the picker returns, as in the first test.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("station", org));
		form.findViewById(R.id.train_dest_place).performClick();
		pick = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("station", dest));
	}

	/** taps search and waits for the ticket screen's list */
	private TrainTicketActivity search() throws Exception {
		form.findViewById(R.id.train_search_btn).performClick();
		// Built from the intent the search button started, whatever the form put in it.
		TrainTicketActivity tickets = Robolectric.buildActivity(TrainTicketActivity.class, shadowOf(form).getNextStartedActivity())
				.setup().get();
		final View num = tickets.findViewById(R.id.train_route_num);
		// View.findViewById checks the view's own id first, so
		// num.findViewById(R.id.train_route_num) is num itself; non-empty text means the answer
		// has been shown.
		await(() -> text(num.findViewById(R.id.train_route_num)).length() > 0);
		return tickets;
	}

	/**
	 * Inflates every row through the adapter, so it reads all items, not only those on screen; an
	 * empty list gives an empty string.
	 */
	private static String names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.name)));
		}
		return String.join(" ", names);
	}

	/**
	 * Like names, but reads each row's train number.
	 */
	private static String trainNumbers(ListView list) {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			numbers.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.train_number)));
		}
		return String.join(" ", numbers);
	}
}

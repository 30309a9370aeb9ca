/*
 * Covers the flight screens against the test servers: the city picker's local search, the query
 * form with its date wheel, and the ticket list with its previous-day and next-day buttons. Most
 * tests skip the picker and hand FlightCity objects to the form through receiveResult; only
 * cityInputFindsCities runs it. Started screens are built from the form's next started Intent,
 * because Robolectric does not launch them.
 */
package com.syvezo.flight;

import static com.syvezo.TicketTests.click;
import static com.syvezo.TicketTests.popup;
import static com.syvezo.TicketTests.type;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvezo.TestServers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlightTest {

	/**
	 * Rebuilt in setUp. Unlike the coach tests, no reset or region lookup runs first.
	 */
	private FlightActivity form;

	@Before
	public void setUp() {
		TestServers.start();
		form = Robolectric.buildActivity(FlightActivity.class).setup().get();
	}

	/** the city picker finds a city by pinyin letters and by name from the bundled city list */
	@Test
	public void cityInputFindsCities() {
		form.findViewById(R.id.flight_dest_place).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		FlightCityInputActivity input = Robolectric.buildActivity(FlightCityInputActivity.class, pick).setup().get();
		ListView found = (ListView) input.findViewById(R.id.result_list);
		// The picker filters as text is typed, so the list is read right after type without
		// waiting.
		type(input, "cs");
		assertEquals(1, found.getCount());
		assertEquals("长沙", text(found.getAdapter().getView(0, null, found).findViewById(R.id.name)));
		// Typing replaces the query. 北 matches one city, which is picked and returned to the form
		// as 北京.
		type(input, "北");
		assertEquals(1, found.getCount());
		shadowOf(found).performItemClick(0);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertEquals("北京", text(form.findViewById(R.id.flight_dest_place)));
	}

	/** a search for tomorrow lists the flights with airline, plane and airport names; the day buttons query again */
	@Test
	public void searchListsFlightsAndDayButtonsRequery() throws Exception {
		// pickCity sets both the code and the name, and the form field displays the name.
		pickCity(R.id.flight_org_place, "CSX", "长沙");
		pickCity(R.id.flight_dest_place, "BJS", "北京");
		form.findViewById(R.id.flight_depart_date).performClick();
		// Item 1 on the day wheel is the day the later +2 check counts from, one day after today.
		View days = popup();
		((WheelView) days.findViewById(R.id.day)).setCurrentItem(1);
		days.findViewById(R.id.confirm_btn).performClick();
		form.findViewById(R.id.flight_search_btn).performClick();

		FlightTicketActivity flights = Robolectric.buildActivity(FlightTicketActivity.class, shadowOf(form).getNextStartedActivity())
				.setup().get();
		final ListView list = (ListView) flights.findViewById(R.id.flight_list);
		// Flights arrive asynchronously. This first await marks the initial load as done.
		await(() -> list.getCount() > 0);
		assertEquals("长沙-北京", text(flights.findViewById(R.id.flight_route_name)));
		View row = list.getAdapter().getView(0, null, list);
		// The airline and flight number share one view, followed by the plane type and the
		// departure and arrival times.
		assertEquals("国航 CA1350 波音737-800 07:45 10:15", text(row.findViewById(R.id.flight_no)) + " " + text(row.findViewById(R.id.plane_type)) + " "
				+ text(row.findViewById(R.id.dep_time)) + " " + text(row.findViewById(R.id.arr_time)));
		// The price is shown with a ¥ sign and the discount as a 折 figure, both as the row's text.
		assertEquals("长沙黄花国际机场 北京首都国际机场 ¥730 5.5折", text(row.findViewById(R.id.dep_airport)) + " " + text(row.findViewById(R.id.arr_airport))
				+ " " + text(row.findViewById(R.id.price)) + " " + text(row.findViewById(R.id.discount)));

		click(flights, "后一天");
		Calendar day = Calendar.getInstance();
		// The next-day button moves from today plus one to today plus two, shown in yyyy-MM-dd
		// form.
		day.add(Calendar.DATE, 2);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), text(flights.findViewById(R.id.flight_day)));
		// The button clears the list at once and queries again, so the count is 0 until the new
		// results arrive.
		assertEquals(0, list.getCount());
		await(() -> list.getCount() > 0);
		// The later day is only required to list at least two flights.
		assertTrue(list.getCount() >= 2);
	}

	/** a search without a destination is refused with its message */
	@Test
	public void searchWithoutDestinationIsRefused() {
		pickCity(R.id.flight_org_place, "CSX", "长沙");
		form.findViewById(R.id.flight_search_btn).performClick();
		assertEquals("请选择到达城市", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity returns null because the refusal happens before any
		// startActivity.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** the flight search refuses a day before today: the screen shows the failure and no flights */
	@Test
	public void pastDayIsRefused() throws Exception {
		pickCity(R.id.flight_org_place, "CSX", "长沙");
		// No date is picked, so the form's default day is kept. The test relies on the day before
		// that default being refused.
		pickCity(R.id.flight_dest_place, "CAN", "广州");
		form.findViewById(R.id.flight_search_btn).performClick();
		FlightTicketActivity flights = Robolectric.buildActivity(FlightTicketActivity.class, shadowOf(form).getNextStartedActivity())
				.setup().get();
		final ListView list = (ListView) flights.findViewById(R.id.flight_list);
		await(() -> list.getCount() > 0);
		click(flights, "前一天");
		// Waits for this test's first toast, which the refused query raises.
		await(() -> ShadowToast.shownToastCount() > 0);
		// The toast carries the text request fail, unlike the coach screen's message for the same
		// case.
		assertEquals("request fail", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
	}

	/**
	 * Feeds a city straight into the form's result handler under the "city" key, in the shape the
	 * picker would return it.
	 */
	private void pickCity(int button, String code, String name) {
		FlightCity city = new FlightCity();
		city.setId(code);
		city.setName(name);
		form.findViewById(button).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("city", city));
	}
}

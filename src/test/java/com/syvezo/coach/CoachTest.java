/*
 * Drives the coach ticket screens under Robolectric against the test servers: the query form's
 * popups and station picker, the switch button, and the ticket list. Every test starts from a
 * reset app in which the region lookup has already completed. Screens are not launched
 * automatically. Each test takes the next started Intent, builds the target activity from it, and
 * returns picker results to the form with receiveResult.
 */
package com.syvezo.coach;

import static com.syvezo.TicketTests.click;
import static com.syvezo.TicketTests.popup;
import static com.syvezo.TicketTests.type;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvezo.TestServers;
import com.syvezo.common.CommonTests;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoachTest {

	/**
	 * Rebuilt by setUp before every test, so no form state carries over from one test to the next.
	 */
	private CoachQueryActivity query;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		// reset clears the singletons left by earlier tests. The lookup then fills the new
		// CityManager with the test server's region.
		CommonTests.reset();
		CommonTests.lookUpRegionServer();
		query = Robolectric.buildActivity(CoachQueryActivity.class).setup().get();
	}

	/** origin from the wheel, destination searched by name, tomorrow picked: the ticket screen lists its buses */
	@Test
	public void coachQueryListsTickets() throws Exception {
		query.findViewById(R.id.coach_org_place).performClick();
		// Confirming the origin popup without turning the wheel takes its first entry. The switch
		// test shows that entry is 湘潭, with id 73201.
		popup().findViewById(R.id.confirm_btn).performClick();
		query.findViewById(R.id.coach_depart_date).performClick();
		// Setting item 1 on the day wheel and confirming makes the form show 明天, which the assert
		// below checks.
		View days = popup();
		((WheelView) days.findViewById(R.id.day)).setCurrentItem(1);
		days.findViewById(R.id.confirm_btn).performClick();
		assertEquals("明天", text(query.findViewById(R.id.day)));

		query.findViewById(R.id.coach_dest_place).performClick();
		// The destination field starts the station input screen for a result. The Intent is kept
		// so the result can be returned against that same request.
		Intent pick = shadowOf(query).getNextStartedActivity();
		CoachStationInputActivity input = Robolectric.buildActivity(CoachStationInputActivity.class, pick).setup().get();
		type(input, "长沙");
		final ListView found = (ListView) input.findViewById(R.id.result_list);
		// The station search answers asynchronously, so await polls until both matches are listed.
		// Row 1 is checked by name, and row 0 is the one picked.
		await(() -> found.getCount() == 2);
		assertEquals("长沙西", text(found.getAdapter().getView(1, null, found).findViewById(R.id.name)));
		shadowOf(found).performItemClick(0);
		// receiveResult hands the picker's result Intent back to the form's onActivityResult, as
		// the system would after the picker finishes.
		shadowOf(query).receiveResult(pick, Activity.RESULT_OK, shadowOf(input).getResultIntent());

		query.findViewById(R.id.coach_search_btn).performClick();
		CoachTicketActivity tickets = Robolectric.buildActivity(CoachTicketActivity.class, shadowOf(query).getNextStartedActivity())
				.setup().get();
		final ListView list = (ListView) tickets.findViewById(R.id.coach_list);
		// The ticket list loads from the server after setup, so it stays empty until await sees a
		// row.
		await(() -> list.getCount() > 0);
		assertEquals("湘潭-长沙", text(tickets.findViewById(R.id.coach_route_name)));
		assertEquals("共3个班次", text(tickets.findViewById(R.id.coach_route_num)));
		View row = list.getAdapter().getView(0, null, list);
		// The first row joins the coach id, departure time, price and remaining seats, all fixed
		// by the test server's data.
		assertEquals("XC0700 07:00 25.0 38", text(row.findViewById(R.id.coach_id)) + " " + text(row.findViewById(R.id.start_time)) + " "
				+ text(row.findViewById(R.id.price)) + " " + text(row.findViewById(R.id.remaining_ticket)));
	}

	/** the switch button swaps origin and destination, and the search goes the other way */
	@Test
	public void switchButtonSwapsStations() throws Exception {
		query.findViewById(R.id.coach_org_place).performClick();
		popup().findViewById(R.id.confirm_btn).performClick();
		query.findViewById(R.id.coach_dest_place).performClick();
		Intent pick = shadowOf(query).getNextStartedActivity();
		// Returning a station directly skips the input screen. The form reads it from the
		// "station" extra.
		shadowOf(query).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("station", new CoachStation("43101", "长沙")));

		query.findViewById(R.id.coach_switch_btn).performClick();
		assertEquals("长沙", text(query.findViewById(R.id.coach_org_place)));
		assertEquals("湘潭", text(query.findViewById(R.id.coach_dest_place)));
		query.findViewById(R.id.coach_search_btn).performClick();
		// The search Intent carries the stations under "org" and "dest". After the swap the ids
		// are reversed: 43101 is the origin and 73201 the destination.
		Intent search = shadowOf(query).getNextStartedActivity();
		assertEquals("43101", ((CoachStation) search.getSerializableExtra("org")).getStationId());
		assertEquals("73201", ((CoachStation) search.getSerializableExtra("dest")).getStationId());
	}

	/** without a destination the search is refused; a day before today is refused by the server with its message */
	@Test
	public void missingStationAndPastDayAreRefused() throws Exception {
		// Nothing has been picked yet, so the search is refused with the 请选择出发站 toast.
		query.findViewById(R.id.coach_search_btn).performClick();
		assertEquals("请选择出发站", ShadowToast.getTextOfLatestToast());

		// Building the ticket screen straight from an Intent, with the current Calendar as
		// start_time, lets one step back reach the day before today.
		Intent intent = new Intent(query, CoachTicketActivity.class).putExtra("org", new CoachStation("73201", "湘潭"))
				.putExtra("dest", new CoachStation("43201", "株洲")).putExtra("start_time", java.util.Calendar.getInstance());
		CoachTicketActivity tickets = Robolectric.buildActivity(CoachTicketActivity.class, intent).setup().get();
		// The route count only becomes visible once the first result arrives, so this marks the
		// first load as done.
		await(() -> tickets.findViewById(R.id.coach_route_num).getVisibility() == View.VISIBLE);
		click(tickets, "前一天");
		// The form's refusal toast above already counts as one, so more than one means the
		// server's refusal has been shown.
		await(() -> ShadowToast.shownToastCount() > 1);
		assertEquals("发车日期已过", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) tickets.findViewById(R.id.coach_list)).getCount());
		// A refused day empties the list and hides the route count again.
		assertEquals(View.GONE, tickets.findViewById(R.id.coach_route_num).getVisibility());
	}
}

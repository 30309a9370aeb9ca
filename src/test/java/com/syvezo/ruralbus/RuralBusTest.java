/*
 * Robolectric tests of the coach booking screens against the test servers. The query screen takes
 * a fixed origin, a destination returned by a station picker and a day from a wheel popup, and its
 * search button starts the ticket list. A ticket row in turn starts a map of that bus's position.
 * Each screen is built from the intent the one before it started, so the steps of a test must run
 * in this order.
 */
package com.syvezo.ruralbus;

import static com.syvezo.TicketTests.popup;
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

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.syvezo.TestServers;
import com.syvezo.common.CommonTests;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuralBusTest {

	@Before
	public void setUp() throws Exception {
		// The servers start first because the region lookup that follows talks to them.
		TestServers.start();
		CommonTests.reset();
		CommonTests.lookUpRegionServer();
	}

	/** from the fixed origin to a picked town tomorrow: the buses are listed, and a bus's row opens its position map */
	@Test
	public void ruralBusQueryListsTicketsAndRowOpensPositionMap() throws Exception {
		CoachQueryActivity query = Robolectric.buildActivity(CoachQueryActivity.class).setup().get();
		assertEquals("湘潭西", text(query.findViewById(R.id.coach_org_place)));
		query.findViewById(R.id.coach_dest_place).performClick();
		// The destination click only starts the station picker; the test answers that request
		// directly with a station instead of running the picker screen.
		Intent pick = shadowOf(query).getNextStartedActivity();
		shadowOf(query).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("station", new CoachStation("73301", "花石")));
		query.findViewById(R.id.coach_depart_date).performClick();
		View days = popup();
		((WheelView) days.findViewById(R.id.day)).setCurrentItem(1);
		days.findViewById(R.id.confirm_btn).performClick();
		query.findViewById(R.id.coach_search_btn).performClick();

		// The ticket screen is built from the intent the search button started, so it gets the
		// origin, destination and day chosen above.
		CoachTicketActivity tickets = Robolectric.buildActivity(CoachTicketActivity.class, shadowOf(query).getNextStartedActivity())
				.setup().get();
		final ListView list = (ListView) tickets.findViewById(R.id.coach_list);
		// Tickets load asynchronously, so the count is polled until rows arrive before checking
		// that there are exactly three.
		await(() -> list.getCount() > 0);
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(2);
		// Clicking row 2 starts nothing, so not every row leads to a map.
		assertNull(shadowOf(tickets).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(tickets).getNextStartedActivity();
		assertEquals("RH0640", open.getStringExtra("bus_id"));

		CoachPositionMapActivity map = Robolectric.buildActivity(CoachPositionMapActivity.class, open).setup().get();
		assertEquals("湘潭西-花石", text(map.findViewById(R.id.coach_map_title)));
		// Overlay index 1 holds the coach markers, which fill in asynchronously as positions
		// arrive.
		final ItemizedOverlay<?> coaches = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.bmapView)).getOverlays().get(1);
		await(() -> coaches.size() > 0);
		String title = coaches.getItem(0).getTitle();
		// The title is passed as the failure message, so a mismatch shows the whole marker text;
		// only its plate prefix and speed suffix are checked.
		assertTrue(title, title.startsWith("湘C·81001 ") && title.endsWith(" km/h"));
	}

	@Test
	public void switchSwapsOriginAndDestination() {
		CoachQueryActivity query = Robolectric.buildActivity(CoachQueryActivity.class).setup().get();
		query.findViewById(R.id.coach_dest_place).performClick();
		Intent pick = shadowOf(query).getNextStartedActivity();
		shadowOf(query).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("station", new CoachStation("73301", "花石")));
		query.findViewById(R.id.coach_switch_btn).performClick(); // did nothing
		// After the swap, the picked station is the origin and the fixed origin is the
		// destination.
		assertEquals("花石", text(query.findViewById(R.id.coach_org_place)));
		assertEquals("湘潭西", text(query.findViewById(R.id.coach_dest_place)));
	}
}

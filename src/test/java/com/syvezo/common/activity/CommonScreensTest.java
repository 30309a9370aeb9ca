/*
 * Runs three shared screens under Robolectric: the walking route map with given start and end
 * coordinates, the place search that returns a picked place to its caller, and the voice input
 * button's recogniser dialog. Each test builds the activity from an Intent shaped like its
 * caller's. It then idles or advances the main looper so that map and search results posted there
 * are handled before the asserts.
 */
package com.syvezo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.iflytek.ui.RecognizerDialog;
import com.syvezo.common.CommonTests;
import com.syvezo.common.R;
import com.syvezo.common.views.VoiceInputButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

	@Before
	public void setUp() {
		CommonTests.reset();
	}

	@Test
	public void walkingRouteMapSearchesAndShowsRoute() {
		Intent intent = new Intent().putExtra("type", WalkingRouteMapActivity.TYPE_START_END).putExtra("end_name", "湘潭站")
				.putExtra("start_lat", 27.8297).putExtra("start_lng", 112.9440)
				.putExtra("end_lat", 27.859).putExtra("end_lng", 112.9345);
		Activity activity = Robolectric.buildActivity(WalkingRouteMapActivity.class, intent).setup().get();
		// The route search answers on the main looper. Without this idle the map would have no
		// route overlay yet.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("湘潭站", ((TextView) activity.findViewById(R.id.walking_route_title)).getText().toString());
		RouteOverlay route = null;
		// The last RouteOverlay found is kept, so other overlays do not matter. If none was added,
		// route stays null and the next line fails.
		for (Overlay overlay : ((MapView) activity.findViewById(R.id.bmapView)).getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				route = (RouteOverlay) overlay;
			}
		}
		// The end latitude of 27.859 degrees times 1e6 gives 27859000, the point that was sent.
		assertEquals(27859000, route.getRoute().getEnd().getLatitudeE6());
		// The route distance is only required to exceed 3000.
		assertTrue(route.getRoute().getDistance() > 3000);
	}

	@Test
	public void poiSearchReturnsChosenPlace() {
		Intent intent = new Intent().putExtra("tag", "请输入位置名称");
		Activity activity = Robolectric.buildActivity(PoiSearchActivity.class, intent).setup().get();
		EditText edit = (EditText) activity.findViewById(R.id.search_edit);
		assertEquals("请输入位置名称", edit.getHint().toString());

		edit.setText("雨湖公园");
		// Advancing the main looper clock by 700 ms runs the search work posted with a delay after
		// the text changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		assertEquals(1, list.getAdapter().getCount());
		// performItemClick with a null view still reaches the item click listener for position 0,
		// which sets the result.
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("雨湖公园", result.getStringExtra("name"));
		// Coordinates come back in E6 form, so 27.8469 degrees is 27846900.
		assertEquals(27846900, result.getIntExtra("latE6", 0));
		assertEquals(112920500, result.getIntExtra("lngE6", 0));
	}

	@Test
	public void voiceInputButtonOpensRecogniser() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The button needs no layout. A bare Activity as its Context is enough for the click to
		// show the dialog.
		new VoiceInputButton(activity).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RecognizerDialog);
		assertTrue(dialog.isShowing());
	}
}

/*
 * Follows the driving navigation flow: choose a destination on the navigation screen, plan a
 * route, start guidance, and check what the guidance screen shows. A second test picks the
 * minimum-distance plan mode. setUp idles the main looper so the first location has reached
 * LocationManager before any screen reads the current position.
 */
package com.syvezo.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.CommonTests;
import com.syvezo.common.activity.PoiSearchActivity;
import com.syvezo.common.model.PoiInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrivingNaviTest {

	@Before
	public void setUp() {
		CommonTests.reset();
		shadowOf(Looper.getMainLooper()).idle(); // the first location fix
	}

	@Test
	public void chooseEndPlanRouteAndNavigate() {
		DrivingNaviActivity navi = Robolectric.setupActivity(DrivingNaviActivity.class);
		// With no start chosen, the start button shows 我的位置 for the current position.
		assertEquals("我的位置", ((Button) navi.findViewById(R.id.navi_start)).getText().toString());
		navi.findViewById(R.id.navi_end).performClick();
		Intent pick = shadowOf(navi).getNextStartedActivity();
		// The destination button opens the shared place search. Its result carries the name and E6
		// coordinates under name, latE6 and lngE6.
		assertEquals(PoiSearchActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(navi).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("name", "湘潭站").putExtra("latE6", 27859500).putExtra("lngE6", 112933800));
		assertEquals("湘潭站", ((Button) navi.findViewById(R.id.navi_end)).getText().toString());

		navi.findViewById(R.id.navi_plan).performClick();
		DrivingRoutePlanActivity plan = Robolectric
				.buildActivity(DrivingRoutePlanActivity.class, shadowOf(navi).getNextStartedActivity()).setup().get();
		// Route planning answers on the main looper, so the navigation button is only clicked
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle(); // the route plan comes back
		plan.findViewById(R.id.button_navigation).performClick();
		Intent guide = shadowOf(plan).getNextStartedActivity();
		// The guidance Intent puts the longitude in end_x and the latitude in end_y, both in E6
		// form taken from the picked place.
		assertEquals(112933800, guide.getIntExtra("end_x", 0));
		assertEquals(27859500, guide.getIntExtra("end_y", 0));

		BNavigatorActivity navigator = Robolectric.buildActivity(BNavigatorActivity.class, guide).setup().get();
		assertEquals("我的位置 → 湘潭站", ((TextView) navigator.findViewById(R.id.navi_route)).getText().toString());
		// The total distance text comes from the planned route and is formatted here as 全程3.5公里.
		assertEquals("全程3.5公里", ((TextView) navigator.findViewById(R.id.bnav_rg_remain_total_dist)).getText().toString());
	}

	@Test
	public void minDistanceModeCanBeChosen() {
		// Start and end are given directly as PoiInfo objects with E6 GeoPoints, bypassing the
		// navigation screen.
		Intent intent = new Intent().putExtra("start", new PoiInfo("A", new GeoPoint(27829700, 112944000), null, null))
				.putExtra("end", new PoiInfo("B", new GeoPoint(27859500, 112933800), null, null));
		DrivingRoutePlanActivity plan = Robolectric.buildActivity(DrivingRoutePlanActivity.class, intent).setup().get();
		plan.findViewById(R.id.route_plan_min_dist).performClick();
		// The planner is a singleton, so the mode the button set can be read back through
		// getInstance.
		assertEquals(4, BNRoutePlaner.getInstance().getCalcMode());
	}
}

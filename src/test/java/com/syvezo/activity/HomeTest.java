/*
 * Tests the launch flow and the home screen against the stub servers. This covers the splash
 * handing over to login or home, the city label, carousel and tiles, the side menu, switching
 * city, exiting with back, and logging out. Most tests log in through the inherited loginAs, build
 * MainActivity with Robolectric, act on it, and read the Intent it started from the shadow's
 * queue. Some helpers clear singletons or read private fields by reflection, so they depend on
 * those field names as written.
 */
package com.syvezo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.syvezo.AppStart;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.syvezo.advert.AdvertViewPager;
import com.syvezo.advert.service.UpdateAdvertDataService;
import com.syvezo.common.activity.AboutUsActivity;
import com.syvezo.common.utils.CityManager;
import com.syvezo.taxi.passenger.activity.TaxiActivity;
import com.syvezo.user.ServerTestBase;
import com.syvezo.user.activity.LoginActivity;
import com.syvezo.user.activity.UserActivity;
import com.syvezo.user.activity.VerifyActivity;
import com.syvezo.user.utils.UserManager;
import com.syvezo.xiangtan.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ServerTestBase {

	/** Starts the app at its launcher and returns the screen the splash hands over to. */
	private final List<String> started = new ArrayList<String>();

	/**
	 * Binds the token service before InitActivity is built, then idles once so the splash shows
	 * its update message. It repeats the service run until the splash is finishing, then returns
	 * the next Intent it recorded, or null if it recorded none.
	 */
	private Intent start() throws Exception {
		AppStart.bindTokenService();
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.update_local_server), ((TextView) init.findViewById(R.id.logo_message)).getText().toString());
		// Each poll calls AppStart.runStartedServices before checking isFinishing, so the splash
		// can only finish after the started services have run.
		await(() -> {
			AppStart.runStartedServices(started);
			return init.isFinishing();
		});
		return shadowOf(init).getNextStartedActivity();
	}

	/**
	 * Logs in before MainActivity is set up, so every caller gets a logged-in home.
	 */
	private MainActivity home() throws Exception {
		loginAs("zhangsan", "zs123456");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Clicks every grid item whose name equals the tile, and returns the next activity Intent
	 * recorded on the home's shadow. If nothing matches or the click starts nothing, the result is
	 * null.
	 */
	private static Intent tap(MainActivity home, String tile) {
		StaggeredGridView grid = (StaggeredGridView) home.findViewById(R.id.main_page_grid);
		for (int i = 0; i < home.mGridData.size(); i++) {
			if (home.mGridData.get(i).name.equals(tile)) {
				// A null view is allowed here; performItemClick hands position i and id i straight
				// to the grid's item click listener.
				grid.performItemClick(null, i, i);
			}
		}
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void newInstallStartsOnTheSplashThenLogin() throws Exception {
		Intent next = start();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// the worker got the token and went on to the advert sync
		assertTrue(started.contains(UpdateAdvertDataService.class.getName()));
	}

	@Test
	public void autoLoginOnTheNextStart() throws Exception {
		loginAs("zhangsan", "zs123456");
		// Setting the static mInstance to null makes getInstance build a new UserManager. The
		// isLogin check below therefore proves the login was restored from storage rather than
		// kept in memory.
		Field user = UserManager.class.getDeclaredField("mInstance");
		user.setAccessible(true);
		user.set(null, null); // a new process
		assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
		assertTrue(UserManager.getInstance().isLogin());
	}

	@Test
	public void homeShowsCityCarouselAndTiles() throws Exception {
		// The controller is created before the login but set up after it, so onCreate already sees
		// a logged-in user.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		loginAs("zhangsan", "zs123456");
		MainActivity home = controller.setup().get();
		assertEquals("湘潭市", ((TextView) home.findViewById(R.id.main_page_city)).getText().toString());
		// The 13 tiles match the thirteen entries that tilesOpenTheirScreens checks one by one.
		assertEquals(13, ((StaggeredGridView) home.findViewById(R.id.main_page_grid)).getAdapter().getCount());
		AdvertViewPager pager = (AdvertViewPager) home.findViewById(R.id.main_page_advert_pager);
		int page = pager.getCurrentPage();
		// Three seconds of fake time moves the carousel one page, wrapping at three pages. For
		// example, page 2 becomes (2 + 1) % 3 = 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals((page + 1) % 3, pager.getCurrentPage());
		// After pause, a further 6 s leaves the page unchanged, which proves the automatic paging
		// stops in onPause.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals((page + 1) % 3, pager.getCurrentPage());
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		MainActivity home = home();
		// Each pair is a tile name and its target class relative to com.syvezo. The tile name
		// doubles as the assertion message, so a failure names the tile.
		String[][] tiles = {{"bus", "bus.activity.BusActivity"}, {"bus_bulletin", "bus.activity.BusBulletinActivity"},
				{"bus_proposal", "bus.activity.BusProposalActivity"}, {"flight", "flight.FlightActivity"},
				{"taxi", "taxi.passenger.activity.TaxiActivity"}, {"train", "train.TrainActivity"},
				{"traffic", "traffic.TrafficSpillActivity"}, {"coach", "coach.CoachQueryActivity"},
				{"ruralBus", "ruralbus.CoachQueryActivity"}, {"bus_payment", "busrecharge.BusRechargeActivity"},
				{"navigation", "poi.DrivingNaviActivity"}, {"barcode", "zxing.CaptureActivity"}, {"nearby", "poi.PoiNearbyActivity"}};
		for (String[] tile : tiles) {
			assertEquals(tile[0], "com.syvezo." + tile[1], tap(home, tile[0]).getComponent().getClassName());
		}
	}

	@Test
	public void busTileNeedsTheCitysBusFunction() throws Exception {
		MainActivity home = home();
		// NONE is inherited from ServerTestBase. The city change completes asynchronously, hence
		// the await on getSelectedCity.
		CityManager.getInstance().setSelectedCity("湖南省", "株洲市", NONE);
		await(() -> "株洲市".equals(CityManager.getInstance().getSelectedCity()));
		// A null Intent proves the tap started no screen; the not_supported alert is shown
		// instead.
		assertEquals(null, tap(home, "bus"));
		assertEquals(app.getString(R.string.not_supported), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void taxiTileFollowsTheAuthState() throws Exception {
		MainActivity home = home();
		// As this test uses them, auth 3 gives the dropped-account alert, auth 1 sends the user to
		// verification, and auth 2 opens the taxi screen.
		UserManager.getInstance().getLoginUser().setAuth(3);
		assertEquals(null, tap(home, "taxi"));
		assertEquals(app.getString(R.string.alert_taxi_account_dropped), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		UserManager.getInstance().getLoginUser().setAuth(1);
		Intent verify = tap(home, "taxi");
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		// The verification result is delivered by hand with RESULT_OK and a phone extra. The await
		// then waits for auth to become 2 before tapping again.
		shadowOf(home).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("phone", "13807320001"));
		await(() -> UserManager.getInstance().getLoginUser().getAuth() == 2);
		assertEquals(TaxiActivity.class.getName(), tap(home, "taxi").getComponent().getClassName());
	}

	@Test
	public void sideMenuOpensItsPagesAndClosesOnBack() throws Exception {
		MainActivity home = home();
		SlidingMenu menu = field(home, "mSlidingMenu");
		home.openMenu(null);
		assertTrue(menu.isMenuShowing());
		assertEquals("zhangsan", ((TextView) home.findViewById(R.id.username)).getText().toString());
		home.findViewById(R.id.user_img).performClick();
		// The user image opens its page for a result, so the Intent is read from the for-result
		// queue instead of the plain one.
		assertEquals(UserActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		home.openMenu(null);
		home.findViewById(R.id.about).performClick();
		assertEquals(AboutUsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.openMenu(null);
		home.findViewById(R.id.feedback).performClick();
		assertFalse(menu.isMenuShowing());
		home.findViewById(R.id.share).performClick();
		// The share content sits on a private field of the private mSocialMan, so field() is
		// applied twice to reach it.
		assertEquals(app.getString(R.string.app_share_content), field(field(home, "mSocialMan"), "mShareContent"));
		home.openMenu(null);
		// With the menu open, back only closes the menu; the activity is not finishing.
		home.onBackPressed();
		assertFalse(menu.isMenuShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void switchingCityChangesTheLabelAndTheServer() throws Exception {
		MainActivity home = home();
		// The city selected at start has the bike function and the city chosen below does not. The
		// changed answer proves the function list was reloaded for the new city.
		assertTrue(CityManager.getInstance().checkFunction("bike"));
		home.findViewById(R.id.main_page_city).performClick();
		PopupWindow dialog = shadowOf(app).getLatestPopupWindow();
		WheelView provinces = (WheelView) dialog.getContentView().findViewById(R.id.province);
		WheelView cities = (WheelView) dialog.getContentView().findViewById(R.id.city);
		// Wheel positions are looked up in CityManager's own lists, so the test does not depend on
		// where a province or city sits in them.
		provinces.setCurrentItem(CityManager.getInstance().getAllProvinces().indexOf("湖南省"));
		cities.setCurrentItem(CityManager.getInstance().getCitiesInProvince("湖南省").indexOf("长沙市"));
		dialog.getContentView().findViewById(R.id.confirm_btn).performClick();
		await(() -> "长沙市".equals(((TextView) home.findViewById(R.id.main_page_city)).getText().toString()));
		assertFalse(CityManager.getInstance().checkFunction("bike"));
	}

	@Test
	public void backTwiceExitsOnceShowsTheHint() throws Exception {
		MainActivity home = home();
		// The first back only shows the app_exit toast. The second back, with no fake time passed
		// in between, finishes the activity.
		home.onBackPressed();
		assertEquals(app.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void loggingOutFromTheUserPageReturnsToLogin() throws Exception {
		MainActivity home = home();
		home.toUserPage();
		Intent userPage = shadowOf(home).getNextStartedActivityForResult().intent;
		UserActivity user = Robolectric.buildActivity(UserActivity.class, userPage).setup().get();
		// logout first asks for confirmation. Pressing the positive button and idling the looper
		// completes it.
		user.logout(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UserManager.getInstance().isLogin());
		// The user page's result code is passed back to home by hand. Home must then start login
		// and finish itself.
		shadowOf(home).receiveResult(userPage, shadowOf(user).getResultCode(), null);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}

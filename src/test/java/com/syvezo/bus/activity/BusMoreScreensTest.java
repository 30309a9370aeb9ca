/*
 * Covers the favourites tab and the More tab's screens: listing, opening and bulk-deleting
 * favourites, rebuilding the favourites view, tracking a bus with its alarm and map markers,
 * paging through bulletins, proposals behind a login, and the alarm and refresh settings kept in
 * PreferencesHelper. As in the other screen tests, activities are started from intents recorded
 * with next or forResult, results are returned by hand, and list changes that depend on the server
 * are awaited. Favourites made on the server are deleted again at the end of a test, because the
 * server keeps them between tests.
 */
package com.syvezo.bus.activity;

import static com.syvezo.bus.BusTests.ok;
import static com.syvezo.bus.activity.BusScreens.find;
import static com.syvezo.bus.activity.BusScreens.forResult;
import static com.syvezo.bus.activity.BusScreens.next;
import static com.syvezo.bus.activity.BusScreens.rebuildView;
import static com.syvezo.bus.activity.BusScreens.start;
import static com.syvezo.bus.activity.BusScreens.tap;
import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvezo.bus.BusTests;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusFavorite;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusTrackAlarm;
import com.syvezo.bus.views.BusMapOverlay;
import com.syvezo.common.utils.PreferencesHelper;

import java.time.Duration;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusMoreScreensTest {

	private BusManager bus;

	@Before
	public void setUp() throws Exception {
		bus = BusTests.reset();
	}

	/**
	 * The pull-to-refresh widget wraps the ListView whose adapter also counts the header and
	 * footer rows.
	 */
	private static ListView refreshable(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** rows of data, without the pull-to-refresh header and footer */
	private static int rows(ListView list) {
		// For example, an adapter count of 22 with one header and one footer gives 20 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private BusActivity hub() {
		return start(BusActivity.class, new Intent());
	}

	@Test
	public void favouritesTabListsOpensAFavouriteAtItsStationsAndDeletesSeveral() throws Exception {
		BusTests.logIn();
		BusLine one = ok(cb -> bus.getCachedBusLineDetail("101", cb));
		BusLine two = ok(cb -> bus.getCachedBusLineDetail("201", cb));
		// Two favourites on different lines, both made on the server before the hub opens, so its
		// list shows 2.
		ok(cb -> bus.createBusFavorite("home", one, 2, 7, cb));
		ok(cb -> bus.createBusFavorite("work", two, 1, 4, cb));
		BusActivity hub = hub();
		ListView list = (ListView) hub.findViewById(R.id.bus_favorite_list);
		assertEquals(2, list.getCount());

		BusFavorite first = (BusFavorite) list.getItemAtPosition(0);
		// Tapping a favourite sets the manager's selected line and its soi list to the get-on and
		// get-off stations, then opens the detail screen for a result, marked with the favourite
		// flag.
		list.performItemClick(null, 0, 0);
		IntentForResult open = forResult(hub);
		assertTrue(open.intent.getBooleanExtra("favorite", false));
		assertEquals(first.getBusLine().getId(), bus.getSelectedLine().getId());
		assertEquals(Arrays.asList(first.getGetOnStationNum(), first.getGetOffStationNum()), bus.getSoiList());
		// A cancelled result goes back to the hub so that it can go on to edit mode.
		shadowOf(hub).receiveResult(open.intent, Activity.RESULT_CANCELED, null);

		// In edit mode, both rows' select boxes are ticked, deletion starts from the popup bar and
		// is confirmed with the dialog's first item; the list empties only once the server has
		// answered.
		hub.findViewById(R.id.bus_store_edit_btn).performClick();
		for (int i = 0; i < 2; i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.selected).performClick();
		}
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		bar.getContentView().findViewById(R.id.bus_favorite_delete_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> list.getCount() == 0);
		assertEquals("已删除收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesTabBuiltAgainListsEachFavouriteOnceAndHasLeftEditMode() throws Exception {
		BusTests.logIn();
		BusLine one = ok(cb -> bus.getCachedBusLineDetail("101", cb));
		BusFavorite home = ok(cb -> bus.createBusFavorite("home", one, 2, 7, cb));
		BusActivity hub = hub();
		hub.findViewById(R.id.bus_store_edit_btn).performClick();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());

		// Building the tab's view again must close the edit bar and must not list the same
		// favourite twice.
		rebuildView(hub, R.id.bus_store_fragment);
		assertFalse(bar.isShowing());
		assertEquals(1, ((ListView) hub.findViewById(R.id.bus_favorite_list)).getCount());
		ok(cb -> bus.deleteMultiBusFavorite(Arrays.asList(home.getId()), cb)); // the server keeps favourites for later tests
	}

	@Test
	public void busTakenFromTheLineIsTrackedOnItsScreenAndMapUntilTheAlarm() throws Exception {
		BusTrackAlarm alarm = BusTrackAlarm.getInstance();
		// The alarm fires by station, at station 9 with vibration, and the soi list is given that
		// same station before the detail screen opens.
		alarm.setNotifyType(BusTrackAlarm.BY_STATION);
		alarm.setNotifyStation(9);
		alarm.setVibrate(true);
		bus.setSelectedLine(BusTests.<BusLine> ok(cb -> bus.getCachedBusLineDetail("101", cb)));
		bus.getSoiList().add(9);
		BusLineDetailActivity detail = start(BusLineDetailActivity.class, new Intent());
		ListView buses = (ListView) find(detail.findViewById(R.id.bus_line_detail_bus_tab), v -> v instanceof ListView);
		// The first bus's take button starts tracking that bus.
		buses.getAdapter().getView(0, null, buses).findViewById(R.id.take_bus_btn).performClick();

		BusTrackActivity track = start(BusTrackActivity.class, next(detail, BusTrackActivity.class));
		View screen = track.getWindow().getDecorView();
		assertEquals("湘潭东", text(screen.findViewById(R.id.bus_target_station)));
		assertTrue(text(screen.findViewById(R.id.bus_left_station)).endsWith("站"));
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// A vibration of 1000 ms shows the alarm fired as soon as tracking began.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());

		tap(screen, "地图");
		BusTrackMapActivity map = start(BusTrackMapActivity.class, next(track, BusTrackMapActivity.class));
		BusMapOverlay markers = (BusMapOverlay) ((MapView) map.findViewById(R.id.bmapView)).getOverlays().get(2);
		// Moving the main looper on by one refresh interval lets one poll run and update the
		// markers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.getRefreshInterval()));
		assertEquals(11, markers.size()); // the line's 10 stations and the tracked bus
	}

	@Test
	public void bulletinsListPageByPageAndOpenTheirDetail() throws Exception {
		BusActivity hub = hub();
		hub.findViewById(R.id.bus_bulletin_btn).performClick();
		BusBulletinActivity bulletins = start(BusBulletinActivity.class, next(hub, BusBulletinActivity.class));
		ListView list = refreshable(bulletins, R.id.bus_bulletin_list);
		// The first page holds 20 rows.
		await(() -> rows(list) == 20);
		// the first page of 23: the "more" row below it loads the rest
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		more.findViewById(R.id.more_id).performClick();
		await(() -> rows(list) == 23);
		// Once all 23 rows are loaded, a single footer remains.
		assertEquals(1, list.getFooterViewsCount());
		// Position 0 is the header, so position 1 is the first bulletin.
		list.performItemClick(null, 1, 1); // below the pull-to-refresh header
		BusBulletinDetailActivity detail = start(BusBulletinDetailActivity.class,
				next(bulletins, BusBulletinDetailActivity.class));
		View screen = detail.getWindow().getDecorView();
		assertEquals("1路线路调整通知", text(screen.findViewById(R.id.bus_bulletin_title)));
		assertEquals("湘潭市公交集团", text(screen.findViewById(R.id.bus_bulletin_publish_info)));
	}

	@Test
	public void proposalsNeedALoginListWithRepliesAndTakeANewOne() throws Exception {
		BusActivity hub = hub();
		hub.findViewById(R.id.bus_proposal_btn).performClick();
		// Without a login, only a toast appears.
		assertEquals("请先登录再提建议", ShadowToast.getTextOfLatestToast());
		BusTests.logIn();
		hub.findViewById(R.id.bus_proposal_btn).performClick();
		BusProposalActivity proposals = start(BusProposalActivity.class, next(hub, BusProposalActivity.class));
		ListView list = refreshable(proposals, R.id.bus_proposal_list);
		await(() -> rows(list) == 2);

		list.performItemClick(null, 1, 1); // the answered one
		// The detail screen starts only after an asynchronous step, so its launch is awaited.
		await(() -> shadowOf(proposals).peekNextStartedActivity() != null);
		BusProposalDetailActivity detail = start(BusProposalDetailActivity.class,
				next(proposals, BusProposalDetailActivity.class));
		LinearLayout replies = (LinearLayout) detail.findViewById(R.id.bus_proposal_layout);
		// The last child of the reply layout holds the latest reply.
		assertEquals("已转运营部门研究，感谢您的建议。", text(replies.getChildAt(replies.getChildCount() - 1)
				.findViewById(R.id.bus_proposal_reply_content)));

		tap(proposals.getWindow().getDecorView(), "我要建议");
		IntentForResult edit = forResult(proposals);
		BusProposalEditActivity form = start(BusProposalEditActivity.class, edit.intent);
		View screen = form.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.bus_proposal_content)).setText("3路增加班次");
		tap(screen, "提交");
		// Content alone is not enough: an empty title gets an error and the form stays open.
		assertEquals("此项不能为空", ((EditText) screen.findViewById(R.id.bus_proposal_title)).getError().toString());
		((EditText) screen.findViewById(R.id.bus_proposal_title)).setText("高峰加车");
		tap(screen, "提交");
		await(form::isFinishing);
		// The form's result code and intent are handed back to the list by hand; only then does
		// the list show its toast and put the new proposal at row 1, just below the header.
		shadowOf(proposals).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("建议已提交", ShadowToast.getTextOfLatestToast());
		assertEquals("高峰加车", text(list.getAdapter().getView(1, null, list).findViewById(R.id.bus_proposal_title)));
	}

	@Test
	public void alarmAndRefreshSettingsAreSavedAndReadBack() {
		BusActivity hub = hub();
		hub.findViewById(R.id.bus_alarm_btn).performClick();
		Intent intent = next(hub, BusAlarmSettingActivity.class);
		BusAlarmSettingActivity settings = start(BusAlarmSettingActivity.class, intent);
		View screen = settings.getWindow().getDecorView();
		// With nothing saved yet, the alarm starts switched off.
		assertTrue(((RadioButton) screen.findViewById(R.id.alarm_off_btn)).isChecked());

		screen.findViewById(R.id.alarm_by_distance).performClick();
		screen.findViewById(R.id.notify_distance).performClick();
		PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WheelView wheel = (WheelView) find(dialog.getContentView(), v -> v instanceof WheelView);
		assertEquals(1, wheel.getCurrentItem()); // opens at the saved 500 m
		// Wheel position 3 is read back below as 2000 m.
		wheel.setCurrentItem(3);
		dialog.getContentView().findViewById(com.syvezo.common.R.id.confirm_btn).performClick();
		screen.findViewById(R.id.voice_off_btn).performClick();
		screen.findViewById(R.id.bus_freq_high).performClick();
		// Leaving with back is what saves the settings that the checks below read from
		// PreferencesHelper.
		settings.onBackPressed();

		PreferencesHelper saved = PreferencesHelper.getInstance();
		assertEquals(BusTrackAlarm.BY_DISTANCE, saved.getBusNotifyType());
		assertEquals(2000, saved.getBusNotifyDistance());
		assertFalse(saved.isVoicePlay());
		assertEquals(BusTrackAlarm.BUS_REFRESH_RATE_HIGH, saved.getBusRefreshRate());
		// Reopening from the same intent shows that the controls are filled from the saved values.
		screen = start(BusAlarmSettingActivity.class, intent).getWindow().getDecorView();
		assertTrue(((CheckBox) screen.findViewById(R.id.alarm_by_distance)).isChecked());
		assertEquals("距离2000米", text(screen.findViewById(R.id.notify_distance)));
		assertTrue(((RadioButton) screen.findViewById(R.id.voice_off_btn)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.bus_freq_high)).isChecked());
	}
}

/*
 * Shows the line selected in BusManager in three tabs (stations, graph, buses), each a fragment in
 * its own container, and keeps BusManager's monitor running only while the screen is visible. The
 * reverse-direction button loads the opposite line and makes it the selected line. It then asks
 * every fragment to reread the line through BusLineRefresh, so all three fragments must implement
 * that interface. Opening favorite settings requires a logged-in user.
 */
package com.syvezo.bus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

import java.util.List;

/**
 * 线路详情：站点、线路图、车辆三个标签页，显示 BusManager 中选中的线路。
 * 可以打开线路地图、收藏线路、切换到反方向线路。
 */
public class BusLineDetailActivity extends FragmentActivity {

	/** 线路改变（反方向）后由各标签页重新读取 BusManager 中的线路和站点 */
	public interface BusLineRefresh {
		void refreshData();
	}

	private BusManager mBusMan;
	private TextView mTitleView;
	/**
	 * Container ids in tab order; the same index picks the tab label and the fragment placed in
	 * that container.
	 */
	private int[] mContentIds = { R.id.bus_line_detail_station_tab, R.id.bus_line_detail_graph_tab, R.id.bus_line_detail_bus_tab };
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_line_detail);
		mBusMan = BusManager.getInstance();
		// -1 表示按站名没找到站点（换乘方案、同步后的收藏）：从它起的上下车站都不算选定
		List<Integer> soiList = mBusMan.getSoiList();
		if (soiList.contains(-1)) {
			// Cuts the list at the first -1; for example, [3, 7, -1, 9] becomes [3, 7].
			soiList.subList(soiList.indexOf(-1), soiList.size()).clear();
		}

		mTitleView = (TextView) findViewById(R.id.bus_line_title);
		showTitle();
		// 已是收藏的线路不再显示收藏按钮
		if (getIntent().getBooleanExtra("favorite", false)) {
			findViewById(R.id.bus_line_favorite_btn).setVisibility(View.GONE);
		}

		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		int[] labels = { R.string.bus_tab_stations, R.string.bus_tab_graph, R.string.bus_tab_buses };
		for (int i = 0; i < labels.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(getString(labels[i])).setIndicator(getString(labels[i])).setContent(mContentIds[i]));
		}
		// 三个页面同时建好：它们在构造时就注册监听，收到车辆更新时视图必须已经存在
		if (savedInstanceState == null) {
			// On recreation the fragment manager restores the three fragments itself, so adding
			// them again would stack duplicates.
			getSupportFragmentManager().beginTransaction().add(mContentIds[0], new BusLineDetailStationFragment())
					.add(mContentIds[1], new BusLineDetailGraphFragment()).add(mContentIds[2], new BusLineDetailBusFragment())
					.commit();
		}
	}

	private void showTitle() {
		BusLine line = mBusMan.getSelectedLine();
		// The title reads "name(start-end)"; for example, a line named "5" running from A to B
		// shows "5(A-B)".
		mTitleView.setText(line.getLineName() + "(" + line.getStartStationName() + "-" + line.getEndStationName() + ")");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Monitoring starts here and stops in onPause, so polling runs only while this screen is
		// in front.
		mBusMan.startMonitor();
	}

	@Override
	protected void onPause() {
		mBusMan.stopMonitor();
		super.onPause();
	}

	public void back(View v) {
		onBackPressed();
	}

	public void toBusLineMap(View v) {
		startActivity(new Intent(this, BusLineMapActivity.class));
	}

	public void toBusFavoriteSetting(View v) {
		// 收藏要记在登录用户名下
		if (UserManager.getInstance().isLogin()) {
			startActivity(new Intent(this, BusFavoriteSettingActivity.class));
		} else {
			Utils.showShort(R.string.toast_bus_favorite_unlogin);
		}
	}

	public void toReverseLine(View v) {
		// The dialog cannot be cancelled, so it stays until one of the two callbacks dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_loading), false, false);
		mBusMan.getBusReverseLine(mBusMan.getSelectedLine().getId(), new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();
				mBusMan.saveBusLineToHistory((BusLine) data);
				// The selected line must change before refreshData, because the fragments read the
				// line from BusManager; the stations of interest are cleared because their indices
				// belong to the old direction.
				mBusMan.setSelectedLine((BusLine) data);
				mBusMan.clearSoiList();
				showTitle();
				for (int id : mContentIds) {
					((BusLineRefresh) getSupportFragmentManager().findFragmentById(id)).refreshData();
				}
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgressDialog.dismiss();
			}
		});
	}
}

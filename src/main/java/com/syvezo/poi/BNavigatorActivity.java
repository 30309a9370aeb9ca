/*
 * Shows a navigation map view and a header naming the trip, then works out the straight-line
 * distance from the start and end coordinates in the intent extras and shows it as the total.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.syvezo.common.utils.Utils;

/**
 * 导航页：导航地图，起点到终点，全程距离。坐标取自路线规划页给的 start_x/start_y、end_x/end_y（经度/纬度 ×1e6）。
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bnavigator);
		((ViewGroup) findViewById(R.id.mapview_layout)).addView(BaiduNaviManager.getInstance().createNMapView(this));

		Bundle b = getIntent().getExtras();
		((TextView) findViewById(R.id.navi_route)).setText(b.getString("start_name") + " → " + b.getString("end_name"));
		// The extras hold degrees times 1e6, so dividing restores degrees: a start_x of 112944000
		// becomes 112.944. For each point the y value is passed before the x value.
		float distance = Utils.distanceBetween(b.getInt("start_y") / 1e6, b.getInt("start_x") / 1e6,
				b.getInt("end_y") / 1e6, b.getInt("end_x") / 1e6);
		((TextView) findViewById(R.id.bnav_rg_remain_total_dist)).setText(getString(R.string.navi_total_dist, distance / 1000));
	}

	public void back(View v) {
		onBackPressed();
	}
}

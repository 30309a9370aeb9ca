/*
 * Lets the user pick a start and an end place, then opens the route-planning screen with both. The
 * start defaults to the last known location when there is one. Each pick goes out to the place
 * search screen with a request code, and onActivityResult stores the returned place in the
 * matching field and on its button. planRoute opens the next screen only once both fields are set.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.location.BDLocation;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.activity.PoiSearchActivity;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

/**
 * 驾车导航入口：初始化导航引擎，选择起点（默认我的位置）和终点，然后到路线规划页。
 */
public class DrivingNaviActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which field the returned place fills.
	 */
	private static final int CODE_START = 0;
	private static final int CODE_END = 1;

	private PoiInfo mStart;
	private PoiInfo mEnd;
	private Button mStartButton;
	private Button mEndButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving_navi);
		BaiduNaviManager.getInstance().initEngine(this);

		mStartButton = (Button) findViewById(R.id.navi_start);
		mEndButton = (Button) findViewById(R.id.navi_end);
		BDLocation location = LocationManager.getInstance().getLastKnownLocation();
		// With no known location the start stays null, so planRoute asks for it.
		if (location != null) {
			mStart = new PoiInfo(getString(R.string.my_location), location);
			mStartButton.setText(mStart.getName());
		}
	}

	public void chooseStart(View v) {
		choosePoi(R.string.navi_start_hint, CODE_START);
	}

	public void chooseEnd(View v) {
		choosePoi(R.string.navi_end_hint, CODE_END);
	}

	private void choosePoi(int hint, int requestCode) {
		Intent intent = new Intent(this, PoiSearchActivity.class);
		intent.putExtra("tag", getString(hint));
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// A missing coordinate extra reads as 0.
		PoiInfo poi = new PoiInfo(data.getStringExtra("name"),
				new GeoPoint(data.getIntExtra("latE6", 0), data.getIntExtra("lngE6", 0)), null, null);
		// Any code other than CODE_START fills the end.
		if (requestCode == CODE_START) {
			mStart = poi;
			mStartButton.setText(poi.getName());
		} else {
			mEnd = poi;
			mEndButton.setText(poi.getName());
		}
	}

	public void planRoute(View v) {
		// The start is checked first, so with neither place set only the start hint shows.
		if (mStart == null) {
			Utils.showShort(R.string.navi_start_hint);
		} else if (mEnd == null) {
			Utils.showShort(R.string.navi_end_hint);
		} else {
			Intent intent = new Intent(this, DrivingRoutePlanActivity.class);
			intent.putExtra("start", mStart);
			intent.putExtra("end", mEnd);
			startActivity(intent);
		}
	}

	public void back(View v) {
		onBackPressed();
	}
}

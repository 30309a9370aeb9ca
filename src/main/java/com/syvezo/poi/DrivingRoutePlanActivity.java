/*
 * Plans a driving route with the Baidu navigation SDK between two PoiInfo points passed as the
 * "start" and "end" extras, then opens BNavigatorActivity on the planned route. onCreate builds
 * the navigation map view and starts a plan in mode 2, and the plan is computed again whenever the
 * radio group selection changes. The result observer stores the RoutePlanModel that startNavi
 * needs, so navigation is refused until a plan has succeeded. On pause the map view is taken out
 * of its container and the result observer is cleared; on resume the view is added back.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.comapi.routeplan.IRouteResultObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;
import com.baidu.navisdk.util.common.ScreenUtil;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;
import com.syvezo.common.model.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class DrivingRoutePlanActivity extends Activity {
	/**
	 * Either may be null when its extra is missing, and startCalcRoute then returns without
	 * planning.
	 */
	private PoiInfo mStart;
	private PoiInfo mEnd;
	/**
	 * Stays null until onRoutePlanSuccess runs; startNavi and onResume check it.
	 */
	private RoutePlanModel mRoutePlanModel = null;
	/**
	 * Created once in initMapView and added back to the mapview_layout container on every resume.
	 */
	private MapGLSurfaceView mMapView = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.acitivity_driving_route_plan);

		// 获取起点终点
		Intent intent = getIntent();
		mStart = (PoiInfo) intent.getSerializableExtra("start");
		mEnd = (PoiInfo) intent.getSerializableExtra("end");

		initMapView();

		RadioGroup rg = (RadioGroup) findViewById(R.id.route_plan_mode_group);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio id to the calc-mode value given to BNRoutePlaner; an id
				// that matches none of the three buttons keeps mode 1.
				int mode = 1;
				if (checkedId == R.id.route_plan_min_time) {
					mode = 2;
				} else if (checkedId == R.id.route_plan_min_dist) {
					mode = 4;
				} else if (checkedId == R.id.route_plan_avoid_trafficjam) {
					mode = 32;
				}
				startCalcRoute(mode);
			}
		});

		// 绑定Button点击事件
		findViewById(R.id.button_navigation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startNavi(true);
					}
				});
		// 启动路径规划
		startCalcRoute(2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the observer so a plan that finishes while paused does not reach this activity;
		// the next startCalcRoute sets it again.
		BNRoutePlaner.getInstance().setRouteResultObserver(null);

		((ViewGroup) findViewById(R.id.mapview_layout)).removeAllViews();
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		((ViewGroup) findViewById(R.id.mapview_layout)).addView(mMapView);
		BNMapController.getInstance().onResume();
		// Restores layer mode 5 on return only when a plan has already succeeded, matching what
		// onRoutePlanSuccess sets.
		if (mRoutePlanModel != null) {
			BNMapController.getInstance().setLayerMode(5);
		}
	}

	/**
	 * 返回操作
	 *
	 * @param v
	 */
	public void back(View v) {
		onBackPressed();
	}

	// 路线规划结果监听
	private IRouteResultObserver mRouteResultObserver = new IRouteResultObserver() {

		@Override
		public void onRoutePlanYawingSuccess() {
		}

		@Override
		public void onRoutePlanYawingFail() {
		}

		@Override
		public void onRoutePlanSuccess() {
			// Reads the plan model from NaviDataEngine under the key "RoutePlanModel"; storing it
			// here is what allows startNavi to run.
			BNMapController.getInstance().setLayerMode(5);
			mRoutePlanModel = (RoutePlanModel) NaviDataEngine.getInstance()
					.getModel("RoutePlanModel");
		}

		@Override
		public void onRoutePlanStart() {
		}

		@Override
		public void onRoutePlanFail() {
		}

		@Override
		public void onRoutePlanCanceled() {
		}
	};

	private void initMapView() {
		// Below Ice Cream Sandwich the existing navigation map view is destroyed before a new one
		// is created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BaiduNaviManager.getInstance().destroyNMapView();
		}

		mMapView = BaiduNaviManager.getInstance().createNMapView(
				DrivingRoutePlanActivity.this);
		BNMapController.getInstance().setLevel(14);
		BNMapController.getInstance().setLayerMode(0);
		// 将指南针移动到自定义位置
		updateCompassPosition();
		// Longitude comes first here, and both E6 values are divided by 10, e.g. 116397000 becomes
		// 11639700.
		BNMapController.getInstance().locateWithAnimation(
				mStart.getLngE6() / 10, mStart.getLatE6() / 10);
	}

	private void updateCompassPosition() {
		// Places the compass 30 dp in from the right edge of the screen width and 126 dp down,
		// converted to pixels; the third argument is passed as -1.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		BNMapController.getInstance().resetCompassPosition(
				w - ScreenUtil.dip2px(DrivingRoutePlanActivity.this, 30),
				ScreenUtil.dip2px(DrivingRoutePlanActivity.this, 126), -1);
	}

	private void startCalcRoute(int mode) {
		if (mStart == null || mEnd == null) {
			return;
		}

		// 路线规划起点
		RoutePlanNode startNode = new RoutePlanNode(mStart.getLatE6() / 10,
				mStart.getLngE6() / 10, 4,
				mStart.getName(), mStart.getName());
		// 路线规划终点
		RoutePlanNode endNode = new RoutePlanNode(mEnd.getLatE6() / 10,
				mEnd.getLngE6() / 10, 4,
				mEnd.getName(), mEnd.getName());
		// The list holds exactly start then end, with E6 coordinates divided by 10 as in
		// initMapView and each POI name used for both name arguments.
		List<RoutePlanNode> nodelist = new ArrayList<RoutePlanNode>(2);
		nodelist.add(startNode);
		nodelist.add(endNode);

		// A new RoutePlanObserver, the mode and the result observer are all set on each call
		// before the points are submitted.
		BNRoutePlaner.getInstance().setObserver(
				new RoutePlanObserver(this, null));
		BNRoutePlaner.getInstance().setCalcMode(mode);
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);

		boolean ret = BNRoutePlaner.getInstance().setPointsToCalcRoute(
				nodelist,
				1);
		// Only a false return from submission is reported here; a plan that fails later reaches
		// onRoutePlanFail, which does nothing.
		if (!ret) {
			Toast.makeText(this, "规划失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void startNavi(boolean real) {
		if (mRoutePlanModel == null) {
			Toast.makeText(DrivingRoutePlanActivity.this, "请先算路！",
					Toast.LENGTH_LONG).show();
			return;
		}

		RoutePlanNode startNode = mRoutePlanModel.getStartNode();
		RoutePlanNode endNode = mRoutePlanModel.getEndNode();

		if (startNode == null || endNode == null) {
			return;
		}

		// Read back from the planner, so it is whichever mode the latest startCalcRoute set.
		int mode = BNRoutePlaner.getInstance().getCalcMode();

		Bundle bundle = new Bundle();
		// Extras for BNavigatorActivity; the x keys carry longitude and the y keys carry latitude,
		// both taken from the stored plan nodes.
		bundle.putInt("routeguide_view_mode", 0);
		bundle.putInt("calroute_done", 0);
		bundle.putInt("start_x",
				startNode.getLongitudeE6());
		bundle.putInt("start_y",
				startNode.getLatitudeE6());
		bundle.putInt("end_x",
				endNode.getLongitudeE6());
		bundle.putInt("end_y",
				endNode.getLatitudeE6());
		bundle.putString("start_name",
				mRoutePlanModel.getStartName(this, false));
		bundle.putString("end_name",
				mRoutePlanModel.getEndName(this, false));
		bundle.putInt("calcroute_mode", mode);
		// The navigation button passes real as true, which gives locate_mode 1; false would give
		// 2.
		if (!real) {
			bundle.putInt("locate_mode", 2);
		} else {
			bundle.putInt("locate_mode", 1);
		}

		Intent intent = new Intent(DrivingRoutePlanActivity.this,
				BNavigatorActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}

package com.baidu.navisdk.comapi.routeplan;

import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;

import java.util.List;

/**
 * Stand-in for the Baidu Navi SDK's BNRoutePlaner (not the real SDK): a route engine that is not
 * rebuilt. A plan is refused (false) before BaiduNaviManager.initEngine or with fewer than two
 * nodes; otherwise the plan from the first to the last node given is stored as the
 * "RoutePlanModel" of NaviDataEngine and reported, posted on the main looper, to the result
 * observer registered at that time (onRoutePlanStart, then onRoutePlanSuccess).
 */
public class BNRoutePlaner {
	private static BNRoutePlaner sInstance;
	private int mCalcMode;
	private IRouteResultObserver mResultObserver;

	public static synchronized BNRoutePlaner getInstance() {
		if (sInstance == null) {
			sInstance = new BNRoutePlaner();
		}
		return sInstance;
	}

	public void setObserver(RoutePlanObserver observer) {
	}

	public void setCalcMode(int mode) {
		// The mode is only kept and read back; every mode gives the same start-to-end plan here,
		// while the SDK picks its route by this preference.
		mCalcMode = mode;
	}

	public int getCalcMode() {
		return mCalcMode;
	}

	public void setRouteResultObserver(IRouteResultObserver observer) {
		mResultObserver = observer;
	}

	public boolean setPointsToCalcRoute(final List<RoutePlanNode> nodes, int unused) {
		if (!BaiduNaviManager.getInstance().isEngineInited() || nodes.size() < 2) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NaviDataEngine.getInstance().putModel("RoutePlanModel",
						new RoutePlanModel(nodes.get(0), nodes.get(nodes.size() - 1)));
				IRouteResultObserver observer = mResultObserver;
				if (observer != null) {
					observer.onRoutePlanStart();
					observer.onRoutePlanSuccess();
				}
			}
		});
		return true;
	}
}

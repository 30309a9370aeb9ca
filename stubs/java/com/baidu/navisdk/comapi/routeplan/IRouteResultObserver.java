package com.baidu.navisdk.comapi.routeplan;

/**
 * Stand-in for the Baidu Navi SDK's IRouteResultObserver (not the real SDK): what the route
 * engine (BNRoutePlaner) reports about a plan.
 */
public interface IRouteResultObserver {
	void onRoutePlanYawingSuccess();

	void onRoutePlanYawingFail();

	void onRoutePlanSuccess();

	void onRoutePlanStart();

	void onRoutePlanFail();

	void onRoutePlanCanceled();
}

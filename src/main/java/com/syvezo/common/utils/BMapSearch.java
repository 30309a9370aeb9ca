/*
 * Wraps the map SDK's search object as one shared instance and forwards its results to per-type
 * listeners. The private constructor builds a single MKSearchListener whose POI, driving, transit,
 * walking and address callbacks pass each result to the listener last set through the matching
 * setter, or drop it when that slot is null; the other callback kinds do nothing. The constructor
 * initialises the search with the map manager held by WaybookApp, so the application instance must
 * exist before getInstance is first called. Each setter replaces the previous listener, so one
 * consumer per result type receives results at a time.
 */
package com.syvezo.common.utils;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.syvezo.common.WaybookApp;

/**
 * Search: 整合API的接口层，将搜索结果分发给各监听器
 */
public class BMapSearch extends MKSearch {

	/**
	 * Created lazily on the first getInstance call and then reused for the life of the process.
	 */
	private static BMapSearch mInstance;
	/**
	 * Its callbacks read the listener fields when a result arrives, not when they are built, so
	 * listeners set after construction still receive results.
	 */
	private MKSearchListener mSearchListener;

	private BMapSearch() {
		this.mSearchListener = new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// A result that arrives while no listener is registered is discarded, not queued
				// for a later listener.
				if (mOnGetPoi != null) {
					mOnGetPoi.onGetPoiResult(res, type, error);
				}
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				if (mOnGetDrivingRoute != null) {
					mOnGetDrivingRoute.onGetDrivingRouteResult(res, error);
				}
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
				if (mOnGetTransitRoute != null) {
					mOnGetTransitRoute.onGetTransitRouteResult(res, error);
				}
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
				if (mOnGetWalkingRoute != null) {
					mOnGetWalkingRoute.onGetWalkingRouteResult(res, error);
				}
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (mOnGetAddr != null) {
					mOnGetAddr.onGetAddrResult(res, error);
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult res, int error) {
				// TODO: 搜索公交路线详情结果
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
				// TODO: 搜索Poi详情结果
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {

			}
		};

		WaybookApp app = WaybookApp.getInstance();
		// Binds the forwarding listener to this search object, using the map manager that the
		// application holds.
		this.init(app.mBMapMan, mSearchListener);

	}

	public static BMapSearch getInstance() {
		if (mInstance == null) {
			mInstance = new BMapSearch();
		}
		return mInstance;
	}

	/**
	 * A single slot: a new listener replaces the old one, and passing null stops address results
	 * from being delivered.
	 */
	private OnGetAddrListener mOnGetAddr;

	public interface OnGetAddrListener {
		public void onGetAddrResult(MKAddrInfo res, int error);
	}

	public void setOnGetAddrListener(OnGetAddrListener listener) {
		mOnGetAddr = listener;
	}

	private OnGetPoiListener mOnGetPoi;

	public interface OnGetPoiListener {
		public void onGetPoiResult(MKPoiResult res, int type, int error);
	}

	public void setOnGetPoiListener(OnGetPoiListener listener) {
		mOnGetPoi = listener;
	}

	private OnGetTransitRouteListener mOnGetTransitRoute;

	public interface OnGetTransitRouteListener {
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error);
	}

	public void setOnGetTransitRouteListener(OnGetTransitRouteListener listener) {
		mOnGetTransitRoute = listener;
	}

	private OnGetDrivingRouteListener mOnGetDrivingRoute;

	public interface OnGetDrivingRouteListener {
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);
	}

	public void setOnGetDrivingRouteListener(OnGetDrivingRouteListener listener) {
		mOnGetDrivingRoute = listener;
	}

	private OnGetWalkingRouteListener mOnGetWalkingRoute;

	public interface OnGetWalkingRouteListener {
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);
	}

	public void setOnGetWalkingRouteListener(OnGetWalkingRouteListener listener) {
		mOnGetWalkingRoute = listener;
	}
}

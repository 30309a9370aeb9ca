package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKSearch (not the real SDK). It answers from the small POI
 * data set of the Xiangtan region in /stubdata/poi.json (see StubPoiData):
 * <ul>
 * <li>poiSearchInCity: places of the city whose name, address or tag contains the keyword;</li>
 * <li>poiSearchNearBy: places within the radius of a point that match the keyword, nearest first;</li>
 * <li>reverseGeocode: the address of the nearest place, with the places within 1 km;</li>
 * <li>walking/driving/transit search: one plan of one direct segment from start to end with its
 * straight-line distance and a time at walking (1.2 m/s) or driving (30 km/h) speed; a transit
 * plan is that segment walked, with no rides. A node given by name alone is looked up by
 * keyword in the city given.</li>
 * </ul>
 * The listener is always called back, posted on the main looper: error 0 with a result, or a
 * non-zero error with null when nothing is found.
 */
public class MKSearch {
	/** Error code when nothing is found. */
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final int ROUTE_TYPE_DRIVING = 1;
	private static final int ROUTE_TYPE_WALKING = 2;
	private static final double WALKING_SPEED = 1.2; // m/s
	private static final double DRIVING_SPEED = 30 / 3.6; // m/s
	private static final int NEARBY_ADDR_RADIUS = 1000; // m

	private MKSearchListener mListener;
	private int mTransitPolicy;

	/**
	 * The manager is ignored and init always returns true; every search below answers from the
	 * bundled data set without any network request, unlike the SDK, which sends its searches to
	 * Baidu's online service.
	 */
	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	/**
	 * The policy is kept, but no search reads it, unlike the SDK, whose transit plans follow the
	 * policy set.
	 */
	public int setTransitPolicy(int policy) {
		mTransitPolicy = policy;
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		for (StubPoiData.Entry e : StubPoiData.entries()) {
			if (StubPoiData.inCity(e, city) && StubPoiData.matches(e, key)) {
				pois.add(toPoiInfo(e));
			}
		}
		postPoiResult(pois);
		return 0;
	}

	public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
		final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		double lat = pt.getLatitudeE6() / 1e6, lng = pt.getLongitudeE6() / 1e6;
		for (StubPoiData.Entry e : StubPoiData.byDistance(lat, lng)) {
			if (StubPoiData.distance(lat, lng, e.lat, e.lng) <= radius && StubPoiData.matches(e, key)) {
				pois.add(toPoiInfo(e));
			}
		}
		postPoiResult(pois);
		return 0;
	}

	public int reverseGeocode(GeoPoint pt) {
		double lat = pt.getLatitudeE6() / 1e6, lng = pt.getLongitudeE6() / 1e6;
		List<StubPoiData.Entry> near = StubPoiData.byDistance(lat, lng);
		StubPoiData.Entry nearest = near.get(0);
		final MKAddrInfo info = new MKAddrInfo();
		info.type = 1;
		info.geoPt = pt;
		info.strAddr = nearest.province + nearest.city + nearest.address;
		String[] parts = nearest.addressParts();
		info.addressComponents = new MKGeocoderAddressComponent();
		info.addressComponents.province = nearest.province;
		info.addressComponents.city = nearest.city;
		info.addressComponents.district = parts[0];
		info.addressComponents.street = parts[1];
		info.addressComponents.streetNumber = parts[2];
		info.poiList = new ArrayList<MKPoiInfo>();
		for (StubPoiData.Entry e : near) {
			if (info.poiList.size() > 0 && StubPoiData.distance(lat, lng, e.lat, e.lng) > NEARBY_ADDR_RADIUS) {
				break;
			}
			info.poiList.add(toPoiInfo(e));
		}
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoute route = directRoute(ROUTE_TYPE_WALKING, WALKING_SPEED, startCity, start, endCity, end);
		post(new Runnable() {
			@Override
			public void run() {
				if (route == null) {
					mListener.onGetWalkingRouteResult(null, ERROR_RESULT_NOT_FOUND);
				} else {
					mListener.onGetWalkingRouteResult(new MKWalkingRouteResult(Collections.singletonList(
							new MKRoutePlan(Collections.singletonList(route)))), 0);
				}
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoute route = directRoute(ROUTE_TYPE_DRIVING, DRIVING_SPEED, startCity, start, endCity, end);
		post(new Runnable() {
			@Override
			public void run() {
				if (route == null) {
					mListener.onGetDrivingRouteResult(null, ERROR_RESULT_NOT_FOUND);
				} else {
					mListener.onGetDrivingRouteResult(new MKDrivingRouteResult(Collections.singletonList(
							new MKRoutePlan(Collections.singletonList(route)))), 0);
				}
			}
		});
		return 0;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		final MKRoute route = directRoute(ROUTE_TYPE_WALKING, WALKING_SPEED, city, start, city, end);
		post(new Runnable() {
			@Override
			public void run() {
				if (route == null) {
					mListener.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND);
				} else {
					mListener.onGetTransitRouteResult(new MKTransitRouteResult(Collections.singletonList(
							new MKTransitRoutePlan(Collections.singletonList(route), Collections.<MKLine> emptyList(),
									route.getDistance()))), 0);
				}
			}
		});
		return 0;
	}

	/** One segment from start to end, or null when an end cannot be found. */
	private static MKRoute directRoute(int type, double speed, String startCity, MKPlanNode start, String endCity,
			MKPlanNode end) {
		GeoPoint from = locate(startCity, start);
		GeoPoint to = locate(endCity, end);
		if (from == null || to == null) {
			return null;
		}
		int distance = (int) Math.round(StubPoiData.distance(from.getLatitudeE6() / 1e6, from.getLongitudeE6() / 1e6,
				to.getLatitudeE6() / 1e6, to.getLongitudeE6() / 1e6));
		return new MKRoute(type, from, to, distance, (int) Math.round(distance / speed));
	}

	/** The node's point, or for a node with a name alone the first place of the city matching it. */
	private static GeoPoint locate(String city, MKPlanNode node) {
		if (node == null) {
			return null;
		}
		if (node.pt != null) {
			return node.pt;
		}
		if (node.name == null) {
			return null;
		}
		StubPoiData.Entry found = null;
		for (StubPoiData.Entry e : StubPoiData.entries()) {
			if (StubPoiData.inCity(e, city) && StubPoiData.matches(e, node.name)) {
				if (e.name.equals(node.name)) {
					return toPoiInfo(e).pt;
				}
				if (found == null) {
					found = e;
				}
			}
		}
		return found == null ? null : toPoiInfo(found).pt;
	}

	private static MKPoiInfo toPoiInfo(StubPoiData.Entry e) {
		MKPoiInfo poi = new MKPoiInfo();
		poi.uid = e.uid;
		poi.name = e.name;
		poi.address = e.address;
		poi.city = e.city;
		poi.ePoiType = "公交站".equals(e.tag) ? 1 : "地铁站".equals(e.tag) ? 3 : 0;
		poi.pt = new GeoPoint((int) Math.round(e.lat * 1e6), (int) Math.round(e.lng * 1e6));
		return poi;
	}

	private void postPoiResult(final ArrayList<MKPoiInfo> pois) {
		post(new Runnable() {
			@Override
			public void run() {
				if (pois.isEmpty()) {
					mListener.onGetPoiResult(null, 0, ERROR_RESULT_NOT_FOUND);
				} else {
					mListener.onGetPoiResult(new MKPoiResult(pois), 0, 0);
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

/*
 * Manages bus data for the selected city through one shared instance. It builds bus-service URLs
 * from the city's server and city code, sends HTTP requests through WBHttpRestClient and passes
 * the decoded results to AsyncCallbackHandler callbacks, mostly with code 0. Line details from the
 * server are pruned of stations without coordinates, given cumulative station distances when
 * complete, and cached in the ORMLite database under a city-and-line key. mSelectedLine is the
 * reference line for every real-time bus calculation, so it must be set before
 * getAllBusInfoOnLine, getBusInfo, the validators or the proc methods run. Favorites and search
 * history are kept in both the server and the local database, and change notices go to the
 * favorite listener, the monitor and the stations-of-interest listeners.
 */
package com.syvezo.bus.utils;

import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.google.gson.reflect.TypeToken;
import com.syvezo.bus.model.BusBulletin;
import com.syvezo.bus.model.BusComplaint;
import com.syvezo.bus.model.BusFavorite;
import com.syvezo.bus.model.BusFavoriteDeleteCondition;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusLineRecord;
import com.syvezo.bus.model.BusLineSyncCondition;
import com.syvezo.bus.model.BusProposal;
import com.syvezo.bus.model.BusProposalReply;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.net.ErrorCode;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.DatabaseHelper;
import com.syvezo.common.utils.TransformGps;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class BusManager {
	/**
	 * Created on the first getInstance call. The constructor is public, so other instances can
	 * still be built alongside this one.
	 */
	private static BusManager mInstance = null;

	/**
	 * Route chosen from a Baidu map transit search. It is only stored here for other code to read.
	 */
	private MKTransitRoutePlan mRoutePlan;

	/**
	 * Route chosen from this service's own transit query (queryBusTransit). It is only stored and
	 * returned here.
	 */
	private BusTransferRoute mRoutePlan2;

	/**
	 * Reference line for validateBusInfo, the proc and calc methods and getAllBusInfoOnLine. Those
	 * methods use it without a null check, so it has to be set first.
	 */
	private BusLine mSelectedLine;

	/**
	 * Indices of stations of interest on the selected line. No method here adds entries, so
	 * callers change the list returned by getSoiList and then call notifySoiChanged.
	 */
	private List<Integer> mSoiList = new LinkedList<Integer>();
	/**
	 * Called in registration order. ArrayList.add accepts the same listener twice, and it is then
	 * notified twice.
	 */
	private List<OnSoiChangedListener> mSoiListeners = new ArrayList<OnSoiChangedListener>();

	private CityManager mCityMan;
	private UserManager mUserMan;
	private DatabaseHelper mDBHelper;
	/**
	 * Only one favorite listener is kept. Setting a new one replaces the old one, and null turns
	 * notifications off.
	 */
	private BusFavoriteUpdateListener mFavoriteListener;

	/**
	 * The monitor and tracker receive this manager in their constructors. The start, stop and
	 * listener methods below only forward to them.
	 */
	private BusMonitor mBusMonitor;
	private BusTracker mBusTracker;

	public static interface BusFavoriteUpdateListener {
		public void onBusFavoriteUpdated();
	}

	public static interface OnSoiChangedListener {
		public void onSoiChanged(List<Integer> soi);
	}

	public static BusManager getInstance() {
		if (mInstance == null) {
			mInstance = new BusManager();
		}
		return mInstance;
	}

	/**
	 * Gets the shared city, user and database helpers before building the monitor and tracker.
	 * This way both exist before any start or listener call.
	 */
	public BusManager() {
		mCityMan = CityManager.getInstance();
		mUserMan = UserManager.getInstance();
		mDBHelper = DatabaseHelper.getInstance();

		mBusMonitor = new BusMonitor(this);
		mBusTracker = new BusTracker(this);
	}

	public MKTransitRoutePlan getSelectedRoutePlan() {
		return mRoutePlan;
	}

	public void setSelectedRoutePlan(MKTransitRoutePlan route) {
		mRoutePlan = route;
	}

	public BusTransferRoute getSelectedRoutePlan2() {
		return mRoutePlan2;
	}

	public void setSelectedRoutePlan2(BusTransferRoute route) {
		mRoutePlan2 = route;
	}

	public BusLine getSelectedLine() {
		return mSelectedLine;
	}

	public void setSelectedLine(BusLine line) {
		mSelectedLine = line;
	}

	public List<Integer> getSoiList() {
		return mSoiList;
	}

	public void clearSoiList() {
		mSoiList.clear();
	}

	/**
	 * The monitor is posted before the listeners run. Each listener gets the live mSoiList, not a
	 * copy.
	 */
	public void notifySoiChanged() {
		mBusMonitor.postMonitor();
		for (OnSoiChangedListener listener : mSoiListeners) {
			listener.onSoiChanged(mSoiList);
		}
	}

	public void startMonitor() {
		mBusMonitor.startWatch();
	}

	public void stopMonitor() {
		mBusMonitor.stopWatch();
	}

	public void setTrackedBus(String trackedBusId) {
		mBusTracker.setTrackedBus(trackedBusId);
	}

	public void startTrack() {
		mBusTracker.startTrack();
	}

	public void stopTrack() {
		mBusTracker.stopTrack();
	}

	/**
	 * Fills the URL template in this order: city code, UTF-8 URL-encoded line name, page, size.
	 * The reply is decoded as a PagedResponse of BusLine. A failure reports code 0 with the raw
	 * response content.
	 */
	public void querySimpleBusLine(String lineName, int page, int size,
			final AsyncCallbackHandler callback)
			throws UnsupportedEncodingException {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.QUERY_SIMPLE_BUS_LINE),
				mCityMan.getSelectedCityCode(),
				URLEncoder.encode(lineName, "UTF-8"), page, size);
		Type type = new TypeToken<PagedResponse<BusLine>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Works like querySimpleBusLine but searches stations by encoded name and decodes a
	 * PagedResponse of BusStation.
	 */
	public void queryBusStation(String stationName, int page, int size,
			final AsyncCallbackHandler callback)
			throws UnsupportedEncodingException {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.QUERY_BUS_STATION),
				mCityMan.getSelectedCityCode(),
				URLEncoder.encode(stationName, "UTF-8"), page, size);
		Type type = new TypeToken<PagedResponse<BusStation>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Fills the template in this order: city code, longitude, latitude, distance. The reply is a
	 * plain list of stations, not a paged response.
	 */
	public void queryNearbyBusStation(double longi, double lati,
			double distance, final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.QUERY_NEARBY_BUS_STATION),
				mCityMan.getSelectedCityCode(), longi, lati, distance);
		Type type = new TypeToken<List<BusStation>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Coordinates go into the template as the start pair, then the end pair, with longitude before
	 * latitude in each pair. The reply is decoded as a list of BusTransferRoute.
	 */
	public void queryBusTransit(double startLongi, double startLati,
			double endLongi, double endLati, final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.QUERY_BUS_TRANSIT),
				mCityMan.getSelectedCityCode(), startLongi, startLati,
				endLongi, endLati);
		Type type = new TypeToken<List<BusTransferRoute>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * When the database has the line under the current city, the callback runs at once with the
	 * cached copy and no request is sent. Otherwise an asynchronous fetch follows, and it also
	 * caches the line.
	 */
	public void getCachedBusLineDetail(String busLineId,
			final AsyncCallbackHandler callback) {
		if (!getBusLineFromDB(busLineId, callback)) {
			getBusLineDetail(busLineId, callback, false);
		}
	}

	/**
	 * isSyn is passed to setUseSynchronousMode; syncBusFavorite passes true. On success the line
	 * is validated, which prunes its stations, then given station distances, saved, and returned.
	 * A line that fails validation is reported as ErrorBusLineInvalid and is not cached.
	 */
	public void getBusLineDetail(String busLineId,
			final AsyncCallbackHandler callback, boolean isSyn) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.GET_BUS_LINE_DETAIL),
				mCityMan.getSelectedCityCode(), busLineId);
		WBHttpResponseHandler responseHandler = new WBHttpResponseHandler(
				BusLine.class) {

			@Override
			public void onSuccess(Object data) {
				BusLine line = (BusLine) data;
				if (!validateBusLineInfo(line)) {
					callback.onFailure(ErrorCode.ErrorBusLineInvalid.code,
							ErrorCode.ErrorBusLineInvalid.message);
					return;
				}
				calcStationDistanceToStart(line);
				saveBusLineToDB(line);
				callback.onSuccess(0, line);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		};
		responseHandler.setUseSynchronousMode(isSyn);
		WBHttpRestClient.get(url, responseHandler);
	}

	/**
	 * Finds a line by its name plus the names of a boarding and an alighting station, all
	 * URL-encoded. The reply goes through the same validate, distance, save and callback steps as
	 * getBusLineDetail.
	 */
	public void getBusLineFromTransInfo(String lineName,
			String startStationName, String endStationName,
			final AsyncCallbackHandler callback)
			throws UnsupportedEncodingException {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.GET_BUS_LINE_FROM_TRANS),
				mCityMan.getSelectedCityCode(), URLEncoder.encode(lineName, "UTF-8"),
				URLEncoder.encode(startStationName, "UTF-8"),
				URLEncoder.encode(endStationName, "UTF-8"));
		WBHttpRestClient.get(url, new WBHttpResponseHandler(BusLine.class) {

			@Override
			public void onSuccess(Object data) {
				BusLine line = (BusLine) data;
				if (!validateBusLineInfo(line)) {
					callback.onFailure(ErrorCode.ErrorBusLineInvalid.code,
							ErrorCode.ErrorBusLineInvalid.message);
					return;
				}
				calcStationDistanceToStart(line);
				saveBusLineToDB(line);
				callback.onSuccess(0, line);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Fetches the line that runs opposite to lineId and handles it exactly like getBusLineDetail.
	 */
	public void getBusReverseLine(String lineId,
			final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.GET_BUS_REVERSE_LINE),
				mCityMan.getSelectedCityCode(), lineId);
		WBHttpRestClient.get(url, new WBHttpResponseHandler(BusLine.class) {

			@Override
			public void onSuccess(Object data) {
				BusLine line = (BusLine) data;
				if (!validateBusLineInfo(line)) {
					callback.onFailure(ErrorCode.ErrorBusLineInvalid.code,
							ErrorCode.ErrorBusLineInvalid.message);
					return;
				}
				calcStationDistanceToStart(line);
				saveBusLineToDB(line);
				callback.onSuccess(0, line);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Removes bad stations from the line's own list, not a copy. A station is removed if it is
	 * null or has a null or zero latitude or longitude. The null checks come before the zero
	 * comparisons, which unbox the values. Example: 10 stations with 2 at latitude 0 leave 8
	 * stations and give true. Only an empty result gives false.
	 */
	private boolean validateBusLineInfo(BusLine line) {
		List<BusStation> stations = line.getStations();
		if (stations == null)
			return false;

		for (Iterator<BusStation> iter = stations.iterator(); iter.hasNext();) {
			BusStation station = iter.next();
			if (station == null || station.getLat() == null
					|| station.getLng() == null || station.getLat() == 0
					|| station.getLng() == 0)
				iter.remove();
		}
		return stations.size() >= 1;
	}

	/**
	 * Sets distances[i] to the sum of straight-line gaps from station 0 to station i. Example:
	 * gaps of 300 and 450 give [0, 300, 750]. An incomplete line returns early and its station
	 * distances are not set here.
	 */
	private void calcStationDistanceToStart(BusLine line) {
		if (!line.getIsComplete())
			return;

		List<BusStation> stations = line.getStations();
		int count = stations.size();
		float[] distances = new float[count];

		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				BusStation curr = stations.get(i);
				BusStation prev = stations.get(i - 1);
				float result = Utils.distanceBetween(prev.getLat(),
						prev.getLng(), curr.getLat(), curr.getLng());
				distances[i] = distances[i - 1] + result;
			} else {
				distances[i] = 0;
			}
		}
		line.setStationDistances(distances);
	}

	private Boolean getBusLineFromDB(String busLineId,
			final AsyncCallbackHandler callback) {
		RuntimeExceptionDao<BusLine, String> lineDao = mDBHelper
				.getRuntimeExceptionDao(BusLine.class);

		String gid = mCityMan.getSelectedCityCode() + "&" + busLineId;
		BusLine busLine = lineDao.queryForId(gid);
		if (busLine != null) {
			// The callback runs synchronously here, before true is returned. Callers rely on the
			// return value to decide whether a network fetch is needed.
			callback.onSuccess(0, busLine);
			return true;
		}
		return false;
	}

	private void saveBusLineToDB(BusLine busLine) {
		RuntimeExceptionDao<BusLine, String> lineDao = mDBHelper
				.getRuntimeExceptionDao(BusLine.class);

		// The key has to be generated before createOrUpdate, because the row is stored under it.
		busLine.generateGid();
		// Stations are serialized into bytes only when no serial exists yet and the list is not
		// empty. A line that already has a serial keeps its existing bytes.
		if (busLine.getStationSerial() == null && busLine.getStations() != null
				&& busLine.getStations().size() > 0) {
			ArrayList<BusStation> stations = busLine.getStations();
			busLine.setStationSerial(Utils.objectToByte(stations));
		}
		lineDao.createOrUpdate(busLine);
	}

	/**
	 * Fetches every bus on the selected line with syncGet. Buses that fail validateBusInfo are
	 * removed, and when the selected city code equals 370100, a bus whose trimmed id starts with
	 * k, in either case, is marked luxury. A null reply is sent to onFailure with code 0 and null
	 * content.
	 */
	public void getAllBusInfoOnLine(final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.GET_ALL_BUS_INFO_ON_LINE),
				mCityMan.getSelectedCityCode(), mSelectedLine.getId());
		Type type = new TypeToken<List<BusInfo>>() {
		}.getType();
		WBHttpRestClient.syncGet(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				List<BusInfo> busInfos = (List<BusInfo>) data;
				if (busInfos != null) {
					// Uses an iterator so invalid entries can be removed while looping, without a
					// ConcurrentModificationException.
					for (Iterator<BusInfo> iter = busInfos.iterator(); iter
							.hasNext();) {
						BusInfo bi = iter.next();
						if (!validateBusInfo(bi))
							iter.remove();
					}
					if (mCityMan.getSelectedCityCode() == 370100) {
						for (BusInfo bi : busInfos) {
							if (bi.getBusId().trim().toLowerCase()
									.startsWith("k")) {
								bi.setLuxury(true);
							}
						}
					}
					callback.onSuccess(0, busInfos);
				} else {
					callback.onFailure(0, null);
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Fetches a single bus with syncGet and applies the same validation and 370100 luxury rule as
	 * getAllBusInfoOnLine. A null bus or one that fails validation gives onFailure with code 0 and
	 * null content.
	 */
	public void getBusInfo(String busId, final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0), BusUrls.GET_BUS_INFO),
				mCityMan.getSelectedCityCode(), busId);
		WBHttpRestClient.syncGet(url, new WBHttpResponseHandler(BusInfo.class) {

			@Override
			public void onSuccess(Object data) {
				BusInfo bi = (BusInfo) data;
				if (bi != null && validateBusInfo(bi)) {
					if (mCityMan.getSelectedCityCode() == 370100
							&& bi.getBusId().trim().toLowerCase()
									.startsWith("k")) {
						bi.setLuxury(true);
					}
					callback.onSuccess(0, bi);
				} else {
					callback.onFailure(0, null);
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Rejects a bus whose latitude or longitude is zero, or, on a complete line, whose
	 * straight-line distance to the last station is greater than the whole route length. Requires
	 * mSelectedLine to have at least one station.
	 */
	private boolean validateBusInfo(BusInfo bi) {
		if (bi.getLat() != 0 && bi.getLng() != 0) {
			List<BusStation> stations = mSelectedLine.getStations();
			BusStation finalStation = stations.get(stations.size() - 1);
			float distance = Utils.distanceBetween(bi.getLat(), bi.getLng(),
					finalStation.getLat(), finalStation.getLng());
			float[] stationDistances = mSelectedLine.getStationDistances();
			// The && stops the distance array from being indexed for incomplete lines. Example: a
			// complete route of 5000 m and a bus 6200 m from the last station gives false.
			if (mSelectedLine.getIsComplete() && distance > stationDistances[stations.size() - 1]) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Converts each bus's coordinates in place, choosing the conversion by its coordinate flag.
	 * Flag 0 uses fromGPSToBaidu, flag 2 uses fromMarsToBaidu, and any other flag leaves the bus
	 * as it is. Index 0 of the result is the latitude and index 1 the longitude.
	 */
	public void transBusGPS(final List<BusInfo> busInfos) {
		for (BusInfo busInfo : busInfos) {
			if (busInfo.getCoordinate() == 0) {
				double[] coor = TransformGps.fromGPSToBaidu(busInfo.getLat(),
						busInfo.getLng());
				busInfo.setLat(coor[0]);
				busInfo.setLng(coor[1]);
			} else if (busInfo.getCoordinate() == 2) {
				double[] coor = TransformGps.fromMarsToBaidu(busInfo.getLat(),
						busInfo.getLng());
				busInfo.setLat(coor[0]);
				busInfo.setLng(coor[1]);
			}
		}
	}

	/**
	 * The server's station sequence number starts at 1, so 1 is subtracted to get a list index.
	 * For example, sequence 5 becomes index 4. This result becomes arrvStationNum, which
	 * procBusPositionNum and procBusSoiInfo read, so this method must run before them.
	 */
	public void procBusArrvStation(final BusInfo busInfo) {
		int stationNum = busInfo.getStationSeqNum() - 1;
		String isArrvLft = busInfo.getIsArrvLft();

		if (mSelectedLine.getIsComplete()) {
			// On a complete line, a missing arrive/leave flag or an out-of-range index makes the
			// code use the station closest in a straight line instead.
			if (isArrvLft == null || stationNum < 0
					|| stationNum >= mSelectedLine.getStations().size()) {
				stationNum = calcBusArrvStation(busInfo);
			}
		} else {
			// An incomplete line has no station distances to search against. The flag is ignored
			// there, and an out-of-range index becomes 0.
			if (stationNum < 0 || stationNum >= mSelectedLine.getStations().size()) {
				stationNum = 0;
			}
		}
		busInfo.setArrvStationNum(stationNum);
	}

	/**
	 * Reads arrvStationNum, so procBusArrvStation has to run first.
	 */
	public void procBusPositionNum(final BusInfo busInfo) {
		busInfo.setPositionNum(calcBusPositionNum(busInfo));
	}

	/**
	 * A soi below the station count becomes the bus's target. A null or too-large soi clears the
	 * target and measures to the last station instead. Example: with 12 stations, a null soi and
	 * arrival index 4, soi becomes 11 and leftStation becomes 7. leftStation can be negative once
	 * the bus has passed the soi.
	 */
	public void procBusSoiInfo(final BusInfo busInfo, Integer soi) {
		if (soi != null && soi < mSelectedLine.getStations().size()) {
			busInfo.setTarget(soi);
		} else {
			busInfo.setTarget(null);
			soi = mSelectedLine.getStations().size() - 1;
		}
		int arrvStationNum = busInfo.getArrvStationNum();

		busInfo.setLeftStation(soi - arrvStationNum);
		// Distance and time need station distances, so they are computed only for complete lines.
		// Time is distance divided by velocity, cut to an int, and set only when velocityState is
		// positive. Example: 900 divided by velocity 6 gives 150.
		if (mSelectedLine.getIsComplete()) {
			float distance = calcDistanceToStation(busInfo, soi);
			busInfo.setLeftDistance((int) distance);
			if (busInfo.getVelocityState() > 0) {
				busInfo.setLeftTime((int) (distance / busInfo.getVelocity()));
			}
		}
	}

	/**
	 * Scans every station in a straight line and seeds the minimum with station 0. The comparison
	 * is strict, so on a tie the lower index wins. An empty station list returns 0.
	 */
	private int calcBusArrvStation(BusInfo busInfo) {
		List<BusStation> stations = mSelectedLine.getStations();
		int firstStation = 0;
		int stationCounts = stations.size();
		float minDistance = 0.0f;
		int nearestStation = firstStation;

		for (int i = firstStation; i < stationCounts; ++i) {
			BusStation station = stations.get(i);
			float distance = Utils.distanceBetween(busInfo.getLat(),
					busInfo.getLng(), station.getLat(), station.getLng());
			if (i > firstStation) {
				if (distance < minDistance) {
					minDistance = distance;
					nearestStation = i;
				}
			} else {
				nearestStation = firstStation;
				minDistance = distance;
			}
		}

		return nearestStation;
	}

	/**
	 * Returns the arrival index plus the fraction of the gap to the next station already covered.
	 * For arrival 3 with distances 1200 and 1700 at stations 3 and 4, a bus 200 m from station 4
	 * gives 3 + (500 - 200) / 500 = 3.6. An incomplete line, which has no distances, gives the
	 * arrival index. The line needs at least two stations.
	 */
	private float calcBusPositionNum(BusInfo busInfo) {
		List<BusStation> stations = mSelectedLine.getStations();
		float[] stationDistances = mSelectedLine.getStationDistances();

		int arrivalStation = busInfo.getArrvStationNum();
		float positionNum = arrivalStation;
		float distance2Next;
		float distanceBtnNext2Start;

		if (!mSelectedLine.getIsComplete()) {
			return positionNum;
		}
		// At or before the first station, the bus is measured against station 1. If it is farther
		// from station 1 than the gap between stations 0 and 1, it counts as not yet started and 0
		// is returned. Otherwise the fraction is added to 0.
		if (arrivalStation <= 0) {
			BusStation secondStation = stations.get(1);
			distance2Next = Utils
					.distanceBetween(busInfo.getLat(), busInfo.getLng(),
							secondStation.getLat(), secondStation.getLng());
			distanceBtnNext2Start = stationDistances[1]
					- stationDistances[0];
			if (distance2Next > distanceBtnNext2Start) {
				return 0;
			}
		} else if (arrivalStation < stations.size() - 1) {
			BusStation nextStation = stations.get(arrivalStation + 1);
			distance2Next = Utils.distanceBetween(busInfo.getLat(),
					busInfo.getLng(), nextStation.getLat(), nextStation.getLng());
			distanceBtnNext2Start = stationDistances[arrivalStation + 1]
					- stationDistances[arrivalStation];
			// Being farther from the next station than the gap means the bus is still on the
			// previous stretch. The code steps back one station and measures against the arrival
			// station over the gap before it. Example: arrival 3, a 400 m gap between stations 2
			// and 3, and 100 m to station 3 give 2 + 300/400 = 2.75.
			if (distance2Next > distanceBtnNext2Start) {
				positionNum -= 1;

				BusStation currStation = stations.get(arrivalStation);
				distance2Next = Utils.distanceBetween(busInfo.getLat(),
						busInfo.getLng(), currStation.getLat(),
						currStation.getLng());
				distanceBtnNext2Start = stationDistances[arrivalStation]
						- stationDistances[arrivalStation - 1];
			}

			// If the bus is still farther than the gap, it is placed exactly at the whole index
			// without a fraction.
			if (distance2Next > distanceBtnNext2Start) {
				return positionNum;
			}
		} else {
			// At or beyond the last station, the bus is placed between the last two stations.
			// Example: 10 stations, a 600 m final gap and 150 m to the last station give 8 +
			// 450/600 = 8.75. When the bus is farther away than that gap, it is placed at the last
			// index, here 9.
			positionNum -= 1;
			BusStation finalStation = stations.get(stations.size() - 1);
			distance2Next = Utils.distanceBetween(busInfo.getLat(),
					busInfo.getLng(), finalStation.getLat(),
					finalStation.getLng());
			distanceBtnNext2Start = stationDistances[stations.size() - 1]
					- stationDistances[stations.size() - 2];
			if (distance2Next > distanceBtnNext2Start) {
				positionNum = stations.size() - 1;
				return positionNum;
			}
		}

		// The fraction is 0 at the start of the gap and 1 on reaching the next station.
		positionNum += (distanceBtnNext2Start - distance2Next) / distanceBtnNext2Start;
		return positionNum;
	}

	/**
	 * Needs station distances, so only complete lines can use it; procBusSoiInfo checks this
	 * before calling. A target past the last station gives 0.
	 */
	public float calcDistanceToStation(BusInfo busInfo, int targetStation) {
		List<BusStation> stations = mSelectedLine.getStations();
		float[] stationDistances = mSelectedLine.getStationDistances();

		int arrvStation = busInfo.getArrvStationNum();

		float distanceToSoi = 0.0f;
		if (targetStation >= stations.size()) {
			return 0.0f;
		} else if (arrvStation < targetStation - 1) {
			BusStation nextStation = stations.get(arrvStation + 1);
			float distance2Next = Utils.distanceBetween(busInfo.getLat(),
					busInfo.getLng(), nextStation.getLat(), nextStation.getLng());
			float distanceNext2Soi = stationDistances[targetStation]
					- stationDistances[arrvStation + 1];
			distanceToSoi = distance2Next + distanceNext2Soi;
		} else {
			BusStation soiStation = stations.get(targetStation);
			distanceToSoi = Utils.distanceBetween(busInfo.getLat(),
					busInfo.getLng(), soiStation.getLat(),
					soiStation.getLng());
		}

		return distanceToSoi;
	}

	public void addOnSoiChangedListener(OnSoiChangedListener onSoiChangedListener) {
		mSoiListeners.add(onSoiChangedListener);
	}

	public void removeOnSoiChangedListener(OnSoiChangedListener onSoiChangedListener) {
		mSoiListeners.remove(onSoiChangedListener);
	}

	/**
	 * The monitor and tracker listener methods only forward to the objects that keep those lists.
	 */
	public void addBusMonitorInfoListener(
			BusMonitor.BusMonitorInfoListener busMonitorInfoListener) {
		mBusMonitor.addBusMonitorInfoListener(busMonitorInfoListener);
	}

	public void removeBusMonitorInfoListener(
			BusMonitor.BusMonitorInfoListener busMonitorInfoListener) {
		mBusMonitor.removeBusMonitorInfoListener(busMonitorInfoListener);
	}

	public void addBusTrackInfoListener(BusTracker.BusTrackInfoListener busTrackInfoListener) {
		mBusTracker.addBusTrackInfoListener(busTrackInfoListener);
	}

	public void removeBusTrackInfoListener(
			BusTracker.BusTrackInfoListener busTrackInfoListener) {
		mBusTracker.removeBusTrackInfoListener(busTrackInfoListener);
	}

	/**
	 * Needs a logged-in user. The on and off indices must be valid for busLine, because the
	 * station ids are read with List.get.
	 */
	public void createBusFavorite(final String favoriteTag, final BusLine busLine,
			final int getOnStationNum, final int getOffStationNum,
			final AsyncCallbackHandler callback) {
		String userId = mUserMan.getLoginUser().getId();
		String getOnStationId = busLine.getStations().get(getOnStationNum).getId();
		String getOffStationId = busLine.getStations().get(getOffStationNum).getId();
		final BusFavorite favorite = new BusFavorite(favoriteTag, userId,
				busLine.getId(), getOnStationId, getOffStationId,
				mCityMan.getSelectedCityCode());

		String url = WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.CREATE_BUS_FAVORITE);
		WBHttpRestClient.post(url, favorite, new WBHttpResponseHandler(
				BusFavorite.class) {

			@Override
			public void onSuccess(Object data) {
				// Saves the object the server returned, not the one that was posted. The line and
				// station indices are set on it first, so the database row carries them. The
				// listener is notified before the callback runs.
				BusFavorite favorite = (BusFavorite) data;
				favorite.setBusLine(busLine);
				favorite.setGetOnStationNum(getOnStationNum);
				favorite.setGetOffStationNum(getOffStationNum);
				saveBusFavoriteToDB(favorite);

				if (mFavoriteListener != null) {
					mFavoriteListener.onBusFavoriteUpdated();
				}
				callback.onSuccess(0, favorite);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * The local row is deleted only after the server confirms. On failure the database is left as
	 * it is.
	 */
	public void deleteBusFavorite(final BusFavorite favorite,
			final AsyncCallbackHandler callback) {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.DELETE_BUS_FAVORITE), favorite.getId());

		WBHttpRestClient.delete(url, new WBHttpResponseHandler(
				BusFavorite.class) {

			@Override
			public void onSuccess(Object data) {
				deleteBusFavoriteFromDB(favorite);

				if (mFavoriteListener != null) {
					mFavoriteListener.onBusFavoriteUpdated();
				}
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Sends the ids as a POST body inside a BusFavoriteDeleteCondition. The local rows go only
	 * once the server reports success, and then the listener and the callback run.
	 */
	public void deleteMultiBusFavorite(final List<String> favoriteIds,
			final AsyncCallbackHandler callback) {
		String url = WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.DELETE_MULTI_BUS_FAVORITE);
		BusFavoriteDeleteCondition param = new BusFavoriteDeleteCondition(
				favoriteIds);

		WBHttpRestClient.post(url, param, new WBHttpResponseHandler(
				BusFavorite.class) {

			@Override
			public void onSuccess(Object data) {
				deleteMultiBusFavoriteFromDB(favoriteIds);

				if (mFavoriteListener != null) {
					mFavoriteListener.onBusFavoriteUpdated();
				}
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Needs a logged-in user. Server errors are ignored, which leaves the list empty, so nothing
	 * is synced. Favorites removed on the server stay in the database, because this method never
	 * deletes.
	 */
	public void syncBusFavorite() {
		final List<BusFavorite> favorites = new ArrayList<BusFavorite>();
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.QUERY_BUS_FAVORITE), mCityMan.getSelectedCityCode(), mUserMan
				.getLoginUser().getId());
		Type type = new TypeToken<List<BusFavorite>>() {
		}.getType();

		WBHttpRestClient.syncGet(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				favorites.addAll((List<BusFavorite>) data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
			}
		});

		// Reads favorites right after syncGet returns, so only entries the handler added by then
		// are seen. Favorites already in the database are skipped, so server changes to them are
		// not pulled in.
		for (final BusFavorite favorite : favorites) {
			if (!isBusFavoriteExistsInDB(favorite.getId())) {
				boolean result = getBusLineFromDB(favorite.getBusLineId(),
						new AsyncCallbackHandler() {

							@Override
							public void onSuccess(int requestCode, Object data) {
								BusLine busLine = (BusLine) data;
								favorite.setBusLine(busLine);
								favorite.setGetOnStationNum(getStationNumFromId(
										busLine, favorite.getGetOnStationId()));
								favorite.setGetOffStationNum(getStationNumFromId(
										busLine, favorite.getGetOffStationId()));
								saveBusFavoriteToDB(favorite);
							}

							@Override
							public void onFailure(int code, String content) {
							}
						});
				// No cached line means a fetch with isSyn set to true. That fetch also caches the
				// line through getBusLineDetail. A failed fetch leaves the favorite unsaved.
				if (!result) {
					getBusLineDetail(favorite.getBusLineId(),
							new AsyncCallbackHandler() {

								@Override
								public void onSuccess(int requestCode,
										Object data) {
									BusLine busLine = (BusLine) data;
									favorite.setBusLine(busLine);
									favorite.setGetOnStationNum(getStationNumFromId(
											busLine, favorite.getGetOnStationId()));
									favorite.setGetOffStationNum(getStationNumFromId(
											busLine, favorite.getGetOffStationId()));
									saveBusFavoriteToDB(favorite);
								}

								@Override
								public void onFailure(int code, String content) {
								}
							}, true);
				}
			}
		}
	}

	/**
	 * Returns the index of the first station whose id matches. A null line, a null station list or
	 * no match gives -1.
	 */
	private int getStationNumFromId(BusLine busLine, String stationId) {
		if (busLine == null)
			return -1;
		List<BusStation> stations = busLine.getStations();
		if (stations == null)
			return -1;
		for (int i = 0; i < stations.size(); ++i) {
			if (stationId.equals(stations.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Works like getStationNumFromId but compares station names.
	 */
	public int getStationNumFromName(BusLine busLine, String stationName) {
		if (busLine == null)
			return -1;
		List<BusStation> stations = busLine.getStations();
		if (stations == null)
			return -1;
		for (int i = 0; i < stations.size(); ++i) {
			if (stationName.equals(stations.get(i).getStationName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * getAllBusFavoriteInDB sorts by activeTimes in descending order, so each activation moves
	 * this favorite toward the top.
	 */
	public void activateBusFavorite(final BusFavorite favorite) {
		favorite.addActiveTimes();
		saveBusFavoriteToDB(favorite);
		if (mFavoriteListener != null) {
			mFavoriteListener.onBusFavoriteUpdated();
		}
	}

	/**
	 * createOrUpdate inserts a new row or updates the row with the same id.
	 */
	private void saveBusFavoriteToDB(BusFavorite favorite) {
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		favoriteDao.createOrUpdate(favorite);
	}

	private void deleteBusFavoriteFromDB(BusFavorite favorite) {
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		favoriteDao.deleteById(favorite.getId());
	}

	private void deleteMultiBusFavoriteFromDB(List<String> ids) {
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		favoriteDao.deleteIds(ids);
	}

	private boolean isBusFavoriteExistsInDB(String id) {
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		return favoriteDao.idExists(id);
	}

	/**
	 * Returns only the current user's favorites in the selected city, with the most activated
	 * first. A SQLException leaves the list empty and is not reported.
	 */
	public List<BusFavorite> getAllBusFavoriteInDB() {
		List<BusFavorite> busFavorites = new ArrayList<BusFavorite>();
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		try {
			QueryBuilder<BusFavorite, String> builder = favoriteDao
					.queryBuilder();
			builder.where().eq("userId", mUserMan.getLoginUser().getId())
					.and().eq("area", mCityMan.getSelectedCityCode());
			PreparedQuery<BusFavorite> query = builder.orderBy("activeTimes",
					false).prepare();
			busFavorites.addAll(favoriteDao.query(query));
		} catch (SQLException e) {
		}
		return busFavorites;
	}

	/**
	 * queryForMatching builds its conditions from the example object's non-default fields. The
	 * line is the only field set here.
	 */
	public List<BusFavorite> queryBusFavoriteInDB(BusLine busLine) {
		BusFavorite busFavorite = new BusFavorite();
		busFavorite.setBusLine(busLine);
		RuntimeExceptionDao<BusFavorite, String> favoriteDao = mDBHelper
				.getRuntimeExceptionDao(BusFavorite.class);
		return favoriteDao.queryForMatching(busFavorite);
	}

	/**
	 * Station indices are found again from the stored station ids after a line refresh. A station
	 * that is no longer on the line gets -1.
	 */
	public void updateBusFavoriteInDB(BusLine busLine) {
		List<BusFavorite> favorites = queryBusFavoriteInDB(busLine);
		for (BusFavorite f : favorites) {
			f.setGetOnStationNum(getStationNumFromId(busLine, f
					.getGetOnStationId()));
			f.setGetOffStationNum(getStationNumFromId(busLine, f
					.getGetOffStationId()));
			saveBusFavoriteToDB(f);
		}
	}

	public void setBusFavoriteUpdateListener(BusFavoriteUpdateListener listener) {
		this.mFavoriteListener = listener;
	}

	public void queryBusBulletin(int page, int size,
			final AsyncCallbackHandler callback) {
		// The fixed value "all" goes into the template between the city code and the paging
		// values.
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.QUERY_BUS_BULLETIN), mCityMan.getSelectedCityCode(), "all", page,
				size);
		Type type = new TypeToken<PagedResponse<BusBulletin>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Lists the logged-in user's proposals for the selected city.
	 */
	public void queryBusProposal(final AsyncCallbackHandler callback) {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.QUERY_BUS_PROPOSAL), mCityMan.getSelectedCityCode(),
				mUserMan.getLoginUser().getId());
		Type type = new TypeToken<List<BusProposal>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	public void createBusProposal(String header, String content,
			final AsyncCallbackHandler callback) {
		BusProposal busProposal = new BusProposal(mUserMan.getLoginUser()
				.getId(), mCityMan.getSelectedCityCode(), header, content);
		WBHttpRestClient.post(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.CREATE_BUS_PROPOSAL), busProposal,
				new WBHttpResponseHandler(BusProposal.class) {

					@Override
					public void onSuccess(Object data) {
						callback.onSuccess(0, data);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						callback.onFailure(0, content);
					}
				});
	}

	/**
	 * The template gets only the proposal id, not the city code.
	 */
	public void queryBusProposalReply(String busProposalId,
			final AsyncCallbackHandler callback) {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.QUERY_BUS_PROPOSAL_REPLY), busProposalId);
		Type type = new TypeToken<List<BusProposalReply>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {

			@Override
			public void onSuccess(Object data) {
				callback.onSuccess(0, data);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Needs a logged-in user. The complaint carries the selected city code, the position and the
	 * line id, with an empty string in the field between the line id and the content.
	 */
	public void createBusComplaint(double longitude, double latitude,
			String busLineId, String content, final AsyncCallbackHandler callback) {
		BusComplaint busComplaint = new BusComplaint(mUserMan.getLoginUser()
				.getId(), mCityMan.getSelectedCityCode(), longitude, latitude,
				busLineId, "", content);
		WBHttpRestClient.post(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.CREATE_BUS_COMPLAINT), busComplaint,
				new WBHttpResponseHandler(BusComplaint.class) {

					@Override
					public void onSuccess(Object data) {
						callback.onSuccess(0, data);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						callback.onFailure(0, content);
					}
				});
	}

	public void saveBusLineToHistory(BusLine busLine) {
		// The record is stamped with the current time.
		BusLineRecord record = new BusLineRecord(new Date(), busLine);
		RuntimeExceptionDao<BusLineRecord, String> recordDao = mDBHelper
				.getRuntimeExceptionDao(BusLineRecord.class);
		recordDao.createOrUpdate(record);
	}

	/**
	 * Returns lines recorded for the selected city, newest activeTime first. A SQLException is
	 * ignored and gives an empty list.
	 */
	public List<BusLine> getBusLineHistory() {
		List<BusLine> busLines = new ArrayList<BusLine>();
		RuntimeExceptionDao<BusLineRecord, String> recordDao = mDBHelper
				.getRuntimeExceptionDao(BusLineRecord.class);
		try {
			QueryBuilder<BusLineRecord, String> builder = recordDao
					.queryBuilder();
			builder.where().eq("area", mCityMan.getSelectedCityCode());
			PreparedQuery<BusLineRecord> query = builder.orderBy("activeTime",
					false).prepare();
			List<BusLineRecord> records = recordDao.query(query);
			for (BusLineRecord record : records) {
				busLines.add(record.getBusLine());
			}
		} catch (SQLException e) {
		}

		return busLines;
	}

	public void clearBusLineHistory() {
		try {
			// clearTable removes every record in every city, even though getBusLineHistory shows
			// only one city.
			TableUtils.clearTable(mDBHelper.getConnectionSource(),
					BusLineRecord.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void saveBusStationToHistory(BusStation station) {
		RuntimeExceptionDao<BusStation, String> stationDao = mDBHelper
				.getRuntimeExceptionDao(BusStation.class);

		// The key and timestamp are set before saving. The station's line list is serialized only
		// when no serial exists yet and the list is not empty.
		station.generateGid();
		station.setActiveTime(new Date());

		if (station.getBusLineSerial() == null && station.getBusLineList() != null
				&& station.getBusLineList().size() > 0) {
			ArrayList<BusLine> busLines = station.getBusLineList();
			station.setBusLineSerial(Utils.objectToByte(busLines));
		}

		stationDao.createOrUpdate(station);
	}

	/**
	 * Stations for the selected city, newest activeTime first. A SQLException gives an empty list.
	 */
	public List<BusStation> getBusStationHistory() {
		List<BusStation> busStations = new ArrayList<BusStation>();
		RuntimeExceptionDao<BusStation, String> stationDao = mDBHelper
				.getRuntimeExceptionDao(BusStation.class);
		try {
			QueryBuilder<BusStation, String> builder = stationDao
					.queryBuilder();
			builder.where().eq("area", mCityMan.getSelectedCityCode());
			PreparedQuery<BusStation> query = builder.orderBy("activeTime",
					false).prepare();
			busStations.addAll(stationDao.query(query));
		} catch (SQLException e) {
		}

		return busStations;
	}

	public void clearBusStationHistory() {
		try {
			// Clears the whole BusStation table for all cities.
			TableUtils.clearTable(mDBHelper.getConnectionSource(),
					BusStation.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void savePoiInfoToHistory(PoiInfo poiInfo) {
		// Re-saving a POI updates its time, which moves it up in getPoiInfoHistory.
		poiInfo.setActiveTime(new Date());
		RuntimeExceptionDao<PoiInfo, String> poiDao = mDBHelper
				.getRuntimeExceptionDao(PoiInfo.class);
		poiDao.createOrUpdate(poiInfo);
	}

	public List<PoiInfo> getPoiInfoHistory() {
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		RuntimeExceptionDao<PoiInfo, String> poiDao = mDBHelper
				.getRuntimeExceptionDao(PoiInfo.class);
		try {
			QueryBuilder<PoiInfo, String> builder = poiDao.queryBuilder();
			// Filters by the selected city as returned by getSelectedCity, not by the numeric city
			// code used by the other history queries.
			builder.where().eq("city", mCityMan.getSelectedCity());
			PreparedQuery<PoiInfo> query = builder.orderBy("activeTime", false)
					.prepare();
			pois.addAll(poiDao.query(query));
		} catch (SQLException e) {
		}

		return pois;
	}

	public void clearPoiInfoHistory() {
		try {
			// Clears the whole PoiInfo table.
			TableUtils.clearTable(mDBHelper.getConnectionSource(),
					PoiInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the ids and update times of every cached line in the selected city as two lists. Entry
	 * i of each list belongs to the same line. A failed request is ignored.
	 */
	public void syncBusLineDetailInfo() {
		List<BusLine> lines = getAllBusLineInDB();
		List<String> busLineIds = new ArrayList<String>();
		List<Date> updateTimes = new ArrayList<Date>();
		for (BusLine line : lines) {
			busLineIds.add(line.getId());
			updateTimes.add(line.getUpdateTime());
		}
		BusLineSyncCondition condition = new BusLineSyncCondition();
		condition.busLineIds = busLineIds;
		condition.updateTimes = updateTimes;

		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
				BusUrls.SYNC_MULTI_BUS_LINE), mCityMan.getSelectedCityCode());
		Type type = new TypeToken<List<BusLine>>() {
		}.getType();
		WBHttpRestClient.syncPost(url, condition, new WBHttpResponseHandler(
				type) {

			@Override
			public void onSuccess(Object data) {
				List<BusLine> lines = (List<BusLine>) data;
				for (BusLine line : lines) {
					// Station distances are computed only for lines that pass validation. Every
					// returned line is still saved below, and the favorites are then updated for
					// each one.
					if (validateBusLineInfo(line))
						calcStationDistanceToStart(line);
				}
				saveMultiBusLineToDB(lines);
				for (BusLine line : lines) {
					updateBusFavoriteInDB(line);
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
			}
		});

	}

	/**
	 * Selects cached lines whose area column equals the selected city code.
	 */
	private List<BusLine> getAllBusLineInDB() {
		RuntimeExceptionDao<BusLine, String> lineDao = mDBHelper
				.getRuntimeExceptionDao(BusLine.class);

		return lineDao.queryForEq("area", mCityMan.getSelectedCityCode());
	}

	/**
	 * Saves every line in one ORMLite callBatchTasks call. Each line gets the same key and serial
	 * handling as saveBusLineToDB.
	 */
	private void saveMultiBusLineToDB(final List<BusLine> lines) {
		final RuntimeExceptionDao<BusLine, String> lineDao = mDBHelper
				.getRuntimeExceptionDao(BusLine.class);
		lineDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (BusLine line : lines) {
					line.generateGid();
					if (line.getStationSerial() == null && line.getStations() != null
							&& line.getStations().size() > 0) {
						ArrayList<BusStation> stations = line.getStations();
						line.setStationSerial(Utils.objectToByte(stations));
					}
					lineDao.createOrUpdate(line);
				}
				return null;
			}
		});
	}
}

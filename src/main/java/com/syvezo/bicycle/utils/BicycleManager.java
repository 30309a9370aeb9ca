/*
 * Keeps bicycle-station state shared across screens and talks to the city's bike server for
 * station search, nearby and status queries, and for creating, deleting and syncing the logged-in
 * user's favorite stations. Each request fills a BicycleUrls pattern with the selected city code,
 * resolves it against the bike server, and passes the parsed result or the error content to the
 * caller's AsyncCallbackHandler with code 0. Favorite changes are mirrored into the local ORMLite
 * database and then reported to the single registered listener. A lazily created singleton holds
 * the shared state.
 */
package com.syvezo.bicycle.utils;

import com.google.gson.reflect.TypeToken;
import com.syvezo.bicycle.model.BicycleFavorite;
import com.syvezo.bicycle.model.BicycleStation;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.DatabaseHelper;
import com.syvezo.user.model.UserInfo;
import com.syvezo.user.utils.UserManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BicycleManager {

	/**
	 * Created on the first getInstance call and returned on every call after it.
	 */
	private static BicycleManager mInstance;

	private CityManager mCityMan;
	private UserManager mUserMan;
	private DatabaseHelper mDBHelper;

	/**
	 * These three fields are only stored and returned here, and no query method reads them.
	 */
	private int mRadiusSelection;
	private List<BicycleStation> mBicycleStations;
	private BicycleStation mSelectedStation;

	/**
	 * Only one listener is kept: setting another replaces it. When it is null, updates go
	 * unreported.
	 */
	private BicycleFavoriteUpdateListener mFavoriteListener;

	public BicycleManager() {
		mCityMan = CityManager.getInstance();
		mUserMan = UserManager.getInstance();
		mDBHelper = DatabaseHelper.getInstance();
	}

	public static BicycleManager getInstance() {
		if (mInstance == null) {
			mInstance = new BicycleManager();
		}
		return mInstance;
	}

	public int getRadiusSelection() {
		return mRadiusSelection;
	}

	public void setRadiusSelection(int selection) {
		this.mRadiusSelection = selection;
	}

	public List<BicycleStation> getBicycleStations() {
		return mBicycleStations;
	}

	public void setBicycleStations(List<BicycleStation> stations) {
		this.mBicycleStations = stations;
	}

	public BicycleStation getSelectedStation() {
		return mSelectedStation;
	}

	public void setSelectedStation(BicycleStation selectedStation) {
		this.mSelectedStation = selectedStation;
	}

	/**
	 * The name is URL-encoded as UTF-8, so "Main St" goes out as "Main+St". Offset and size fill
	 * the last two %d slots. The result is a PagedResponse of stations.
	 */
	public void queryBicycleStationByName(String name, int offset, int size, final AsyncCallbackHandler callback) throws UnsupportedEncodingException {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.QUERY_BICYCLE_STATION),
				mCityMan.getSelectedCityCode(), URLEncoder.encode(name, "UTF-8"), offset, size);
		Type type = new TypeToken<PagedResponse<BicycleStation>>() {}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object response) {
				callback.onSuccess(0, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * The coordinates and radius fill %f, which gives six decimals, so 118.5 becomes "118.500000",
	 * with a point in every device locale.
	 */
	public void queryNearbyBicycleStation(double lng, double lat, double radius, final AsyncCallbackHandler callback) {
		String url = String.format(Locale.US, WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.QUERY_NEARBY_BICYCLE_STATION),
				mCityMan.getSelectedCityCode(), lng, lat, radius);
		Type type = new TypeToken<List<BicycleStation>>() {}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object response) {
				callback.onSuccess(0, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * The station ids go in the POST body, and the URL carries only the city code. The reply is a
	 * list with one status entry per station.
	 */
	public void queryMultiBicycleStatus(List<String> idList, final AsyncCallbackHandler callback) {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.QUERY_MULTI_BICYCLE_STATUS),
				mCityMan.getSelectedCityCode());
		Type type = new TypeToken<List<BicycleStation>>() {}.getType();
		WBHttpRestClient.post(url, idList, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object response) {
				callback.onSuccess(0, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	public void queryBicycleStatus(String id, final AsyncCallbackHandler callback) {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.QUERY_BICYCLE_STATUS),
				mCityMan.getSelectedCityCode(), id);
		// A single station comes back, so the plain class is enough and no TypeToken is needed.
		WBHttpRestClient.get(url, new WBHttpResponseHandler(BicycleStation.class) {
			@Override
			public void onSuccess(Object response) {
				callback.onSuccess(0, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	/**
	 * Needs a logged-in user. The favorite is built from that user, the station and the selected
	 * city.
	 */
	public void createBicycleFavorite(final BicycleStation station, final AsyncCallbackHandler callback) {
		UserInfo user = mUserMan.getLoginUser();
		final BicycleFavorite favorite = new BicycleFavorite(user.getUserName(), user.getId(),
				station.getId(), station.getStationNumber(),
				mCityMan.getSelectedCityCode());
		String url = WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.CREATE_BICYCLE_FAVORITE);
		WBHttpRestClient.post(url, favorite, new WBHttpResponseHandler(BicycleFavorite.class) {
			@Override
			public void onSuccess(Object response) {
				// Only the server-assigned id is taken from the reply. The station is then
				// attached so saveBicycleFavoriteToDB can store it.
				BicycleFavorite resp = (BicycleFavorite) response;
				favorite.setId(resp.getId());
				favorite.setBikeStation(station);
				// The database is written before the listener runs, so a listener that reads
				// getAllBicycleFavoriteInDB already sees the new favorite.
				saveBicycleFavoriteToDB(favorite);
				// refresh favorite
				if (mFavoriteListener != null) {
					mFavoriteListener.onBicycleFavoriteUpdated();
				}
				callback.onSuccess(0, favorite);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}

	public void deleteBicycleFavorite(final BicycleStation station, final AsyncCallbackHandler callback) {
		// The server id comes from the local row matching this user, station and city. If no row
		// matches, no request is sent and the callback is never called.
		List<BicycleFavorite> list = getBicycleFavoriteFromDB(station);
		if (list.size() > 0) {
			final BicycleFavorite favorite = list.get(0);
			String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
					0), BicycleUrls.DELETE_BICYCLE_FAVORITE),
					favorite.getId());
			WBHttpRestClient.delete(url, new WBHttpResponseHandler(BicycleFavorite.class) {
				@Override
				public void onSuccess(Object response) {
					// The row is removed before the listener is notified, for the same reason as
					// in createBicycleFavorite.
					deleteBicycleFavoriteFromDB(favorite);
					// refresh favorite
					if (mFavoriteListener != null) {
						mFavoriteListener.onBicycleFavoriteUpdated();
					}
					callback.onSuccess(0, response);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					callback.onFailure(0, content);
				}
			});
		}
	}

	/**
	 * Uses syncGet because the service calls this from its background handler. On failure nothing
	 * is stored. On success the returned favorites are only inserted or updated, so local rows
	 * absent from the reply stay.
	 */
	public void syncBicycleFavorite() {
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bike",
				0), BicycleUrls.QUERY_BICYCLE_FAVORITE),
				mCityMan.getSelectedCityCode(), mUserMan.getLoginUser().getId());
		Type type = new TypeToken<List<BicycleFavorite>>() {}.getType();
		WBHttpRestClient.syncGet(url, new WBHttpResponseHandler(type) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object response) {
				saveMultiBicycleFavoriteToDB((List<BicycleFavorite>) response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}

	/**
	 * Each DAO runs its loop as one batch. Stations are written first, each after generateGid, and
	 * then the favorites that carry them.
	 */
	private void saveMultiBicycleFavoriteToDB(final List<BicycleFavorite> favorites) {
		RuntimeExceptionDao<BicycleStation, String> stationDao = mDBHelper.getRuntimeExceptionDao(
				BicycleStation.class);
		stationDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (BicycleFavorite f : favorites) {
					BicycleStation station = f.getBikeStation();
					station.generateGid();
					stationDao.createOrUpdate(station);
				}
				return null;
			}
		});

		RuntimeExceptionDao<BicycleFavorite, String> favoriteDao = mDBHelper.getRuntimeExceptionDao(
				BicycleFavorite.class);
		favoriteDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (BicycleFavorite f : favorites) {
					favoriteDao.createOrUpdate(f);
				}
				return null;
			}
		});
	}

	/**
	 * Same order as the batch version: the station row is written first, then the favorite.
	 */
	private void saveBicycleFavoriteToDB(BicycleFavorite favorite) {
		// insert to DB
		RuntimeExceptionDao<BicycleStation, String> stationDao = mDBHelper.getRuntimeExceptionDao(
				BicycleStation.class);
		BicycleStation station = favorite.getBikeStation();
		station.generateGid();
		stationDao.createOrUpdate(station);

		RuntimeExceptionDao<BicycleFavorite, String> favoriteDao = mDBHelper.getRuntimeExceptionDao(
				BicycleFavorite.class);
		favoriteDao.createOrUpdate(favorite);
	}

	/**
	 * Removes only the favorite row. The station row written with it stays in the database.
	 */
	private void deleteBicycleFavoriteFromDB(BicycleFavorite favorite) {
		// delete from DB
		RuntimeExceptionDao<BicycleFavorite, String> favoriteDao = mDBHelper.getRuntimeExceptionDao(
				BicycleFavorite.class);
		favoriteDao.deleteById(favorite.getId());
	}

	public List<BicycleFavorite> getBicycleFavoriteFromDB(BicycleStation station) {
		RuntimeExceptionDao<BicycleFavorite, String> favoriteDao = mDBHelper.getRuntimeExceptionDao(
				BicycleFavorite.class);
		final UserInfo user = mUserMan.getLoginUser();
		BicycleFavorite favorite = new BicycleFavorite(user.getUserName(), user.getId(),
				station.getId(), station.getStationNumber(),
				mCityMan.getSelectedCityCode());
		// queryForMatching uses the fields set on the example as equality conditions: user name,
		// user id, station id, station number and city. It returns an empty list when nothing
		// matches.
		return favoriteDao.queryForMatching(favorite);
	}

	public List<BicycleFavorite> getAllBicycleFavoriteInDB() {
		RuntimeExceptionDao<BicycleFavorite, String> favoriteDao = mDBHelper.getRuntimeExceptionDao(
				BicycleFavorite.class);
		// Only the user id and city are set, so every favorite of this user in the selected city
		// matches.
		BicycleFavorite favorite = new BicycleFavorite();
		favorite.setUserId(mUserMan.getLoginUser().getId());
		favorite.setArea(mCityMan.getSelectedCityCode());
		return favoriteDao.queryForMatching(favorite);
	}

	public void setBicycleFavoriteUpdateListener(BicycleFavoriteUpdateListener listener) {
		this.mFavoriteListener = listener;
	}

	/**
	 * Called after a favorite is created or deleted both on the server and in the database.
	 */
	public interface BicycleFavoriteUpdateListener {
		public void onBicycleFavoriteUpdated();
	}
}

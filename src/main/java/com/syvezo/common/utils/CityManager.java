/*
 * Keeps two regions: the one the user selected, restored from preferences or from the app's
 * province and city string resources, and the one resolved from a single location fix. Region rows
 * live in an OrmLite table that loadCitiesToDB fills from the bundled region XML, and
 * province-and-city lookups go through getRegionInfo. Choosing a city first fetches its server
 * address, function list and token flag from the city server and stores them on the row; only when
 * that succeeds does the region become selected and its area code get saved. The selected region's
 * function list is a JSON string that getServer, checkFunction and getFunctionModule parse again
 * on each call.
 */
package com.syvezo.common.utils;

import com.syvezo.AppConfig;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.syvezo.common.R;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.model.Region;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 城市管理（枚举所有城市，设置当前城市，）
 */
public class CityManager {

	private static CityManager mInstance;

	/**
	 * Set only by initSelectedRegion and setSelectedCity; the getters below dereference it with no
	 * null check, so it must already be resolved when they run.
	 */
	public Region mSelectedRegion;

	/**
	 * Null until a location fix matches a known region, so isLocated should be checked before
	 * getCurrentCity, getCurrentProvince or isCurrentCity.
	 */
	private Region mCurrentRegion;

	private DatabaseHelper mDBHelper = DatabaseHelper.getInstance();

	private PreferencesHelper mPreferenceManager = PreferencesHelper
			.getInstance();

	private LocationManager mLocManager = LocationManager.getInstance();

	/**
	 * Becomes true only when setCurrentCity finds a matching row; a fix with an unknown province
	 * or city leaves it false.
	 */
	private boolean mLocated = false;

	public static CityManager getInstance() {
		if (mInstance == null) {
			mInstance = new CityManager();
		}
		return mInstance;
	}

	/**
	 * The selected region is resolved synchronously here, while locating only registers a listener
	 * and fills the current region later.
	 */
	private CityManager() {
		// 初始化用户选择的地级市
		initSelectedRegion();
		// 定位当前城市
		locateCurrentCity();
	}

	private void initSelectedRegion() {
		Integer cityCode = mPreferenceManager.getCity();
		// Zero means no area code has been saved; a saved code with no matching row leaves the
		// selection unchanged.
		if (cityCode != 0) { // 用户已经设置了所在区域
			RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
					.getRuntimeExceptionDao(Region.class);
			Region result = cityDao.queryForId(cityCode);
			if (null != result) {
				mSelectedRegion = result;
			}
		} else { // 用户还未设置所在区域，默认为当前行政区域
			Context context = WaybookApp.getInstance().getApplicationContext();
			final String PACKAGE_NAME = context.getPackageName();
			// Looked up by name at run time, so each app package needs string resources named
			// province and city; getIdentifier returns 0 otherwise, and getString then throws.
			final int resId_province = context.getResources().getIdentifier(
					"province", "string", PACKAGE_NAME);
			String province = context.getResources().getString(resId_province);

			final int resId_city = context.getResources().getIdentifier("city",
					"string", PACKAGE_NAME);
			String city = context.getResources().getString(resId_city);

			initSelectedCity(province, city);
		}
	}

	private void initSelectedCity(String province, String city) {
		Region region = getRegionInfo(province, city);
		if (null != region) {
			mSelectedRegion = region;
		}
	}

	private void locateCurrentCity() {
		mLocManager.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Unregistering on the first callback means that only the first delivered location
				// updates the current region through this listener.
				mLocManager.unRegisterLocationListener(this);

				if (null != location) {
					setCurrentCity(location.getProvince(), location.getCity());
				}
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
	}

	public Boolean isLocated() {
		return mLocated;
	}

	public String getCurrentCity() {
		return mCurrentRegion.getCity();
	}

	public String getCurrentProvince() {
		return mCurrentRegion.getProvince();
	}

	public void setCurrentCity(String province, String city) {
		Region region = getRegionInfo(province, city);
		if (null != region) {
			mLocated = true;
			mCurrentRegion = region;
		}
	}

	public Boolean isCurrentCity() {
		// Compares Integer area codes with equals, so this is a value comparison rather than a
		// reference comparison.
		return mSelectedRegion.getAreaCode().equals(mCurrentRegion.getAreaCode());
	}

	public String getSelectedCity() {
		return mSelectedRegion.getCity();
	}

	public String getSelectedProvince() {
		return mSelectedRegion.getProvince();
	}

	/**
	 * 获取区域代码
	 * @return
	 */
	public Integer getSelectedCityCode() {
		return mSelectedRegion.getAreaCode();
	}

	/**
	 * 获取本地服务器地址
	 * @return
	 */
	public String getServer() {
		return mSelectedRegion.getServer();
	}

	/**
	 * 是否使用Token
	 * @return
	 */
	public boolean isUseToken() {
		return mSelectedRegion.isUseToken();
	}

	/**
	 * 获取模块地址
	 * @param function 模块名
	 * @param type 类型： 0=HTTP，1=UDP
	 * @return
	 */
	public String getServer(String function, int type) {
		// Falls back to the region's default server when the function list is empty, when the
		// module key is missing, when the type is neither HTTP nor UDP, or when the address key is
		// absent. For example, with functions {"bus":{"httpAddr":"h"}}, getServer("bus",
		// SERVER_HTTP) returns "h", and getServer("taxi", SERVER_HTTP) returns getServer().
		try {
			if (!TextUtils.isEmpty(mSelectedRegion.getFunctions())) {
				JSONObject json = new JSONObject(mSelectedRegion.getFunctions());
				JSONObject module = json.getJSONObject(function);
				switch (type) {
				case WBHttpRestClient.SERVER_HTTP:
					return module.getString("httpAddr");
				case WBHttpRestClient.SERVER_UDP:
					return module.getString("udpAddr");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mSelectedRegion.getServer();
	}

	/**
	 * 查询local_server返回的功能列表中是否有 该功能
	 * @param function
	 * @return
	 */
	public boolean checkFunction(String function) {
		try {
			if (!TextUtils.isEmpty(mSelectedRegion.getFunctions())) {
				JSONObject json = new JSONObject(mSelectedRegion.getFunctions());
				// Checks only that the top-level key exists; the value under it need not be an
				// object.
				return json.has(function);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取local_server返回的功能列表中该功能的模块信息
	 * @param function
	 * @return
	 */
	public JSONObject getFunctionModule(String function) {
		try {
			if (!TextUtils.isEmpty(mSelectedRegion.getFunctions())) {
				JSONObject json = new JSONObject(mSelectedRegion.getFunctions());
				// Returns null in three cases: the list is empty, the key is missing, or the value
				// is not an object. getJSONObject throws in the last two cases, and the catch
				// falls through to the return below.
				return json.getJSONObject(function);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置所在区域
	 * @param province 省
	 * @param city 市
	 * @param callback
	 */
	public void setSelectedCity( String province,String city,
			final AsyncCallbackHandler callback) {
		// 获取区域信息
		Region region = getRegionInfo(province, city);
		// An unknown province and city pair does nothing at all, and the caller's callback is
		// never invoked.
		if (null != region) {
			// 强制更新服务器
			updateLocalServer(region, new AsyncCallbackHandler() {

				// The selection and the saved preference change only after the server update
				// succeeds; on failure the previous region stays selected.
				@Override
				public void onSuccess( int eventType, Object object) {
					// 设置当前区域
					mSelectedRegion = (Region) object;
					mPreferenceManager
							.updateCity(mSelectedRegion.getAreaCode());

					callback.onSuccess(0, mSelectedRegion);
				}

				@Override
				public void onFailure( int errorCode, String content) {
					// The error code passed on is always 0, so only the content distinguishes one
					// failure from another.
					callback.onFailure(0, content);
				}
			});
		}
	}

	/**
	 * 更新当前所选区域的服务器地址和功能列表
	 */
	public void updateLocalServer( AsyncCallbackHandler callback) {
		updateLocalServer(mSelectedRegion, callback);
	}

	/**
	 * 从服务器获取该区域的HTTP地址和功能列表，并保存到数据库
	 * @param region 当前切换到的城市信息
	 * @param callback
	 */

	private void updateLocalServer( final Region region, final AsyncCallbackHandler callback) {
		// The region's area code is inserted into the template from Urls.SERVER through
		// String.format.
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(AppConfig.CITY_SERVER, Urls.SERVER), region.getAreaCode());
		WBHttpRestClient.get(url, new WBHttpResponseHandler(LocalServer.class) {
			@Override
			public void onSuccess(Object result) {
				final LocalServer server = (LocalServer) result;
				// The fetched values are written onto the caller's Region object and saved with
				// createOrUpdate, and that same object is handed to the callback.
				region.setServer(server.httpAddr);
				region.setFunctions(server.functions);
				region.setUseToken(server.useToken);
				final RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
						.getRuntimeExceptionDao(Region.class);
				cityDao.createOrUpdate(region);
				callback.onSuccess(0, region);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Runs the base handler's failure handling before reporting the failure to the
				// caller.
				super.onFailure(error, content);
				callback.onFailure(0, content);
			}
		});
	}

	public void loadCitiesToDB() {
		final List<Region> cityList = new ArrayList<Region>();
		Resources rs = WaybookApp.getInstance().getResources();
		XmlResourceParser xmlParser = rs.getXml(R.xml.region);
		try {
			int eventType = xmlParser.getEventType();

			// Each province element's first attribute is its name. Each nested city element
			// supplies its name in the first attribute and its area code in the second.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals("province")) {
						String province = xmlParser.getAttributeValue(0);
						// Consumes events up to the matching province end tag, so the outer loop
						// never sees the nested city tags.
						do {
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.END_TAG
									&& xmlParser.getName().equals("province")) {
								break;
							}
							if (eventType == XmlPullParser.START_TAG
									&& xmlParser.getName().equals("city")) {
								String city = xmlParser.getAttributeValue(0);
								Integer areaCode = xmlParser
										.getAttributeIntValue(1, 0);
								// Cities whose second attribute yields zero or less are skipped;
								// zero is also the default passed in.
								if (areaCode > 0) {
									cityList.add(new Region(areaCode, city,
											province));
								}
							}
						} while (true);
					}
					break;
				}
				eventType = xmlParser.next();
			}
			final RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
					.getRuntimeExceptionDao(Region.class);
			// Runs all the writes as one batch after parsing. Because createOrUpdate is used,
			// reloading the XML updates existing rows instead of failing on them.
			cityDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					for (Region city : cityList) {
						cityDao.createOrUpdate(city);
					}
					return null;
				}
			});
		} catch (Exception e) {
			// A parse error stops the load before the batch runs, so none of the cities collected
			// so far are saved.
			e.printStackTrace();
		} finally {
			// The parser is closed on both success and failure.
			xmlParser.close();
		}
	}

	/**
	 * 获取所有省
	 * @return
	 */
	public ArrayList<String> getAllProvinces() {
		ArrayList<String> provinces = new ArrayList<String>();
		RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
				.getRuntimeExceptionDao(Region.class);

		try {
			// Selecting only the distinct province column yields one Region per province with just
			// that field filled in.
			List<Region> results = cityDao.queryBuilder().distinct()
					.selectColumns("province").query();
			for (Region region : results) {
				provinces.add(region.getProvince());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return provinces;
	}

	public ArrayList<String> getCitiesInProvince(String province) {
		ArrayList<String> cities = new ArrayList<String>();
		RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
				.getRuntimeExceptionDao(Region.class);
		// An exact match on the province column; an unknown province gives an empty list.
		List<Region> results = cityDao.queryForEq("province", province);
		for (Region region : results) {
			cities.add(region.getCity());
		}

		return cities;
	}

	public ArrayList<String> getCityFromCode(Integer cityCode) {
		ArrayList<String> list = new ArrayList<String>();

		RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
				.getRuntimeExceptionDao(Region.class);
		Region region = cityDao.queryForId(cityCode);
		if (null != region) {
			// The list holds the city first and then the province; an unknown code gives an empty
			// list.
			list.add(region.getCity());
			list.add(region.getProvince());
		}
		return list;
	}

	/**
	 * 地区名称-->地区编码
	 * @param province
	 * @param city
	 * @return
	 */
	public Integer getAreaCodeFromCity( String province, String city) {
		// -1 is returned when no region matches the pair.
		Integer areaCode = -1;

		Region result = getRegionInfo(province, city);
		if (result != null) {
			areaCode = result.getAreaCode();
		}
		return areaCode;
	}

	private Region getRegionInfo( String province, String city) {
		RuntimeExceptionDao<Region, Integer> cityDao = mDBHelper
				.getRuntimeExceptionDao(Region.class);
		// Queries with a probe Region built from the two names; when several rows match, the first
		// one returned is used.
		List<Region> result = cityDao.queryForMatching(new Region(city,
				province));
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}

}

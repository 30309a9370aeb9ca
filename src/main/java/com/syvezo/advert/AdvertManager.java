/*
 * Fetches the adverts for the selected city from the advert server and replaces the local advert
 * table with them. It serves random picks per position from that table, and it uploads device
 * details and advert browse and click statistics. queryAllAdverts and uploadDeviceInfo use the
 * blocking client, so queryAllAdverts clears and saves the response before it returns. The
 * statistics uploads use the async client and pass results on to an optional callback. The
 * database helper and the city manager are fetched once, when the class loads, and shared by every
 * method.
 */
package com.syvezo.advert;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.reflect.TypeToken;
import com.syvezo.advert.model.AdvertBrowseInfo;
import com.syvezo.advert.model.AdvertClickInfo;
import com.syvezo.advert.model.AdvertInfo;
import com.syvezo.advert.model.DeviceInfo;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.DatabaseHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AdvertManager {
	private static DatabaseHelper mDBHelper = DatabaseHelper.getInstance();
	private static CityManager mCityMan = CityManager.getInstance();
	
	public static void queryAllAdverts() {
		// second placeholder is the OS type (2)
		String url = String.format(
				AdvertRestClient.getAdvertRestUrl(AdvertRestClient.QUERY_ALL_ADVERTS), 
				mCityMan.getSelectedCityCode(), 2);
		Type type = new TypeToken<List<AdvertInfo>>() {}.getType();
		AdvertRestClient.syncGet(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object result) {
				List<AdvertInfo> info = (List<AdvertInfo>) result;
				// The old rows are deleted before the new list is written, so the table ends up
				// holding only the latest response; on failure nothing is touched and the previous
				// adverts stay.
				clearAdvertInDB();
				saveMultiAdvertToDB(info);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}
	
	/**
	 * Filters on the position column, shuffles the matches with SQL RANDOM() and keeps at most
	 * reNum of them, so 3 matching rows with reNum 5 give 3 adverts. It returns an empty list,
	 * never null, when nothing matches or the query throws SQLException.
	 */
	public static List<AdvertInfo> queryAdvertRandom(String position, long reNum) {
		List<AdvertInfo> result = new ArrayList<AdvertInfo>();

		try {
			RuntimeExceptionDao<AdvertInfo, String> dao = mDBHelper.getRuntimeExceptionDao(AdvertInfo.class);
			QueryBuilder<AdvertInfo, String> qb = dao.queryBuilder();
			qb.where().eq("position", position);
			qb.orderByRaw("RANDOM()").limit(reNum);

			result.addAll(dao.query(qb.prepare()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private static void clearAdvertInDB() {
		try {
			RuntimeExceptionDao<AdvertInfo, String> dao = mDBHelper.getRuntimeExceptionDao(AdvertInfo.class);
			// The delete builder has no where clause, so every advert row is removed.
			DeleteBuilder<AdvertInfo, String> db = dao.deleteBuilder();
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static void saveMultiAdvertToDB(final List<AdvertInfo> infos){
		final RuntimeExceptionDao<AdvertInfo, String> dao = mDBHelper
				.getRuntimeExceptionDao(AdvertInfo.class);
		// All createOrUpdate calls run as one batch; rows are keyed by id, so two entries with the
		// same id end as one row holding the later entry.
		dao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (AdvertInfo ad: infos) {
					dao.createOrUpdate(ad);
				}
				return null;
			}
		});
	}
	
	/**
	 * Builds a DeviceInfo from TelephonyManager and Build and posts it with the blocking client,
	 * so the calling thread waits for the response, which is ignored. os is 2, the same OS type
	 * sent by queryAllAdverts. TelephonyManager.getDeviceId needs the phone-state permission and
	 * throws SecurityException without it.
	 */
	public static void uploadDeviceInfo() {
		TelephonyManager tm = (TelephonyManager) WaybookApp.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		DeviceInfo info = new DeviceInfo();
		info.area = mCityMan.getSelectedCityCode();
		info.udid = tm.getDeviceId();
		info.vendor = android.os.Build.MANUFACTURER;
		info.model = android.os.Build.MODEL;
		info.os = 2;
		info.version = tm.getDeviceSoftwareVersion();
		info.isp = tm.getNetworkOperatorName();
		
		
		AdvertRestClient.syncPost(AdvertRestClient.getAdvertRestUrl(
				AdvertRestClient.UPLOAD_DEVICE_INFO), info,
				new WBHttpResponseHandler(String.class) {
					
					@Override
					public void onSuccess(Object result) {
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
					}
				});
	}
	
	/**
	 * Posts asynchronously. The callback may be null, and it gets 0 as its code on both success
	 * and failure, not the HTTP status.
	 */
	public static void uploadAdvertBrowseStats(AdvertBrowseInfo browseInfo,
			final AsyncCallbackHandler callback) {
		AdvertRestClient.post(AdvertRestClient.getAdvertRestUrl(
				AdvertRestClient.UPLOAD_ADVERT_BROWSE), browseInfo,
				new WBHttpResponseHandler(String.class) {
					
					@Override
					public void onSuccess(Object result) {
						if(callback != null) {
							callback.onSuccess(0, result);
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						if(callback != null) {
							callback.onFailure(0, content);
						}
					}
				});
	}
	
	/**
	 * Follows the same path as uploadAdvertBrowseStats, but posts to the click-statistics
	 * endpoint.
	 */
	public static void uploadAdvertClickStats(AdvertClickInfo clickInfo,
			final AsyncCallbackHandler callback) {
		AdvertRestClient.post(AdvertRestClient.getAdvertRestUrl(
				AdvertRestClient.UPLOAD_ADVERT_CLICK), clickInfo,
				new WBHttpResponseHandler(String.class) {
					
					@Override
					public void onSuccess(Object result) {
						if(callback != null) {
							callback.onSuccess(0, result);
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						if(callback != null) {
							callback.onFailure(0, content);
						}
					}
				});
	}
}

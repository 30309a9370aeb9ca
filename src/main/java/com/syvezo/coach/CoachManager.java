/*
 * Static helpers for coach queries: a fixed list of start stations, and three HTTP GET queries
 * sent to the server that the city manager gives for "bus" at index 0. Each query fills its URL
 * template with its arguments. It gives the response handler a Gson list type for the expected
 * items. It then passes the resulting object or the error string to the caller's
 * AsyncCallbackHandler, always with request code 0.
 */
package com.syvezo.coach;

import com.google.gson.reflect.TypeToken;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CoachManager {

	/**
	 * Fetched once when the class loads and shared by every query.
	 */
	private static CityManager mCityMan = CityManager.getInstance();

	/**
	 * 获取可查询的汽车始发站信息
	 * 
	 * @return
	 */
	public static List<CoachStation> getCoachStartStationInfo() {
		// The station codes and names are fixed in code; each call builds a new list, so a caller
		// may change it without affecting other calls.
		List<CoachStation> stationList = new ArrayList<CoachStation>();
		CoachStation cs = new CoachStation("73201", "湘潭");
		stationList.add(cs);
		cs = new CoachStation("73203", "湘潭县");
		stationList.add(cs);
		cs = new CoachStation("73204", "湘乡");
		stationList.add(cs);
		cs = new CoachStation("73205", "韶山");
		stationList.add(cs);
		return stationList;
	}

	/**
	 * 查询查询站点信息
	 * 
	 * @param stationName
	 *            站点名称
	 * @param callback
	 *            回调
	 */
	public static void queryCoachStationInfo(String stationName,
			final AsyncCallbackHandler callback) {
		// The absolute URL is used as a format string, and stationName fills its placeholder.
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0),
						CoachUrls.QUERY_STATION_INFO), stationName);
		// The anonymous TypeToken subclass keeps the generic List<CoachStation> type at run time,
		// despite erasure.
		Type type = new TypeToken<List<CoachStation>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object resp) {
				// The request code is always 0, so a callback shared by several queries cannot
				// tell them apart by it.
				callback.onSuccess(0, resp);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				callback.onFailure(0, error);
			}
		});
	}

	/**
	 * 查询车票信息
	 * 
	 * @param beginStationCode
	 *            起点站 编号
	 * @param endStationCode
	 *            终点站 编号
	 * @param dateText
	 *            时间
	 * @param callback
	 */
	public static void queryCoachTicketInfo(String beginStationCode,
			String endStationCode, String dateText,
			final AsyncCallbackHandler callback) {
		// The three arguments fill the template's placeholders in order: start code, end code,
		// date.
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0),
						CoachUrls.QUERY_TICKETS_INFO), beginStationCode,
				endStationCode, dateText);
		Type type = new TypeToken<List<CoachTicket>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object result) {
				callback.onSuccess(0, result);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				callback.onFailure(0, error);
			}
		});

	}

	/**
	 * 查询汽车实时位置
	 * 
	 * @param busId
	 *            车辆编号
	 * @param callback
	 *            回调
	 */
	public static void queryCoachPosition(String busId,
			final AsyncCallbackHandler callback) {
		String url = String.format(
				WBHttpRestClient.getAbsoluteUrl(
						mCityMan.getServer("bus", 0),
						CoachUrls.QUERY_COACH_POSITION), busId);
		// Positions come back as a list even though a single bus ID is queried.
		Type type = new TypeToken<List<CoachPosition>>() {
		}.getType();
		WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
			@Override
			public void onSuccess(Object result) {
				callback.onSuccess(0, result);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				// Only the error string reaches the caller; the Throwable is dropped.
				callback.onFailure(0, error);
			}
		});
	}

}

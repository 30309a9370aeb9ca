/*
 * Wraps the app's HTTP client for train lookups: the station list (read from a local file when one
 * is there, else downloaded and saved), remaining tickets per train, seat prices and the stops of
 * one train. Every method is static and asynchronous, and results and errors go to the
 * AsyncCallbackHandler with code 0. The ticket and price queries both read seat fields through
 * TicketLabels, so their maps share the same labels and order.
 */
package com.syvezo.train;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainManager {

	/**
	 * The read in getTrainStationInfo and the write in getTrainStationInfoNet must use this same
	 * name, or the cache is never hit.
	 */
	private static final String TRAIN_STATION_FILE_NAME = "train_station";
	
	/**
	 * One row per seat class. Column 0 is the label used as the map key, column 1 is the
	 * availability field read by queryTrainTicketInfo, and column 2 is the price field read by
	 * queryTrainTicketPrice. Row order sets the entry order of both LinkedHashMaps.
	 */
	private static String[][] TicketLabels = {
        {"商务座", "swz_num", "A9"},
        {"特等座", "tz_num", "P"},
        {"一等座", "zy_num", "M"},
        {"二等座", "ze_num", "O"},
        {"高级软卧", "gr_num", "A6"},
        {"软卧", "rw_num", "A4"},
        {"硬卧", "yw_num", "A3"},
        {"软座", "rz_num", "A2"},
        {"硬座", "yz_num", "A1"},
        {"无座", "wz_num", "WZ"},
        {"其他", "qt_num", "QT"},
	};
	
	public static void getTrainStationInfo(final AsyncCallbackHandler callback) {
		// Any non-null read counts as a hit and is passed on unchecked; only a null result
		// triggers the download.
		String res = Utils.readFile(TRAIN_STATION_FILE_NAME);
		if (res != null) {
			callback.onSuccess(0, res);
		} else {
			getTrainStationInfoNet(callback);
		}
	}
	
	public static void getTrainStationInfoNet(final AsyncCallbackHandler callback) {
		WBHttpRestClient.get(TrainUrls.GET_TRAIN_STATION_INFO, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				String content = responseString;
				// The station string is the text between the first two single quotes. For var
				// s='@a|b'; start moves past the first quote and end stops at the second, which
				// gives @a|b. If either quote is missing, the whole body is returned and nothing
				// is cached.
				int start = content.indexOf("'");
				if (start < 0) {
					callback.onSuccess(0, content);
					return;
				}
				int end = content.indexOf("'", ++start);
				if (end < 0) {
					callback.onSuccess(0, content);
					return;
				}
				String infostr = content.substring(start, end);
				Utils.writeFile(TRAIN_STATION_FILE_NAME, infostr);
				callback.onSuccess(0, infostr);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(0, responseString);
			}
		});
	}

	public static void queryTrainTicketInfo(String fromStation, String toStation, String date, final String trainClass, 
			final AsyncCallbackHandler callback) {
		// The argument order must follow the placeholders of the QUERY_TRAIN_TICKET_INFO template:
		// date first, then the two stations.
		String url = String.format(TrainUrls.QUERY_TRAIN_TICKET_INFO, date, fromStation, toStation);
		WBHttpRestClient.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optInt yields 0 when httpstatus is absent, so a reply without it is treated as a
				// failure.
				if (response.optInt("httpstatus") != 200) {
					callback.onFailure(0, "获取余票信息失败");
				} else {
					try {
						JSONArray jsonArray = response.getJSONObject("data").getJSONArray("datas");
						List<TrainTicketInfo> result = new ArrayList<TrainTicketInfo>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject value = jsonArray.getJSONObject(i);
							// Keeps only trains whose code starts with a character listed in
							// trainClass; an empty trainClass keeps every train.
							if (trainClass.length() > 0 && !trainClass.contains(value.getString("station_train_code").trim().subSequence(0, 1))) {
								continue;
							}
							TrainTicketInfo ticketInfo = new TrainTicketInfo();
							ticketInfo.setTrainNo(value.getString("train_no"));
							ticketInfo.setFromStationCode(value.getString("from_station_telecode"));
							ticketInfo.setToStationCode(value.getString("to_station_telecode"));
							ticketInfo.setTrainNum(value.getString("station_train_code"));
							ticketInfo.setFromStation(value.getString("from_station_name"));
							ticketInfo.setDepTime(value.getString("start_time"));
							ticketInfo.setToStation(value.getString("to_station_name"));
							ticketInfo.setArrTime(value.getString("arrive_time"));
							ticketInfo.setLastTime(value.getString("lishi"));
							ticketInfo.setFromStationNo(value.getString("from_station_no"));
							ticketInfo.setToStationNo(value.getString("to_station_no"));
							ticketInfo.setSeatTypes(value.getString("seat_types"));
							Map<String, String> map = new LinkedHashMap<String, String>();
							for (int j = 0; j < TicketLabels.length; j++) {
								// getString throws if a seat field is missing, which drops the
								// whole list through the catch below. A value of -- leaves that
								// seat class out of the map.
								String s = value.getString(TicketLabels[j][1]);
								if (!s.equalsIgnoreCase("--")) {
									map.put(TicketLabels[j][0], s);
								}
							}
							ticketInfo.setTicketInfo(map);
							result.add(ticketInfo);
						}
						callback.onSuccess(0, result);
					} catch (JSONException e) {
						callback.onFailure(0, "获取余票信息失败");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.onFailure(0, throwable.getMessage());
			}
			
		});
	}
	
	public static void queryTrainTicketPrice(String trainNo, String fromStationNo, String toStationNo, String date,
			String seatTypes, final AsyncCallbackHandler callback) {
		// The argument order must follow the placeholders of the QUERY_TRAIN_TICKET_PRICE
		// template, with seatTypes before date.
		String url = String.format(TrainUrls.QUERY_TRAIN_TICKET_PRICE, trainNo, fromStationNo, toStationNo, seatTypes, 
				date);
		WBHttpRestClient.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.optInt("httpstatus") != 200) {
					callback.onFailure(0, "获取票价信息失败");
				} else {
					try {
						JSONObject data = response.getJSONObject("data");
						Map<String, String> map = new LinkedHashMap<String, String>();
						for (int j = 0; j < TicketLabels.length; j++) {
							// optString gives an empty string for a missing price field, so absent
							// classes are skipped instead of failing the request as in
							// queryTrainTicketInfo.
							String s = data.optString(TicketLabels[j][2]);
							if (!TextUtils.isEmpty(s)) {
								map.put(TicketLabels[j][0], s);
							}
						}
						callback.onSuccess(0, map);
					} catch (JSONException e) {
						callback.onFailure(0, "获取票价信息失败");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.onFailure(0, throwable.getMessage());
			}
			
		});
	}
	
	public static void queryTrainStopTime(String trainNo, String fromStation, String toStation, String date,
			final AsyncCallbackHandler callback) {
		String url = String.format(TrainUrls.QUERY_TRAIN_STOP_TIME, trainNo, fromStation, toStation, date);
		WBHttpRestClient.get(url, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.optInt("httpstatus") != 200) {
					callback.onFailure(0, "获取线路过站详情失败");
				} else {
					try{
						// The nested data array is turned back into text so that JsonUtil can
						// parse it with the generic list type. The anonymous TypeToken subclass
						// keeps TrainStopInfo in that type, which List.class alone would lose.
						String content = response.getJSONObject("data").get("data").toString();
						Type type = new TypeToken<List<TrainStopInfo>>() {
				        }.getType();
				        List<TrainStopInfo> result = JsonUtil.fromJson(content, type);
				        callback.onSuccess(0, result);
					} catch (JSONException e) {
						callback.onFailure(0, "获取线路过站详情失败");
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.onFailure(0, throwable.getMessage());
			}
		});
	}
	
}

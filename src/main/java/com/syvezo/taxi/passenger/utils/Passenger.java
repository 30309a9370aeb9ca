/*
 * Wraps a passenger's session with the taxi service. One shared instance sends HTTP GET requests
 * to search for, call, track and cancel taxis, and keeps the call history in a local database
 * table. start() fetches a static access token and renews it on a timer posted to mHandler. Every
 * order request reads that token when it is called, so start() should run before any ordering. Map
 * coordinates are converted before sending and converted back before results reach the
 * AsyncCallbackHandler, whose first argument is always 0.
 */
package com.syvezo.taxi.passenger.utils;

import android.os.Handler;
import android.text.format.DateFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.DatabaseHelper;
import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.TransformGps;
import com.syvezo.taxi.passenger.domain.CallTaxiResult;
import com.syvezo.taxi.passenger.domain.PassengerInfo;
import com.syvezo.taxi.passenger.domain.TaxiHistoryRecord;
import com.syvezo.taxi.passenger.domain.TaxiStateInfo;
import com.syvezo.taxi.passenger.protocol.CallTaxiResponse;
import com.syvezo.taxi.passenger.protocol.CancelTaxiResponse;
import com.syvezo.taxi.passenger.protocol.SearchTaxiResponse;
import com.syvezo.taxi.passenger.protocol.SendTaxiCountResponse;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;

/**
 * 乘客
 * 
 */
public class Passenger {

	/**
	 * Replaced on every newInstance call; getInstance returns null until the first one.
	 */
	static private Passenger instance;

	/**
	 * Static, so it outlives replacement of the instance. It is set only by a successful token
	 * reply and read by every order request, so it holds null until then.
	 */
	static private String accessToken;

	private AsyncHttpClient mHttpClient = new AsyncHttpClient();

	private DatabaseHelper mDBHelper;

	/**
	 * Created in the constructor, so token refreshes are posted to the Looper of the thread that
	 * called newInstance; that thread needs a Looper.
	 */
	private Handler mHandler;

	private PassengerInfo info;

	public static Passenger newInstance(PassengerInfo info) {
		instance = new Passenger(info);
		return instance;
	}

	public static Passenger getInstance() {
		return instance;
	}

	private Passenger(PassengerInfo info) {
		// Gives every request from this client a 10 000 ms timeout.
		mHttpClient.setTimeout(10 * 1000);
		mDBHelper = DatabaseHelper.getInstance();
		mHandler = new Handler();
		this.info = info;
	}

	public PassengerInfo getInfo() {
		return info;
	}

	public void start() {
		// Clears any refresh that is already scheduled, so calling start twice does not leave two
		// timed refresh chains pending.
		mHandler.removeCallbacksAndMessages(null);
		getAccessToken(); // 定时更新access token
	}

	public void stop() {
		// Cancels only scheduled refreshes; a token request already in flight can still schedule a
		// new one when its reply arrives.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 获取access token
	 */
	public void getAccessToken() {
		RequestParams params = new RequestParams();
		params.add("token", "TOKEN_PLACEHOLDER");

		mHttpClient.get(TaxiUrls.ACCESS_TOKEN, params,
				new TextHttpResponseHandler() {
					// Re-entering getAccessToken makes a fresh request and handler, so each reply
					// schedules the next request and the refresh loops until stop clears it.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							getAccessToken();
						}
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						JsonObject jsonObj = new JsonParser()
								.parse(responseString).getAsJsonObject();

						// Expires_In is in seconds: 7200 schedules the next refresh after 7 200
						// 000 ms, while a false Success retries after 5 s.
						if (jsonObj.get("Success").getAsBoolean()) {
							// 获取Access_Token
							accessToken = jsonObj.get("Access_Token")
									.getAsString();
							// 获取Expires_In
							int expires = jsonObj.get("Expires_In").getAsInt();
							mHandler.postDelayed(r, expires * 1000L);
						} else {
							// 5s后重试
							mHandler.postDelayed(r, 5 * 1000);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 5s后重试
						mHandler.postDelayed(r, 5 * 1000);
					}

					@Override
					public void onUserException(Throwable error) {
						// 应答不是预期的JSON, 5s后重试
						mHandler.postDelayed(r, 5 * 1000);
					}
				});
	}

	/**
	 * 查找出租车
	 */
	public void searchTaxi(double lng, double lat,
			final AsyncCallbackHandler callback) {
		// TransformGps returns the pair as [lat, lng], which is why index 1 is sent as lng and
		// index 0 as lat.
		double[] coor = TransformGps.fromBaiduToMars(lat, lng);
		RequestParams params = new RequestParams();
		params.put("lng", coor[1]);
		params.put("lat", coor[0]);

		mHttpClient.get(TaxiUrls.CALL_TAXI, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						SearchTaxiResponse response = JsonUtil.fromJson(
								responseString, SearchTaxiResponse.class);
						// A reply that JsonUtil cannot parse into SearchTaxiResponse yields null
						// and is reported as a failure.
						if (response != null) {
							// Converts each returned taxi position from GPS back to Baidu
							// coordinates in place, so the list passed on matches the caller's
							// map.
							for (TaxiStateInfo info : response.getList()) {
								double[] coor = TransformGps.fromGPSToBaidu(
										info.getLatitude(), info.getLongitude());
								info.setLatitude((float) coor[0]);
								info.setLongitude((float) coor[1]);
							}
							callback.onSuccess(0, response.getList());
						} else {
							callback.onFailure(0, "operation failed");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// responseString is the body of the failed request and may be null, for
						// example after a timeout.
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 打车
	 */
	public void callTaxi(boolean appoint, Double onLng, Double onLat,
			String onAddr, Double offLng, Double offLat, String offAddr,
			Date time, int tip, final AsyncCallbackHandler callback) {
		RequestParams params = new RequestParams();
		params.put("accessToken", accessToken);
		params.put("passenger", info.getName());
		params.put("phoneNum", info.getPhone());
		params.put("onAddress", onAddr);
		// onLat and onLng are unboxed here, so both must be non-null; only the drop-off point is
		// optional.
		double[] onCoords = TransformGps.fromBaiduToGPS(onLat, onLng);
		params.put("onLng", onCoords[1]);
		params.put("onLat", onCoords[0]);
		// The drop-off is sent only when all three parts are present; if any one is null, none of
		// them is sent.
		if (offLng != null && offLat != null && offAddr != null) {
			params.put("offAddress", offAddr);
			double[] offCoords = TransformGps.fromBaiduToGPS(offLat, offLng);
			params.put("offLng", offCoords[1]);
			params.put("offLat", offCoords[0]);
		}
		params.put("radius", 1000);
		params.put("telCallCost", tip);
		// 1 marks an appointment, 0 an immediate call.
		params.put("tcType", appoint ? 1 : 0);
		params.put("useTime", DateFormat.format("yyyy/MM/dd kk:mm:ss", time));

		mHttpClient.get(TaxiUrls.CALL_TAXI, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						CallTaxiResponse response = JsonUtil.fromJson(
								responseString, CallTaxiResponse.class);
						// Three outcomes: an unparsable reply, a refusal carrying the server's
						// message, or success passing the new order id as a long.
						if (response == null) {
							callback.onFailure(0, "operation failed");
						} else if (!response.isSuccess()) {
							callback.onFailure(0, response.getMsg());
						} else {
							long orderId = response.getOrderId();
							callback.onSuccess(0, orderId);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 查询已派单出租车数量
	 */
	public void querySendTaxiCount(long orderId,
			final AsyncCallbackHandler callback) {
		// orderId is the value that callTaxi's success callback delivered.
		RequestParams params = new RequestParams();
		params.put("accessToken", accessToken);
		params.put("orderNo", orderId);

		mHttpClient.get(TaxiUrls.QUERY_SEND_TAXI_COUNT, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						SendTaxiCountResponse response = JsonUtil.fromJson(
								responseString, SendTaxiCountResponse.class);
						if (response == null) {
							callback.onFailure(0, "operation failed");
						} else {
							callback.onSuccess(0, response.getCount());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 查询抢单结果
	 * 
	 * @param orderId
	 */
	public void queryCallTaxiResult(long orderId,
			final AsyncCallbackHandler callback) {
		RequestParams params = new RequestParams();
		params.put("accessToken", accessToken);
		params.put("orderNo", orderId);

		mHttpClient.get(TaxiUrls.QUERY_CALL_TAXI_RESULT, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						CallTaxiResult result = JsonUtil.fromJson(
								responseString, CallTaxiResult.class);
						if (result == null) {
							callback.onFailure(0, "operation failed");
						} else {
							// Converts the assigned taxi's position back to Baidu coordinates, the
							// same way searchTaxi does.
							double[] coor = TransformGps.fromGPSToBaidu(
									result.getLatitude(), result.getLongitude());
							result.setLatitude((float) coor[0]);
							result.setLongitude((float) coor[1]);
							callback.onSuccess(0, result);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 取消订单
	 * 
	 * @param orderId
	 */
	public void cancelTaxi(long orderId, final AsyncCallbackHandler callback) {
		RequestParams params = new RequestParams();
		params.put("accessToken", accessToken);
		params.put("orderNo", orderId);

		mHttpClient.get(TaxiUrls.CANCEL_TAXI, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						CancelTaxiResponse response = JsonUtil.fromJson(
								responseString, CancelTaxiResponse.class);
						// Both an unparsable reply and a false result count as failure; success
						// carries no data.
						if (response == null || !response.getResult()) {
							callback.onFailure(0, "operation failed");
						} else {
							callback.onSuccess(0, null);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 获取出租车位置
	 * 
	 * @param orderId
	 */
	public void queryTaxiLocation(long orderId,
			final AsyncCallbackHandler callback) {
		RequestParams params = new RequestParams();
		params.put("accessToken", accessToken);
		params.put("orderNo", orderId);

		mHttpClient.get(TaxiUrls.QUERY_TAXI_LOCATION, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// The reply parses as a single TaxiStateInfo, whose position is converted
						// like the search results.
						TaxiStateInfo info = JsonUtil.fromJson(responseString,
								TaxiStateInfo.class);
						if (info == null) {
							callback.onFailure(0, "operation failedx");
						} else {
							double[] coor = TransformGps.fromGPSToBaidu(
									info.getLatitude(), info.getLongitude());
							info.setLatitude((float) coor[0]);
							info.setLongitude((float) coor[1]);
							callback.onSuccess(0, info);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						callback.onFailure(0, responseString);
					}
				});
	}

	/**
	 * 获取出租车叫车记录
	 */
	public List<TaxiHistoryRecord> queryTaxiHistoryRecords() {
		// Reads every stored record, with no filtering or ordering applied here.
		RuntimeExceptionDao<TaxiHistoryRecord, Long> dao = mDBHelper
				.getRuntimeExceptionDao(TaxiHistoryRecord.class);
		return dao.queryForAll();
	}

	/**
	 * 保存出租车叫车记录
	 * 
	 * @param record
	 */
	public void saveTaxiHistoryRecord(TaxiHistoryRecord record) {
		RuntimeExceptionDao<TaxiHistoryRecord, Long> dao = mDBHelper
				.getRuntimeExceptionDao(TaxiHistoryRecord.class);
		// Inserts the record if its id is new; otherwise it overwrites the stored row.
		dao.createOrUpdate(record);
	}

	/**
	 * 更新出租车叫车记录状态
	 * 
	 * @param recordId
	 * @param state
	 */
	public void updateTaxiRecordState(long recordId, int state) {
		RuntimeExceptionDao<TaxiHistoryRecord, Long> dao = mDBHelper
				.getRuntimeExceptionDao(TaxiHistoryRecord.class);
		try {
			UpdateBuilder<TaxiHistoryRecord, Long> updateBuilder = dao
					.updateBuilder();
			// Changes only the state column of the row whose id matches; an unknown id changes
			// nothing.
			updateBuilder.updateColumnValue("state", state);
			updateBuilder.where().idEq(recordId);
			updateBuilder.update();
		} catch (Exception e) {

		}
	}

	/**
	 * 删除单条出租车叫车记录
	 * 
	 * @param recordId
	 */
	public void deleteTaxiHistoryRecord(long recordId) {
		RuntimeExceptionDao<TaxiHistoryRecord, Long> dao = mDBHelper
				.getRuntimeExceptionDao(TaxiHistoryRecord.class);
		// Deleting an id that isn't stored leaves the table unchanged.
		dao.deleteById(recordId);
	}

	/**
	 * 批量删除出租车叫车记录
	 * 
	 * @param recordIds
	 */
	public void deleteTaxiHistoryRecords(final List<Long> recordIds) {
		final RuntimeExceptionDao<TaxiHistoryRecord, Long> dao = mDBHelper
				.getRuntimeExceptionDao(TaxiHistoryRecord.class);
		// Runs all deletes through callBatchTasks so ORMLite can group them into one batch; an
		// empty list deletes nothing.
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Long id : recordIds) {
					dao.deleteById(id);
				}
				return null;
			}
		});
	}
}

/*
 * Runs as a sticky started service that keeps an advert token set on AdvertRestClient. Each start
 * cancels pending callbacks and fetches a server timestamp. On success, that timestamp and the
 * meta-data app id are signed through AuthUtil and posted to obtain the token. A failure at either
 * step reposts the service itself as a Runnable after two seconds, and run() restarts from the
 * timestamp, so a retry never skips it. A stored token schedules the same chain shortly before it
 * expires, and bound clients read tokenValid through the binder.
 */
package com.syvezo.advert.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.syvezo.advert.AdvertRestClient;
import com.syvezo.auth.AuthUtil;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.model.TokenRequest;
import com.syvezo.common.net.http.model.TokenResponse;
import com.syvezo.common.utils.Utils;

/**
 * description: i公交token获取服务
 * 每次获取一个新token前，都要先获取当前时间戳
 */
public class AdvertTokenService extends Service implements Runnable {
	
	private static final String URL_GET_TIMESTAMP = "timestamp";
	private static final String URL_ADVERT_TOKEN = "token";
	
	/**
	 * Server time set by getTimestamp, then read by getAdvertToken to build and sign the token
	 * request.
	 */
	private long timestamp;
	
	private IBinder binder = new AdvertTokenBinder();
	
	/**
	 * False before the first token, while a token request is pending and after one fails; true
	 * once a token has been stored.
	 */
	private boolean tokenValid = false;
	
	private String appid;
	
	private Handler mHandler = new Handler();
	
	public AdvertTokenService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appid = Utils.getMetaDataValue(WaybookApp.getInstance(), "SYVEZO_APPID", "");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Drops any scheduled retry or refresh, so a repeated start does not leave an extra timed
		// chain beside the new one.
		mHandler.removeCallbacks(this);
		getTimestamp();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(this);
		// Nulled so that request callbacks arriving after destroy see null and schedule nothing.
		mHandler = null;
		super.onDestroy();
	}

	public class AdvertTokenBinder extends Binder {
		public AdvertTokenService getService() {
			return AdvertTokenService.this;
		}
	}
	
	public boolean isTokenValid() {
		return tokenValid;
	}
	
	public void getTimestamp() {
		String absoluteUrl = AdvertRestClient.getAdvertRestUrl(URL_GET_TIMESTAMP);
		
		AdvertRestClient.get(absoluteUrl, new WBHttpResponseHandler(JsonObject.class) {
			@Override
			public void onSuccess(Object response) {
				JsonObject result = (JsonObject)response;
				timestamp = result.get("timestamp").getAsLong();
				
				getAdvertToken();
			}

			@Override
			public void onFailure(Throwable error, String response) {
				// Retries the whole chain, timestamp first, after 2 s, because run() re-enters
				// getTimestamp. After destroy nothing is retried.
				if (mHandler != null) {
					mHandler.postDelayed(AdvertTokenService.this, 2 * 1000);
				}
			}
		});
	}
	
	/**
	 * 获取广告令牌
	 */
	public void getAdvertToken() {
		tokenValid = false;
		String absoluteUrl = AdvertRestClient.getAdvertRestUrl(URL_ADVERT_TOKEN);
		
		String authsign = AuthUtil.getAuthSign(timestamp, appid);
		TokenRequest request = new TokenRequest(appid, timestamp, authsign);
		
		AdvertRestClient.post(absoluteUrl, request, new WBHttpResponseHandler(TokenResponse.class) {
			@Override
			public void onSuccess(Object result) {
				tokenValid = true;
				TokenResponse response = (TokenResponse)result;
				
				AdvertRestClient.setToken(response.getToken());
				
				// Without expires no refresh is scheduled, so the token stays until the next
				// start. After destroy none is scheduled either.
				if (response.getExpires() != null && mHandler != null) {
					// Expires is scaled by 1000 to milliseconds, and the refresh runs 5 s early
					// when the delay allows it: 3600 gives 3,595,000 ms, while 4 stays 4000 ms.
					long delay = response.getExpires() * 1000;
					
					if (delay > 5 * 1000) {
						delay = delay - 5 * 1000;
					}
					mHandler.postDelayed(AdvertTokenService.this, delay);
				}
			}

			@Override
			public void onFailure(Throwable error, String response) {
				if (mHandler != null) {
					mHandler.postDelayed(AdvertTokenService.this, 2 * 1000);
				}
			}
		});
	}

	@Override
	public void run() {
		getTimestamp();
	}
}

/*
 * Background service that keeps an app token fresh. It fetches a server timestamp, signs it with
 * the app id, posts a token request, and installs the returned token as a header on
 * UserRestClient. A success schedules the next round shortly before expiry, and any failure
 * retries after 2 seconds. Both cases work by posting the service itself, as a Runnable, to
 * mHandler. Clients bind to get the instance and can poll isTokenValid.
 */
package com.syvezo.user.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.syvezo.auth.AuthUtil;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.model.TokenRequest;
import com.syvezo.common.net.http.model.TokenResponse;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.rest.UserRestClient;

public class UserTokenService extends Service implements Runnable {

	//客户端 URL
    private final static String URL_GET_TIMESTAMP = "timestamp";
    private final static String URL_APP_TOKEN = "token";

    private String appid;
    private long timestamp;
    private boolean tokenValid = false;
    private IBinder binder = new UserTokenBinder();
    private Handler mHandler = new Handler();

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
		// Drops any pending retry or refresh so that repeated start commands do not run parallel
		// chains.
		mHandler.removeCallbacks(this);
		getTimestamp();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(this);
		// Set to null so callbacks that arrive after destruction see null and schedule nothing.
		mHandler = null;
		super.onDestroy();
	}

	public boolean isTokenValid() {
		return tokenValid;
	}
	
	public void getTimestamp() {
		String url = UserRestClient.getAbsoluteUrl(CityManager.getInstance().getServer(), URL_GET_TIMESTAMP);
		UserRestClient.get(url, new WBHttpResponseHandler(JsonObject.class) {
			@Override
			public void onSuccess(Object result) {
				// The token request needs this timestamp, so it is made only after the timestamp
				// arrives.
				timestamp = ((JsonObject) result).get("timestamp").getAsLong();
				getRestToken();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (mHandler != null) {
					mHandler.postDelayed(UserTokenService.this, 2000);
				}
			}
		});
	}
	
	public void getRestToken() {
		// Cleared first so isTokenValid reads false while the request is in flight or after it
		// fails.
		tokenValid = false;
		String url = UserRestClient.getAbsoluteUrl(CityManager.getInstance().getServer(), URL_APP_TOKEN);
		String sign = AuthUtil.getAuthSign(timestamp, appid);
		TokenRequest request = new TokenRequest(appid, timestamp, sign);
		UserRestClient.post(url, request, new WBHttpResponseHandler(TokenResponse.class) {
			@Override
			public void onSuccess(Object result) {
				tokenValid = true;
				TokenResponse response = (TokenResponse) result;
				UserRestClient.setToken(response.getToken());
				if (response.getExpires() != null && mHandler != null) {
					// Expiry is in seconds, and the refresh runs 5 s early when it can. For
					// example, 3600 gives 3,595,000 ms, while an expiry of 5 or less is used
					// unchanged. With no expiry, no refresh is scheduled.
					long delay = response.getExpires() * 1000;
					if (delay > 5000l) {
						delay -= 5000l;
					}
					mHandler.postDelayed(UserTokenService.this, delay);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (mHandler != null) {
					mHandler.postDelayed(UserTokenService.this, 2000);
				}
			}
		});
	}

	@Override
	public void run() {
		getTimestamp();
	}
	
    public class UserTokenBinder extends Binder {  
        public UserTokenService getService() {  
            return UserTokenService.this;  
        }  
    }  
}

/*
 * Keeps a REST token current for the shared HTTP client by running a loop. It fetches the server
 * timestamp, signs it with the app id to request a token, and sets the token as a header on
 * WBHttpRestClient. It then schedules itself to start again shortly before the token expires. Any
 * failed step retries the whole loop after two seconds. The service is its own Runnable, so
 * removing callbacks for this cancels any pending retry or refresh. Bound clients can read
 * isTokenValid through the binder.
 */
package com.syvezo.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.syvezo.auth.AuthUtil;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.net.http.model.TokenRequest;
import com.syvezo.common.net.http.model.TokenResponse;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;

public class RestTokenService extends Service implements Runnable{

    private static final String URL_GET_TIMESTAMP = "timestamp";
    private static final String URL_APP_TOKEN = "token";
    private Handler mHandler;
    private String appid;

    private long timestamp;

    private IBinder binder = new RestTokenBinder();
    private boolean tokenValid = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class RestTokenBinder extends Binder {
        public RestTokenService getService() {
            return RestTokenService.this;
        }
    }

    public RestTokenService() {
        // The Handler is created with the service object and posts run() on that thread's looper.
        mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The app id comes from the manifest meta-data key SYVEZO_APPID and is used for every
        // token signature.
        this.appid = Utils.getMetaDataValue(WaybookApp.getInstance(),"SYVEZO_APPID","");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping a pending run first keeps a repeated start from leaving two refresh loops
        // scheduled.
        mHandler.removeCallbacks(this);
        getTimestamp();
        // START_STICKY asks the system to restart the service after it is killed. The restart
        // calls this method again, which restarts the loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(this);
        // Callbacks still in flight check for null, so after destruction they stop scheduling
        // further refreshes.
        mHandler = null;
        super.onDestroy();
    }

    /**
     * @return the tokenValid
     */
    public boolean isTokenValid() {
        return tokenValid;
    }

    public void getTimestamp() {
        String server = CityManager.getInstance().getServer("bus", WBHttpRestClient.SERVER_HTTP);
        String url = WBHttpRestClient.getAbsoluteUrl(server, URL_GET_TIMESTAMP);
        WBHttpRestClient.get(url, new WBHttpResponseHandler(JsonObject.class) {
            @Override
            public void onSuccess(Object obj) {
                // The timestamp is kept in a field because getRestToken reads it for both the
                // signature and the request body.
                timestamp = ((JsonObject)obj).get("timestamp").getAsLong();
                getRestToken();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                if (mHandler != null) {
                    mHandler.postDelayed(RestTokenService.this, 2000);
                }
            }
        });
    }


    public void getRestToken() {
        // The flag stays false from the start of a request until a token arrives, and a failed
        // request leaves it false.
        tokenValid = false;
        String server = CityManager.getInstance().getServer("bus", WBHttpRestClient.SERVER_HTTP);
        String tokenUrl = WBHttpRestClient.getAbsoluteUrl(server, URL_APP_TOKEN);
        String sign = AuthUtil.getAuthSign(timestamp, appid);
        TokenRequest tokenRequest = new TokenRequest(appid, timestamp, sign);
        WBHttpRestClient.post(tokenUrl, tokenRequest, new WBHttpResponseHandler(TokenResponse.class) {
            @Override
            public void onSuccess(Object obj) {
                tokenValid = true;
                TokenResponse response = (TokenResponse) obj;
                WBHttpRestClient.setToken(response.getToken());
                if (response.getExpires() != null && mHandler != null) {
                    // Expires is in seconds. For 3600 the next refresh runs after 3,595,000 ms,
                    // while a value of 5 or less is used without shortening. If expires is null,
                    // no refresh is scheduled until the service is started again.
                    long delay = response.getExpires() * 1000;
                    if(delay > 5000) delay -= 5000;
                    mHandler.postDelayed(RestTokenService.this, delay);    //提前5秒获取token
                }
            }


            @Override
            public void onFailure(Throwable throwable, String responseString) {
                if (mHandler != null) {
                    mHandler.postDelayed(RestTokenService.this, 2000);
                }
            }
        });
    }

    @Override
    public void run() {
        getTimestamp();
    }
}

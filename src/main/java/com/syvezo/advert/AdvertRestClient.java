/*
 * Holds one async and one blocking HTTP client for the advert server, both with a 10-second
 * timeout and the same token header. It builds request URLs by prefixing a relative path with a
 * debug or configured base. Both post methods send the parameter as a UTF-8 JSON body.
 */
package com.syvezo.advert;

import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class AdvertRestClient {
	/**
	 * In milliseconds, as AsyncHttpClient.setTimeout expects.
	 */
	public static final int HTTP_TIMEOUT = 10000;
	
	private static final String ADVERT_DEFAULT_URL = "http://ads.example/rest/";
	private static final String DEBUG_BASE_URL = "http://192.168.12.153:8080/rest/";
	
	public static String QUERY_ALL_ADVERTS = "ads/%d/%d/all/all";
	public static String UPLOAD_DEVICE_INFO = "device/add";
	public static String UPLOAD_ADVERT_BROWSE = "stat/views";
	public static String UPLOAD_ADVERT_CLICK = "stat/clicks";
	

	/**
	 * Read once at class load, unlike the DEBUG flag, which getAdvertRestUrl reads on every call.
	 */
	private static String mBaseUrl = (String) Utils.getStaticProperty("com.syvezo.AppConfig",
			"ADVERT_BASE_URL", ADVERT_DEFAULT_URL);
	
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static SyncHttpClient syncClient;
	private static final String FIELD_TOKEN = "token";
	static {
		client.setTimeout(HTTP_TIMEOUT);
		syncClient = new SyncHttpClient();
		syncClient.setTimeout(HTTP_TIMEOUT);
	}

	public static void setToken(String token) {
		// Both clients get the header, so requests sent through either one carry the token.
		client.addHeader(FIELD_TOKEN, token);
		syncClient.addHeader(FIELD_TOKEN, token);
	}

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, responseHandler);
	}

	public static void post(String url, Object param,
			AsyncHttpResponseHandler responseHandler) {
		try {
			StringEntity entity = new StringEntity(JsonUtil.toJson(param),
					HTTP.UTF_8);
			entity.setContentType("application/json");
			client.post(null, url, entity, "application/json;charset=utf-8",
					responseHandler);
		} catch (UnsupportedEncodingException e) {
			// On encoding failure the handler's onFailure is called directly on the calling
			// thread, with status -1, no headers and no body.
			responseHandler.onFailure(-1, null, null, new Throwable(
					"Unsupport encoding"));
		}
	}
	
	/**
	 * SyncHttpClient runs the request on the calling thread, so the handler's callbacks finish
	 * before this returns; on Android's main thread this would raise NetworkOnMainThreadException.
	 */
	public static void syncGet(String url, AsyncHttpResponseHandler responseHandler) {
		syncClient.get(url, responseHandler);
	}

	public static void syncPost(String url, Object param,
			AsyncHttpResponseHandler responseHandler) {
		try {
			StringEntity entity = new StringEntity(JsonUtil.toJson(param),
					HTTP.UTF_8);
			entity.setContentType("application/json");
			syncClient.post(null, url, entity, "application/json;charset=utf-8",
					responseHandler);
		} catch (UnsupportedEncodingException e) {
			responseHandler.onFailure(-1, null, null, new Throwable(
					"Unsupport encoding"));
		}
	}
	
	/**
	 * When the DEBUG flag is true the debug base wins over the configured one; either way
	 * "device/add" becomes that base followed by "device/add".
	 */
	public static String getAdvertRestUrl(String relativeUrl) {
		boolean isDebug = (Boolean) Utils.getStaticProperty("com.syvezo.AppConfig", "DEBUG", true);
		return (isDebug ? DEBUG_BASE_URL : mBaseUrl) + relativeUrl;
	}
}

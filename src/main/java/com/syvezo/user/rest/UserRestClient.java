/*
 * Wraps two shared loopj HTTP clients, one asynchronous and one synchronous, behind static helpers
 * for GET, DELETE, JSON POST/PUT and multipart file upload. Each helper picks its client from the
 * response handler's synchronous-mode flag, so one call site works in either mode. Headers set
 * through setSessionId and setToken go onto both clients and are sent with every later request.
 * Full URLs come from getAbsoluteUrl, which switches to a fixed plain-HTTP debug host when the app
 * config's DEBUG flag is on.
 */
package com.syvezo.user.rest;

import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class UserRestClient {
	public final static String CENTER_SERVER_IP = "www.transit-portal.example";
	public final static String DEBUG_SERVER_IP = "10.40.250.123:8080";
	public final static String DEFAULT_SERVER_IP = "www.transit-portal.example";
	private final static String BASE_URL = "/server-ue2/rest/"; // 可变ip
	private final static String DEBUG_URL = "/server-ue/rest/"; // 固定调试ip
	/**
	 * Milliseconds, so both clients give up after 10 seconds.
	 */
	public static final int HTTP_TIMEOUT = 10 * 1000;
	private static AsyncHttpClient client;
	private static SyncHttpClient syncClient;
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	public static final int SERVER_HTTP = 0;
	public static final int SERVER_UDP = 1;
	
	private static final String FIELD_SESSION_ID = "session-id";
	private static final String FIELD_TOKEN = "token";
	
	static {
		// Runs once when the class loads, so both clients exist before any helper or header setter
		// touches them.
		initAsyncHttpClient();
		initSyncHttpClient();
	}

	private static void initAsyncHttpClient() {
		client = new AsyncHttpClient();
		client.setTimeout(HTTP_TIMEOUT);
	}

	private static void initSyncHttpClient() {
		syncClient = new SyncHttpClient();
		syncClient.setTimeout(HTTP_TIMEOUT);
	}

	/**
	 * SyncHttpClient extends AsyncHttpClient, so either can be returned; both share the same
	 * timeout and headers.
	 */
	private static AsyncHttpClient getAsyncHttpClient(boolean syncMode) {
		return syncMode ? syncClient : client;
	}

	/**
	 * Stored on both clients so requests carry the session id whichever mode their handler uses.
	 */
	public static void setSessionId(String value) {
		client.addHeader(FIELD_SESSION_ID, value);
		syncClient.addHeader(FIELD_SESSION_ID, value);
	}
	
	public static void setToken(String token) {
		client.addHeader(FIELD_TOKEN, token);
		syncClient.addHeader(FIELD_TOKEN, token);
	}

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = getAsyncHttpClient(responseHandler .getUseSynchronousMode());
		client.get(url, responseHandler);
	}

	public static void post(String url, Object param, AsyncHttpResponseHandler responseHandler) {
		StringEntity entity;
		try {
			// The body is the JSON form of param. An encoding failure is not thrown; it is
			// reported through the handler's onFailure with status -1, so callers handle a single
			// failure path.
			entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
			entity.setContentType("application/json");
			AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
			client.post(null, url, entity, "application/json;charset=utf-8", responseHandler);
		} catch (UnsupportedEncodingException e) {
			responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
		}

	}

	public static void put(String url, Object param,
			AsyncHttpResponseHandler responseHandler) {
		StringEntity entity;
		try {
			entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
			entity.setContentType("application/json");
			AsyncHttpClient client = getAsyncHttpClient(responseHandler
					.getUseSynchronousMode());
			client.put(null, url, entity, "application/json;charset=utf-8",
					responseHandler);
		} catch (UnsupportedEncodingException e) {
			responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
		}
	}

	public static void delete(String url,
			AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = getAsyncHttpClient(responseHandler
				.getUseSynchronousMode());
		client.delete(url, responseHandler);
	}

	/**
	 * Sends the file at path as multipart form data under the field name "file". new File never
	 * throws here; the FileNotFoundException comes from RequestParams.put when the file is
	 * missing, and it becomes an onFailure with status -1.
	 */
	public static void postFile(String url, String path,
			AsyncHttpResponseHandler responseHandler) {
		File file;
		try {
			file = new File(path);
			RequestParams requestParams = new RequestParams();
			requestParams.put("file", file);

			getAsyncHttpClient(responseHandler.getUseSynchronousMode()).post(
					null, url, requestParams, responseHandler);
		} catch (FileNotFoundException e) {
			responseHandler.onFailure(-1, null, null, new Throwable("file not found"));
		}
	}

	/**
	 * Always uses syncClient, whatever mode the handler is in.
	 */
	public static void syncGet(String url,
			AsyncHttpResponseHandler responseHandler) {
		syncClient.get(url, responseHandler);
	}

	public static void syncPost(String url, Object param,
			AsyncHttpResponseHandler responseHandler) {
		StringEntity entity;
		try {
			entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
			entity.setContentType("application/json");
			syncClient.post(null, url, entity,
					"application/json;charset=utf-8", responseHandler);
		} catch (UnsupportedEncodingException e) {
			responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
		}
	}

	public static String getAbsoluteUrl(String server, String relativeUrl) {
		if ((Boolean) Utils.getStaticProperty("com.syvezo.AppConfig", "DEBUG", false)) {
			return HTTP_PREFIX + DEBUG_SERVER_IP + DEBUG_URL + relativeUrl;
		}
		return HTTPS_PREFIX + server + BASE_URL + relativeUrl;
	}
}

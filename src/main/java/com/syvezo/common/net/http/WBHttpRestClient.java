/*
 * Holds two shared HTTP clients, one asynchronous and one synchronous, each built once in the
 * static initializer with a 30-second timeout. GET, POST, PUT, DELETE and upload requests go
 * through whichever client matches the handler's synchronous mode. Session id and token headers
 * are added to both clients, so every later request carries them in either mode. JSON bodies come
 * from JsonUtil. getAbsoluteUrl builds request URLs and uses the app's DEBUG flag to choose
 * between a plain-HTTP debug host and an HTTPS server.
 */
package com.syvezo.common.net.http;

import android.graphics.Bitmap;

import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;

public class WBHttpRestClient {

    /**
     * Callers pass this as the second argument of CityManager's getServer to pick a server entry.
     */
    public static final int SERVER_HTTP = 0;
    public static final int SERVER_UDP = 1;
    /**
     * The value is in milliseconds and is applied to both clients.
     */
    public static final int HTTP_TIMEOUT = 30 * 1000;
    public static final String DEFAULT_SERVER_IP = "www.transit-server.example";
    public static final String CENTER_SERVER_IP = "www.transit-server.example";
    public static final String DEBUG_SERVER_IP = "10.40.250.123:8080";
    private static final String DEBUG_URL = "/server-ue/rest/";
    private static final String BASE_URL = "/server-ue2/rest/";
    private static final String FIELD_SESSION_ID = "session-id";
    private static final String FIELD_TOKEN = "token";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static AsyncHttpClient client;
    private static SyncHttpClient syncClient;

    static {
        // This runs at class load, so client and syncClient exist before any static method uses
        // them. setSessionId and setToken depend on this.
        initAsyncHttpClient();
        initSyncHttpClient();
    }

    private static void initAsyncHttpClient() {
        client = new AsyncHttpClient();
        client.setTimeout(HTTP_TIMEOUT);
        // system trust store with standard hostname checks
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
    }

    private static void initSyncHttpClient() {
        syncClient = new SyncHttpClient();
        syncClient.setTimeout(HTTP_TIMEOUT);
        // system trust store with standard hostname checks
        syncClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
    }

    /**
     * SyncHttpClient is a subclass of AsyncHttpClient, so either can be returned. A handler in
     * synchronous mode gets the client that runs the request on the calling thread.
     */
    private static AsyncHttpClient getAsyncHttpClient(boolean syncMode) {
        return syncMode ? syncClient : client;

    }

    /**
     * Headers are set on the shared clients, so they apply to all later requests in both modes,
     * not only the next one.
     */
    public static void setSessionId(String sessionId) {
        client.addHeader(FIELD_SESSION_ID, sessionId);
        syncClient.addHeader(FIELD_SESSION_ID, sessionId);
    }

    public static void setToken(String token) {
        client.addHeader(FIELD_TOKEN, token);
        syncClient.addHeader(FIELD_TOKEN, token);
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
        client.get(url, responseHandler);
    }


    public static void post(String url, Object param, AsyncHttpResponseHandler responseHandler) {
        try {
            // The parameter object is serialized to JSON and encoded as UTF-8. An encoding failure
            // is not thrown; it is reported to the handler with status -1 and no headers or body.
            StringEntity entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
            entity.setContentType( "application/json");
            AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
            client.post(null, url, entity, "application/json;charset=utf-8", responseHandler);
        } catch (UnsupportedEncodingException e) {
            responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
        }
    }

    public static void put(String url, Object param, AsyncHttpResponseHandler responseHandler) {
        try {
            StringEntity entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
            entity.setContentType( "application/json");
            AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
            // The body is built the same way as in post and is sent with PUT.
            client.put(null, url, entity, "application/json;charset=utf-8", responseHandler);
        } catch (UnsupportedEncodingException e) {
            responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
        }
    }

    public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
        client.delete(url, responseHandler);
    }

    public static void postFile(String url, String filePath, AsyncHttpResponseHandler responseHandler) {
        try {
            File file = new File(filePath);
            RequestParams requestParams = new RequestParams();
            // The file is sent as multipart form data under the field name "file". A missing file
            // is reported through onFailure with status -1.
            requestParams.put("file", file);
            AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
            client.post(null, url, requestParams, responseHandler);
        } catch (FileNotFoundException e) {
            responseHandler.onFailure(-1, null, null, new Throwable("file not found"));
        }
    }

    public static void postBitmap(String url, String bitmapPath, AsyncHttpResponseHandler responseHandler) {
        Bitmap bitmap = Utils.getBitmapFromFile(new File(bitmapPath), 480, 800);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is loaded through Utils.getBitmapFromFile and re-encoded in memory as JPEG at
        // quality 80. The bitmap is recycled once its bytes are in the buffer, so the upload
        // carries the recompressed copy, not the original file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bitmap.recycle();
        InputStream in = new ByteArrayInputStream(bos.toByteArray());
        RequestParams requestParams = new RequestParams();
        // The stream is posted as the multipart field "file" with the name "image.jpg", whatever
        // the source file is called.
        requestParams.put("file", in, "image.jpg");
        AsyncHttpClient client = getAsyncHttpClient(responseHandler.getUseSynchronousMode());
        client.post(null, url, requestParams, responseHandler);
    }


    /**
     * Unlike get, this always uses syncClient, whatever mode the handler reports; syncPost does
     * the same.
     */
    public static void syncGet(String url, AsyncHttpResponseHandler responseHandler) {
        syncClient.get(url, responseHandler);
    }

    public static void syncPost(String url, Object param, AsyncHttpResponseHandler responseHandler) {
        try {
            StringEntity entity = new StringEntity(JsonUtil.toJson(param), "UTF-8");
            entity.setContentType( "application/json");
            syncClient.post(null, url, entity, "application/json;charset=utf-8", responseHandler);
        } catch (UnsupportedEncodingException e) {
            responseHandler.onFailure(-1, null, null, new Throwable("Unsupport encoding"));
        }
    }

    public static String getAbsoluteUrl(String server, String relativeUrl) {
        // Reads the static DEBUG field of com.syvezo.AppConfig through Utils, with false as the
        // default.
        Boolean isDebug = (Boolean) Utils.getStaticProperty("com.syvezo.AppConfig", "DEBUG", false);
        if (isDebug) {
            return HTTP_PREFIX + DEBUG_SERVER_IP + DEBUG_URL + relativeUrl;
        } else {
            return HTTPS_PREFIX + server + BASE_URL + relativeUrl;
        }
    }

}

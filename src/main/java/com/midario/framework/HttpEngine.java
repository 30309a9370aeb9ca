/*
 * Sends HTTP POST requests with Apache HttpClient and reports each outcome as a Hashtable keyed by
 * the Key_ constants: status code, error text, response headers and raw body bytes. The map
 * overload URL-encodes its pairs into a form string and passes that to the string overload. The
 * byte-array overload posts the bytes exactly as given. Every call builds a new client whose
 * connect and read timeouts both equal Time_Out. Failures are caught and written into the returned
 * map instead of being thrown.
 */
package com.midario.framework;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpEngine {
    
    /**
     * Keys of the result table: respCode holds an Integer (-1 when no status line was read),
     * respErrMsg a String, respHeaders a Header[] and respData a byte[].
     */
    public  static  final   String  Key_RespCode    = "respCode";
    public  static  final   String  Key_RespErrMsg  = "respErrMsg";
    public  static  final   String  Key_RespHeaders = "respHeaders";
    public  static  final   String  Key_RespData    = "respData";
    

    /**
     * Joins pairs as name=value separated by "&", encoding only the values as UTF-8, so {q:"a b"}
     * becomes "q=a+b". Hashtable iteration order is unspecified, so the order of the pairs is not
     * fixed. Any exception here, such as a null value, makes this overload return null, while the
     * other overloads always return a map.
     */
    public static Hashtable<String, Object> post(String host, Hashtable<String, String> headers, Hashtable<String, String> params,int Time_Out) {
        try {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            
            StringBuffer sb = new StringBuffer();
            
            while(it.hasNext()){
                Map.Entry<String, String> e = it.next();
                
                String name = e.getKey();
                String value = e.getValue();
                
                // Puts the separator only between pairs, so the string never starts with "&".
                if (sb.length() > 0) sb.append("&");
                sb.append(name + "=" + URLEncoder.encode(value, "UTF-8"));
            }
            return post(host, headers, sb.toString(),Time_Out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A 200 or 206 reply stores headers and body next to respCode; any other status stores only
     * respCode. An exception stores the status reached so far, which is -1 if execute never
     * returned, together with the exception text.
     */
    public static Hashtable<String, Object> post(String host, Hashtable<String, String> headers, String params,int Time_Out) {

        Hashtable<String,Object> resp   = new Hashtable<String,Object>();
        int    httpStatusCode = -1;
        try {
        	BasicHttpParams httpParameters = new BasicHttpParams();

        	// Set the timeout in milliseconds until a connection is established.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, Time_Out);
        	// Set the default socket timeout (SO_TIMEOUT) // in milliseconds
        	// which is the timeout for waiting for data.
        	HttpConnectionParams.setSoTimeout(httpParameters, Time_Out);
        	
        	
        	
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(host);
            if (headers != null && !headers.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    String name = e.getKey();
                    String value = e.getValue();
                    
                    httppost.addHeader(name, value);
                }
            }

            // With a null or empty string, the request is sent with no body and no signature
            // header.
            if (!TextUtils.isEmpty(params)) {


		        	 HPLog.i("post", "host: " + host);
		        	 
		       	     HPLog.i("post", "params: " + params);
                    
                    // Only hosts whose URL contains "/secure/" are signed, and SecureManager.mac
                    // runs over the same form string that is sent as the body, so the signature
                    // matches the bytes the server receives.
                    int idx = host.indexOf("/secure/");
                    if (idx >= 0) {

                        String signatures = SecureManager.getInstance().mac(params, null);
                        httppost.addHeader("X-HPSignature",signatures);
                    }

                    byte[] reqData = params.getBytes("UTF-8");
                    
                    ByteArrayEntity postcontent = new ByteArrayEntity(reqData);
                    httppost.setEntity(postcontent);
            }

            HttpResponse response = httpclient.execute(httppost);
            httpStatusCode = response.getStatusLine().getStatusCode();
            
            HPLog.i("postResp", "StatusCode: " + httpStatusCode);
            
            resp.put(Key_RespCode, httpStatusCode);
            // A 206 partial response is handled the same way as 200.
            if (httpStatusCode == 200||httpStatusCode == 206) {
                resp.put(Key_RespHeaders, response.getAllHeaders());
                HttpEntity entity = response.getEntity();

                byte[] cache = EntityUtils.toByteArray(entity);
                resp.put(Key_RespData, cache);
                
                
            }
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            resp.put(Key_RespCode, httpStatusCode);
            resp.put(Key_RespErrMsg, e.toString());
        }

        return resp;
    }

    /**
     * Callers must pass a non-null headers table, because its keys are printed before the later
     * null check. Unlike the string overload, this one rewrites a 200 or 206 status to respCode 0.
     * Any other status sets a fixed message tagged [FF2], and an exception sets a fixed message
     * tagged [FF0].
     */
    public static Hashtable<String, Object> post(String host, Hashtable<String, String> headers, byte[] params,int Time_Out) {

        
       	 	HPLog.i("请求的HEADER开始","请求的HEADER开始");
       	 	
            Set<String> key = headers.keySet();
          for (Iterator<String> it = key.iterator(); it.hasNext();) {
        	  String s = it.next();
        	  System.out.println(s + " = " + headers.get(s));
          }
            HPLog.i("请求的HEADER结束","请求的HEADER开始");
        
        Hashtable<String,Object> resp   = new Hashtable<String,Object>();
        int    httpStatusCode = -1;
        try {
        	BasicHttpParams httpParameters = new BasicHttpParams();

        	// Set the timeout in milliseconds until a connection is established.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, Time_Out);
        	// Set the default socket timeout (SO_TIMEOUT) // in milliseconds
        	// which is the timeout for waiting for data.
        	HttpConnectionParams.setSoTimeout(httpParameters, Time_Out);
        	
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httppost = new HttpPost(host);
            if (headers != null && !headers.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    String name = e.getKey();
                    String value = e.getValue();
                    httppost.addHeader(name, value);
                }
            }

            if (params!=null) {
                ByteArrayEntity postcontent = new ByteArrayEntity(params);
                
                httppost.setEntity(postcontent);

            }
        
            HttpResponse response = httpclient.execute(httppost);
            httpStatusCode = response.getStatusLine().getStatusCode();
            resp.put(Key_RespCode, httpStatusCode);
            if (httpStatusCode == 200||httpStatusCode == 206) {
                // Overwrites the HTTP code stored just above, so callers of this overload test for
                // 0 to detect success, not 200.
                resp.put(Key_RespCode,0);
                resp.put(Key_RespHeaders, response.getAllHeaders());

                byte[] cache = EntityUtils.toByteArray(response.getEntity());
                resp.put(Key_RespData, cache);
                
				// Decodes the body only for the log; the stored bytes stay unchanged.
				String respData = new String(cache, "UTF-8");
				HPLog.i("HttpEngine", "respData:" + respData);

            }
            else{
                resp.put(Key_RespCode, httpStatusCode);
                resp.put(Key_RespErrMsg, "系统繁忙，请稍后重新尝试[FF2]");
                
            }
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            resp.put(Key_RespCode, httpStatusCode);
            resp.put(Key_RespErrMsg, "网络不可用，请检查网络设置[FF0]");
            HPLog.d("error", httpStatusCode+"|"+e.getMessage());
            return resp;
        }

        return resp;
    }
    

}

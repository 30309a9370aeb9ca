/*
 * Runs the app's request/response protocol on top of HttpEngine. It resolves the target URL,
 * rewriting it for the CMWAP connection type, and builds X-HP request headers from values kept by
 * ClientEngine and from SecureManager's key exchange. After posting, it parses the X-HP response
 * headers back into static fields and stored values, decompresses the body when the response flags
 * it, and on the MALL path checks a CRC signature. State is shared through static fields, so
 * calculateAction or calculateUrl must run before treateReqHeader and the post, and
 * treateRspHeader must run before datatype or isDataCompress are read. doPost and doPostUrl hand
 * the work to ClientEngine.doThread and pass the result to the activity's callbackNetResponse.
 */
package com.midario.framework;

import android.text.TextUtils;

import com.midario.nfc.common.Constants;
import com.midario.nfc.common.POSTSERVER;
import com.midario.nfcatm.net.NFCConnector;

import de.enough.polish.util.ZipUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class HttpSFTConnector {

    private  final  static  String  HEADER_NAME_DATALENGTH     = "X-HPDataLength";
    private  final  static  String  HEADER_NAME_CONTENTTYPE    = "X-HPContentType";
    private  final  static  String  HEADER_NAME_COMPRESSED     = "X-HPCompressed";
    private  final  static  String  HEADER_NAME_IMEI           = "X-HPIMEI";
    private  final  static  String  HEADER_NAME_MAC            = "X-HPMAC";
    private  final  static  String  HEADER_NAME_Version        = "X-HPVersion";
    private  final  static  String  HEADER_NAME_CACHE          = "X-HPCache";
    private  final  static  String  HEADER_NAME_KEYEXCHANGE   = "X-HPKeyExchange";
    private  final  static  String  HEADER_NAME_SESSIONID      = "X-HPSessionID";
    public  final  static  String  HEADER_NAME_TerminalUserId  = "X-HPTerminalUserID";
    public  final  static  String  HEADER_NAME_SIGNATURE  = "X-HPSignature";
    

	/**
	 * Used by every post here, in milliseconds, for both the connect timeout and the read timeout.
	 */
	private  final  static  int    Time_Out                          = 60000;

    /**
     * Values for datatype, chosen from the X-HPContentType response header; callbacks report the
     * compiled flag as true only for HttpTypeDataCOMPILED.
     */
    private  final  static  byte   HttpTypeNONE             = 0;
    private  final  static  byte   HttpTypeDataCOMPILED     = 2;
    private  final  static  byte   HttpTypeDataUNCOMPILED   = 3;
    private  final  static  byte   HttpTypeDataFILE         = 4;

    /**
     * Holds the type of the most recently parsed response; it starts as HttpTypeNONE before any
     * response has arrived.
     */
    private static byte datatype = HttpTypeNONE;
    
    private static String   connectUrl    = null;
    private static String   onlineHostHeader = null;
    /**
     * Set to true once a key-exchange seed has been sent. Nothing here sets it back to false, so
     * every later treateRspHeader call passes keyExchange to ReSetSecure.
     */
    private static boolean  isDoRSA               = false;

    private static boolean isDataCompress    = false;
    private static String keyExchange;
    private static String signature;
    public static boolean firstVersion =true; 
    
	/**
	 * Builds the full URL by prefixing ClientEngine.APPSERVERURL to action, then resolves it like
	 * any other URL.
	 */
	private static void calculateAction(String action) {

		String url = ClientEngine.APPSERVERURL + action;
		calculateUrl(url);
	}

	private static void calculateUrl(String url) {


    	if( currentConnectType == CMWAP_TYPE){

    		String prev = "http://";
    		
    		if( !url.startsWith(prev) ){
    			prev = "https://";
    		}
    		int si = prev.length();
    		int ei = url.indexOf("/", si);
    		if ( ei < 0 ){
    			ei = url.length();
    		}
   		
    		onlineHostHeader =  url.substring(si,ei);

    				
    		connectUrl = prev + CMWAPUrl + url.substring(ei);
    		
    	}
    	else{
    		// Clears any host left over from an earlier CMWAP call, so that treateReqHeader does
    		// not send a stale X-Online-Host.
    		onlineHostHeader = null;
    		connectUrl = url;
    	}
		
	}
	


	/**
	 * Builds the request headers. The session ID and terminal user ID are read from ClientEngine
	 * storage under the keys "30"+header name. These are the same keys that treateRspHeader
	 * writes, so values issued by the server are sent back on the next request.
	 */
	private static Hashtable<String, String> treateReqHeader() {
		
        Hashtable<String,String> headers  = new Hashtable<String,String>();

        String imei = ClientEngine.getInstance().getIMEI();

        String mac  = ClientEngine.getInstance().getMac();

        if (!TextUtils.isEmpty(imei)){
            headers.put(HEADER_NAME_IMEI, imei);
        }

        if (!TextUtils.isEmpty(mac)) {
            headers.put(HEADER_NAME_MAC, mac);
        }
        
        if (onlineHostHeader != null) {
        	headers.put("X-Online-Host", onlineHostHeader);
        } 
        
      
        
        String sessionID =	(String)ClientEngine.getInstance().getRMSData("30" + HEADER_NAME_SESSIONID);
         
        if( sessionID != null ){
            headers.put(HEADER_NAME_SESSIONID, sessionID);
        }
        
        headers.put(HEADER_NAME_Version, ClientEngine.HPVIRSION);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Connection", "Keep-Alive");
        
        String terminalUserId =	(String)ClientEngine.getInstance().getRMSData("30" + HEADER_NAME_TerminalUserId);
         
        if( terminalUserId != null ){
            headers.put(HEADER_NAME_TerminalUserId, terminalUserId);
        }
        

        // A non-null seed means a new key has to be exchanged. The seed's UTF-8 bytes, or its
        // default-charset bytes if encoding fails, are RSA-encrypted by SecureManager, prefixed
        // with "testrsaid|" and sent as X-HPKeyExchange. isDoRSA is also set so that the
        // response's key is applied.
        String seedstr = SecureManager.getInstance().Is_NeedCreateSeed();

        if( seedstr != null )
        {
            isDoRSA = true;
            
            byte[] data;
            
			try {
				data = seedstr.getBytes("UTF-8");
			} catch (Exception e) {
				data = seedstr.getBytes();
			}
			
            String seedHeader = SecureManager.getInstance().rsaEnCrypt(data);

            seedHeader = "testrsaid|" + seedHeader;
            headers.put(HEADER_NAME_KEYEXCHANGE, seedHeader);
        }
        

        return headers;
	}
	
	/**
	 * HttpEngine supplies response headers only for status 200 or 206. For any other result
	 * headers is null, this returns an empty table, isDataCompress is false and datatype keeps its
	 * previous value.
	 */
	private static Hashtable<String, String> treateRspHeader(Header[] headers) {
		
        Hashtable<String,String> headertable = new Hashtable<String,String>();

        isDataCompress = false;
        if( headers != null ){
        	
        	datatype = HttpTypeDataUNCOMPILED;
        	
        	
            for( int i = 0; i < headers.length; i++ ){
            	
	            String name = headers[i].getName();
	            String value = headers[i].getValue();
            	

	            // This check sits outside the else-if chain, so a session ID header is stored and
	            // then also copied into the result table.
	            if( name.compareTo(HEADER_NAME_SESSIONID) == 0 ){
	                ClientEngine.getInstance().saveRMSData("30" + HEADER_NAME_SESSIONID , value);
	            }

	            // Only the exact value "true" turns on decompression; any other value turns it
	            // off.
	            if( name.compareTo(HEADER_NAME_COMPRESSED) == 0 ){
		            if( value.compareTo("true") == 0 ){
		            	isDataCompress=true;
		            }
		            else{
		            	isDataCompress=false;
		            }
	            }
	            else if( name.compareTo(HEADER_NAME_CONTENTTYPE) == 0 ){
	            	
	            	// Maps "data/binary" to COMPILED and "file" to FILE; any other content type
	            	// counts as UNCOMPILED.
	            	if (value.compareTo("data/binary") == 0) {
						datatype = HttpTypeDataCOMPILED;
					} else if (value.compareTo("file") == 0) {
						datatype = HttpTypeDataFILE;
					} else {
						datatype = HttpTypeDataUNCOMPILED;
					}
	                
	            }
	            else if( name.compareTo(HEADER_NAME_TerminalUserId) == 0 ){
	                ClientEngine.getInstance().saveRMSData("30" + HEADER_NAME_TerminalUserId , value);
	            }
	            else if( name.compareTo(HEADER_NAME_SIGNATURE) == 0 ){
	            	signature = value;
	            }
	            else if( name.compareTo(HEADER_NAME_KEYEXCHANGE) == 0 ){
	            	keyExchange = value;
	            }
	            else if( name.compareTo(HEADER_NAME_CACHE) == 0 ){
		            if( value.compareTo("persistent") == 0 ){
		            	// persistent caching is not handled
		            }
	            }

            	// Copies every header, including ones not recognised above, so callers receive all
            	// names and values; a repeated name keeps its last value.
            	headertable.put(name, value);
            }
        
        }
        

        // keyExchange is never cleared, so when this response has no X-HPKeyExchange header, the
        // value from an earlier response is applied again.
        if (isDoRSA) {

       	 	SecureManager.getInstance().ReSetSecure(keyExchange);
        }
        
        return headertable;
	}
	
	/**
	 * Constants.MPOST chooses the flow. MALL posts the form as bytes and applies the CRC signing
	 * and checking in pconnectDoUrl; every other value posts through HttpEngine's map overload.
	 */
	private static Hashtable<String,Object> connectDo(String action,Hashtable<String,String> params) {
		HPLog.e("connectDo", "connectDo");
		calculateAction(action);
		
		Hashtable<String,Object> resp = null;
		
		switch(Constants.MPOST){
		case POSTSERVER.MALL:
			resp = pconnectDoUrl(params);
			break;
		default:
			resp = connectDoUrl(params);
			break;
		}
		

		
		return resp;
	}
	
	private static Hashtable<String,Object> connectDoUrl(String url,String params){
		HPLog.e("connectDoUrl", "connectDoUrl");
		calculateUrl(url);
		return connectDoUrl(params);
	}
	
	/**
	 * Posts a prebuilt form string; for "/secure/" URLs the signature is added inside
	 * HttpEngine.post.
	 */
	private static Hashtable<String,Object> connectDoUrl(String params) {
		
        Hashtable<String,String> reqHeaders = HttpSFTConnector.treateReqHeader();

        {
	        Set<String> key = reqHeaders.keySet();
	        for (Iterator<String> it = key.iterator(); it.hasNext();) {
	              String s = it.next();
	            HPLog.i( "reqHeader", s + ":" + reqHeaders.get(s));
	        }
        }
        
        

		
        Hashtable<String,Object> resp = HttpEngine.post(connectUrl,reqHeaders,params,Time_Out);
			
		Header[] headers = (Header[]) resp.get(HttpEngine.Key_RespHeaders);
		
		// Replaces the Header[] in the response with a name-to-value table, so callers always read
		// respHeaders as a Hashtable<String,String>.
		Hashtable<String,String>  respHeaders = treateRspHeader(headers);

		{
			Set<String> key = respHeaders.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {
				String s = it.next();
				HPLog.i("respHeader", s + ":" + respHeaders.get(s));
			}
		}

		resp.put(HttpEngine.Key_RespHeaders, respHeaders);
		
		
		byte[] cache = (byte[]) resp.get(HttpEngine.Key_RespData);
		// If decompression fails, respData is removed, so callers never receive compressed bytes
		// as if they were plain data.
		if( isDataCompress ){
	        try {
	        	cache = ZipUtil.decompress(cache);
				resp.put(HttpEngine.Key_RespData, cache);
			} catch (IOException e) {
				resp.remove(HttpEngine.Key_RespData);
			}
		}
		


		HPLog.i("postResp", "connectUrl: " + connectUrl);
		try {
			// Only for logging: a null body makes this constructor throw, and the catch below
			// swallows that.
			String respData = new String(cache, "UTF-8");
			HPLog.i("post", "data: " + respData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	

	
	
	 
	/**
	 * Returns null for a null or empty map, or when encoding fails. In that case pconnectDoUrl
	 * posts no body and adds no signature.
	 */
	private static byte[] paramsToByte(Hashtable<String,String> params){
        try {
        	
        	if( params != null && !params.isEmpty() ){
	
	            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
	            
	            StringBuffer sb = new StringBuffer();
	          
	            while(it.hasNext()){
	                Map.Entry<String, String> e = it.next();
	                
	                String name = e.getKey();
	                String value = e.getValue();
	                
	                if (sb.length() > 0) sb.append("&");
	                sb.append(name + "=" + URLEncoder.encode(value, "UTF-8"));
	               
	            }
	            return sb.toString().getBytes("UTF-8");
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	private static Hashtable<String, Object> pconnectDoUrl(Hashtable<String,String> params) {
        
        byte[] paramsByte = paramsToByte(params);

        
        Hashtable<String,String> reqHeaders = HttpSFTConnector.treateReqHeader();
        
        
        
        
        // Signs only when there is a body and the URL contains "secure" anywhere. The header
        // carries the lower-cased CRC of exactly the bytes that are posted.
        if( paramsByte != null && connectUrl.indexOf("secure")!=-1){
	        String signatures = SecureManager.getInstance().CalcCRC(paramsByte).toLowerCase(Locale.US);
			reqHeaders.put(HEADER_NAME_SIGNATURE, signatures);
        }


        Hashtable<String,Object> resp = HttpEngine.post(connectUrl,reqHeaders,paramsByte,Time_Out);
			
		Header[] headers = (Header[]) resp.get(HttpEngine.Key_RespHeaders);
		
		Hashtable<String,String>  respHeaders = treateRspHeader(headers);

		resp.put(HttpEngine.Key_RespHeaders, respHeaders);
		
		byte[] cache = (byte[]) resp.get(HttpEngine.Key_RespData);
		if( isDataCompress ){
	        try {
	        	cache = ZipUtil.decompress(cache);
				resp.put(HttpEngine.Key_RespData, cache);
			} catch (IOException e) {
				e.printStackTrace();
				resp.remove(HttpEngine.Key_RespData);
			}
		}
		
		// signature keeps the last value any response sent. Once set, every later MALL response is
		// checked against it.
		boolean  isCheckSignature    = signature != null; 
 
		if (isCheckSignature) {
			
			
			// The CRC is computed over the body after decompression. A mismatch sets respCode to
			// 15 and a fixed message tagged [FF1], but the body stays in the result.
			String sig = SecureManager.getInstance().CalcCRC(cache).toLowerCase(Locale.US);
			
			if( sig == null || signature.compareTo(sig) != 0 ){
				resp.put(HttpEngine.Key_RespCode, 15);
		        resp.put(HttpEngine.Key_RespErrMsg, "系统异常，请稍后重新尝试[FF1]");
			}
		}
		
		return resp;
	}
	
	/**
	 * Sends the map through HttpEngine's map overload, which encodes it as a form string; the
	 * steps after that match the string variant.
	 */
	private static Hashtable<String, Object> connectDoUrl(Hashtable<String,String> params){
		
        Hashtable<String,String> reqHeaders = HttpSFTConnector.treateReqHeader();

        {
	        Set<String> key = reqHeaders.keySet();
	        for (Iterator<String> it = key.iterator(); it.hasNext();) {
	              String s = it.next();
	            HPLog.i( "reqHeader", s + ":" + reqHeaders.get(s));
	        }
        }
        
        

		
        Hashtable<String,Object> resp = HttpEngine.post(connectUrl,reqHeaders,params,Time_Out);
			
		Header[] headers = (Header[]) resp.get(HttpEngine.Key_RespHeaders);
		
		Hashtable<String,String>  respHeaders = treateRspHeader(headers);

		{
			Set<String> key = respHeaders.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {
				String s = it.next();
				HPLog.i("respHeader", s + ":" + respHeaders.get(s));
			}
		}

		resp.put(HttpEngine.Key_RespHeaders, respHeaders);
		
		
		byte[] cache = (byte[]) resp.get(HttpEngine.Key_RespData);
		if( isDataCompress ){
	        try {
	        	cache = ZipUtil.decompress(cache);
				resp.put(HttpEngine.Key_RespData, cache);
			} catch (IOException e) {
				resp.remove(HttpEngine.Key_RespData);
			}
		}
		


		HPLog.i("postResp", "connectUrl: " + connectUrl);
		try {
			String respData = new String(cache, "UTF-8");
			HPLog.i("post", "data: " + respData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	/**
	 * Runs the request inside a Thread passed to ClientEngine.doThread, and calls the activity
	 * back from within that thread's run. The final flag is true only if the last parsed content
	 * type was "data/binary".
	 */
	public static void doPost(final BaseActivity activity,final String action,final Hashtable<String,String> params){
		Thread t = new Thread(){
			public void run() {

				Hashtable<String,Object> resp = connectDo(action,params);
				activity.callbackNetResponse(action, resp,datatype == HttpTypeDataCOMPILED);
			}
		};
        ClientEngine.getInstance().doThread(t);
	}
	
	/**
	 * Same as doPost, but posts a form string to a full URL and passes the URL back as the
	 * callback's identifier.
	 */
	public static void doPostUrl(final BaseActivity activity,final String url, final String params){
		Thread t = new Thread(){

			public void run() {
				Hashtable<String,Object> resp = connectDoUrl(url,params);
				activity.callbackNetResponse(url, resp,datatype == HttpTypeDataCOMPILED);
			}
		};
        ClientEngine.getInstance().doThread(t);

	}
	
	  /**
	   * currentConnectType starts as CMNET_TYPE; calculateUrl rewrites URLs only while it equals
	   * CMWAP_TYPE.
	   */
	  private  static final    byte    CMNET_TYPE                  = 1;
	    private  static final    byte    CMWAP_TYPE                  = 2;
	    
	    private  static final    String  CMWAPUrl        		  = "10.0.0.172:80";
	    
	    protected static byte   currentConnectType = CMNET_TYPE;

	    /**
	     * Runs the same flow as doPost, synchronously on the caller's thread, and returns the
	     * result map directly.
	     */
	    public static Hashtable<String,Object> doPost(NFCConnector nfcConnector,String action,Hashtable<String,String> params) {
	        return connectDo(action,params);
	    }

}

/*
 * Keeps one process-wide engine holding the application Context, the request settings passed to
 * init, a device identifier, strings persisted in a private SharedPreferences file, and an
 * in-memory map of shared objects. init must run before getActivity, getIMEI, getMac or the RMS
 * methods, because mContext stays null until then.
 */
package com.midario.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Hashtable;

/**
 * 客户端引擎：服务器地址、版本、渠道，终端标识，持久数据(RMS)和全局数据，网络线程
 */
public class ClientEngine {

	private static final String RMS_NAME = "midario_rms";

	/** 服务器地址，请求时在后面加上action */
	public static String APPSERVERURL;

	/** 请求头 X-HPVersion */
	public static String HPVIRSION;

	/** 请求字段 channel */
	public static String CHANNEL;

	public static String VERSION;

	public static String PACKAGENAME;

	private static ClientEngine mInstance;

	private Context mContext;

	private Hashtable<String, Object> mGlobals = new Hashtable<String, Object>();

	public static synchronized ClientEngine getInstance() {
		if (mInstance == null) {
			mInstance = new ClientEngine();
		}
		return mInstance;
	}

	/**
	 * Overwrites the static request settings for the whole process; VERSION and PACKAGENAME are
	 * not set here.
	 */
	public void init(Context appContext, String hpVersion, String appServerUrl, String channel) {
		mContext = appContext;
		HPVIRSION = hpVersion;
		APPSERVERURL = appServerUrl;
		CHANNEL = channel;
	}

	public Context getActivity() {
		return mContext;
	}

	/** 终端标识：本机的ANDROID_ID（新系统不再提供IMEI和MAC） */
	public String getIMEI() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMac() {
		return getIMEI();
	}

	public Object getRMSData(String key) {
		return getRMS().getString(key, null);
	}

	public void saveRMSData(String key, String value) {
		// commit writes synchronously, so getRMSData sees the value as soon as this returns.
		getRMS().edit().putString(key, value).commit();
	}

	private SharedPreferences getRMS() {
		return mContext.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
	}

	public void saveGlobal(String key, Object value) {
		// Hashtable rejects null values, so a null value removes the key instead.
		if (value == null) {
			mGlobals.remove(key);
		} else {
			mGlobals.put(key, value);
		}
	}

	public Object getGlobal(String key) {
		return mGlobals.get(key);
	}

	public void doThread(Thread t) {
		t.start();
	}
}

/*
 * Typed getters and setters over the app's default SharedPreferences, with one fixed key per
 * setting. A lazily created single instance holds the preferences object. Each getter supplies its
 * own default when the key is absent. Each update opens an editor, writes one value and commits it
 * synchronously before returning. Place objects are kept as JSON strings through JsonUtil, and
 * several bus defaults come from integer resources rather than constants.
 */
package com.syvezo.common.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvezo.common.R;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.model.PoiInfo;

public class PreferencesHelper {
    /**
     * These strings are the persisted names, so renaming one orphans values already saved under
     * the old name.
     */
    private static final String KEY_CITY = "city";
    private static final String KEY_NOTIFY = "notify";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_BUS_NOTIFY_TYPE = "bus_notify_type";
    private static final String KEY_BUS_NOTIFY_STATION = "bus_notify_station";
    private static final String KEY_BUS_NOTIFY_TIME = "bus_notify_time";
    private static final String KEY_BUS_NOTIFY_DISTANCE = "bus_notify_distance";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_VOICE_PLAY = "voice_play";
    private static final String KEY_BUS_REFRESH_RATE = "bus_refresh_rate";
    private static final String KEY_MY_HOME = "my_home";
    private static final String KEY_MY_COMPANY = "my_company";
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_QLWB_NEWS = "qlwb_news";

    /**
     * Created on the first getInstance call and reused afterwards for the life of the process.
     */
    private static PreferencesHelper mManager;
    private SharedPreferences mPreferences;

    private PreferencesHelper() {
        // The default preferences are shared with any other code using
        // PreferenceManager.getDefaultSharedPreferences, so the keys here must not collide with
        // theirs.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(WaybookApp.getInstance());
    }

    public static PreferencesHelper getInstance() {
        if (mManager == null) {
            mManager = new PreferencesHelper();
        }
        return mManager;
    }

    public Integer getCity() {
        // Returns 0 when no city has been saved; the int is boxed, so the result is never null.
        return mPreferences.getInt(KEY_CITY, 0);
    }

    /**
     * A null cityCode throws a NullPointerException when it is unboxed for putInt.
     */
    public void updateCity(Integer cityCode) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_CITY, cityCode);
        // commit writes on the calling thread, and its boolean success result is not checked.
        edit.commit();
    }

    public Boolean isNotified() {
        return mPreferences.getBoolean(KEY_NOTIFY, false);
    }

    /**
     * Only ever sets the flag to true; nothing here resets it, so isNotified stays true once this
     * has been called.
     */
    public void updateNotified() {
        Editor edit = mPreferences.edit();
        edit.putBoolean(KEY_NOTIFY, true);
        edit.commit();
    }

    public Boolean isAutoLogin() {
        return mPreferences.getBoolean(KEY_AUTO_LOGIN, false);
    }

    /**
     * Boxed Boolean parameters, here and in updateVibrate and updateVoicePlay, throw a
     * NullPointerException when null is passed.
     */
    public void updateAutoLogin(Boolean autoLogin) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(KEY_AUTO_LOGIN, autoLogin);
        edit.commit();
    }

    public String getUsername() {
        // Null when never saved.
        return mPreferences.getString(KEY_USERNAME, null);
    }

    public void updateUsername(String username) {
        Editor edit = mPreferences.edit();
        edit.putString(KEY_USERNAME, username);
        edit.commit();
    }

    public String getPassword() {
        return mPreferences.getString(KEY_PASSWORD, null);
    }

    public void updatePassword(String password) {
        Editor edit = mPreferences.edit();
        edit.putString(KEY_PASSWORD, password);
        edit.commit();
    }

    public int getBusNotifyType() {
        Resources res = WaybookApp.getInstance().getResources();
        // The default is read from resources on every call, so it follows the resource value until
        // a choice is stored; after that the stored value wins.
        int defValue = res.getInteger(R.integer.bus_default_notify_type);
        return mPreferences.getInt(KEY_BUS_NOTIFY_TYPE, defValue);
    }

    public void updateBusNotifyType(int type) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_BUS_NOTIFY_TYPE, type);
        edit.commit();
    }

    public int getBusNotifyStation() {
        Resources res = WaybookApp.getInstance().getResources();
        int defValue = res.getInteger(R.integer.bus_default_notify_station);
        return mPreferences.getInt(KEY_BUS_NOTIFY_STATION, defValue);
    }

    public void updateBusNotifyStation(int value) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_BUS_NOTIFY_STATION, value);
        edit.commit();
    }

    public int getBusNotifyDistance() {
        Resources res = WaybookApp.getInstance().getResources();
        int defValue = res.getInteger(R.integer.bus_default_notify_distance);
        return mPreferences.getInt(KEY_BUS_NOTIFY_DISTANCE, defValue);
    }

    public void updateBusNotifyDistance(int value) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_BUS_NOTIFY_DISTANCE, value);
        edit.commit();
    }

    public int getBusNotifyTime() {
        Resources res = WaybookApp.getInstance().getResources();
        int defValue = res.getInteger(R.integer.bus_default_notify_time);
        return mPreferences.getInt(KEY_BUS_NOTIFY_TIME, defValue);
    }

    public void updateBusNotifyTime(int value) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_BUS_NOTIFY_TIME, value);
        edit.commit();
    }

    public boolean isVibrate() {
        // Vibration and voice playback default to on, unlike the other boolean settings.
        return mPreferences.getBoolean(KEY_VIBRATE, true);
    }

    public void updateVibrate(Boolean vibrate) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(KEY_VIBRATE, vibrate);
        edit.commit();
    }

    public boolean isVoicePlay() {
        return mPreferences.getBoolean(KEY_VOICE_PLAY, true);
    }

    public void updateVoicePlay(Boolean play) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(KEY_VOICE_PLAY, play);
        edit.commit();
    }

    public int getBusRefreshRate() {
        Resources res = WaybookApp.getInstance().getResources();
        int defValue = res.getInteger(R.integer.bus_default_refresh_rate);
        return mPreferences.getInt(KEY_BUS_REFRESH_RATE, defValue);
    }

    public void updateBusRefreshRate(int value) {
        Editor edit = mPreferences.edit();
        edit.putInt(KEY_BUS_REFRESH_RATE, value);
        edit.commit();
    }

    public PoiInfo getMyHome() {
        String json = mPreferences.getString(KEY_MY_HOME, null);
        // Both a missing key and an empty string yield null, so callers must handle the case where
        // no home is saved.
        if (!TextUtils.isEmpty(json)) {
            return JsonUtil.fromJson(json, PoiInfo.class);
        } else {
            return null;
        }
    }

    public void updateMyHome(PoiInfo home) {
        Editor edit = mPreferences.edit();
        // Stored as JSON so the whole place object fits in one string entry; getMyHome parses it
        // back as PoiInfo.
        edit.putString(KEY_MY_HOME, JsonUtil.toJson(home));
        edit.commit();
    }

    public PoiInfo getMyCompany() {
        // Same pattern as getMyHome, under its own key.
        String json = mPreferences.getString(KEY_MY_COMPANY, null);
        if (!TextUtils.isEmpty(json)) {
            return JsonUtil.fromJson(json, PoiInfo.class);
        } else {
            return null;
        }
    }

    public void updateMyCompany(PoiInfo company) {
        Editor edit = mPreferences.edit();
        edit.putString(KEY_MY_COMPANY, JsonUtil.toJson(company));
        edit.commit();
    }

    public long getDownloadId() {
        // Returns 0 when nothing has been stored.
        return mPreferences.getLong(KEY_DOWNLOAD_ID, 0L);
    }

    public void updateDownloadId(long downloadId) {
        // Overwrites any earlier id, so only one is ever kept.
        Editor edit = mPreferences.edit();
        edit.putLong(KEY_DOWNLOAD_ID, downloadId);
        edit.commit();
    }

    public String getQlwbNewsInfo() {
        // Stored and returned as the caller's raw string; null when absent.
        return mPreferences.getString(KEY_QLWB_NEWS, null);
    }

    public void updateQlwbNewsInfo(String newsInfo) {
        Editor edit = mPreferences.edit();
        edit.putString(KEY_QLWB_NEWS, newsInfo);
        edit.commit();
    }
}

/*
 * Keeps the bus arrival alarm settings as a lazily created singleton. The settings are loaded from
 * PreferencesHelper once, and a setter writes one back only when it actually changes.
 * setupStationOfAlarm arms a set of target stations, and process checks a bus against the chosen
 * rule. When the rule fires, process calls the listener and disarms that station, so each armed
 * station alarms at most once per setup. getRefreshInterval turns the stored refresh rate into the
 * polling delay in milliseconds that BusMonitor uses.
 */
package com.syvezo.bus.utils;

import com.syvezo.bus.model.BusInfo;
import com.syvezo.common.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class BusTrackAlarm {

    public static final int NO_NOTIFY = 0;
    public static final int BY_DISTANCE = 1;
    public static final int BY_TIME = 2;
    public static final int BY_STATION = 3;

    public static final int BUS_REFRESH_RATE_HIGH = 0;
    public static final int BUS_REFRESH_RATE_MEDIAN = 1;
    public static final int BUS_REFRESH_RATE_LOW = 2;
    
    public static final long BUS_REFRESH_INTERVAL_SHORT = 10000;
    public static final long BUS_REFRESH_INTERVAL_MEDIAN = 15000;
    public static final long BUS_REFRESH_INTERVAL_LONG = 20000;

    private static BusTrackAlarm mInstance;

    /**
     * Holds the stations still armed. It is emptied on each setup and shrinks as alarms fire.
     */
    private List<Integer> mSoiList;

    private PreferencesHelper mPreferenceManager;

    private int mNotifyType;
    private int mNotifyStation;
    private int mNotifyDistance;
    private int mNotifyTime;
    private boolean mVibrate;
    private boolean mVoicePlay;
    private int mRefreshRate;

    private OnAlarmOccuredListener mCallback;
    
    private BusTrackAlarm() {
        mSoiList = new ArrayList<Integer>();
        mPreferenceManager = PreferencesHelper.getInstance();
        
        mNotifyType = mPreferenceManager.getBusNotifyType();
        mNotifyStation = mPreferenceManager.getBusNotifyStation();
        mNotifyDistance = mPreferenceManager.getBusNotifyDistance();
        mNotifyTime = mPreferenceManager.getBusNotifyTime();
        mVibrate = mPreferenceManager.isVibrate();
        mVoicePlay = mPreferenceManager.isVoicePlay();
        mRefreshRate = mPreferenceManager.getBusRefreshRate();
    }
    
    public static BusTrackAlarm getInstance() {
        if(mInstance == null) {
            mInstance = new BusTrackAlarm();
        }
        return mInstance;
    }

    public int getNotifyType() {
        return mNotifyType;
    }
    
    public int getNotifyStation() {
        return mNotifyStation;
    }
    
	public int getNotifyDistance() {
        return mNotifyDistance;
    }
    
    public int getNotifyTime() {
        return mNotifyTime;
    }

    public boolean isVibrate() {
        return mVibrate;
    }

    public boolean isVoicePlay() {
        return mVoicePlay;
    }

    public int getRefreshRate() {
        return mRefreshRate;
    }

    /**
     * Rates 0, 1 and 2 map to 10, 15 and 20 seconds. Any other stored value falls into the default
     * branch, so a rate of 5, for example, gives 15000 ms.
     */
    public long getRefreshInterval() {
        long interval = 0;
        switch (mRefreshRate) {
        case BUS_REFRESH_RATE_HIGH:
            interval = BUS_REFRESH_INTERVAL_SHORT;
            break;
        case BUS_REFRESH_RATE_MEDIAN:
        default:
            interval = BUS_REFRESH_INTERVAL_MEDIAN;
            break;
        case BUS_REFRESH_RATE_LOW:
            interval = BUS_REFRESH_INTERVAL_LONG;
            break;
        }
        return interval;
    }

    public void setNotifyType(int type) {
    	// A write happens only on a real change, so setting the current value again touches no
    	// preference.
    	if (type != mNotifyType) {
    		mNotifyType = type;
    		mPreferenceManager.updateBusNotifyType(mNotifyType);
    	}
    }

    public void setNotifyStation(int notifyStation) {
        if (notifyStation != mNotifyStation) {
            mNotifyStation = notifyStation;
            mPreferenceManager.updateBusNotifyStation(mNotifyStation);
        }
    }

    public void setNotifyDistance(int notifyDistance) {
        if (notifyDistance != mNotifyDistance) {
            mNotifyDistance = notifyDistance;
            mPreferenceManager.updateBusNotifyDistance(mNotifyDistance);
        }
    }
    
    public void setNotifyTime(int notifyTime) {
    	if (notifyTime != mNotifyTime) {
    		mNotifyTime = notifyTime;
    		mPreferenceManager.updateBusNotifyTime(mNotifyTime);
    	}
    }

    public void setVibrate(boolean vibrate) {
    	if (mVibrate != vibrate) {
    		mVibrate = vibrate;
    		mPreferenceManager.updateVibrate(mVibrate);
    	}
    }

    public void setVoicePlay(boolean voicePlay) {
    	if (mVoicePlay != voicePlay) {
    		mVoicePlay = voicePlay;
    		mPreferenceManager.updateVoicePlay(mVoicePlay);
    	}
    }

    public void setRefreshRate(int refreshRate) {
    	if (mRefreshRate != refreshRate) {
    		mRefreshRate = refreshRate;
    		mPreferenceManager.updateBusRefreshRate(mRefreshRate);
    	}
    }
    
    public void setOnAlarmOccuredListener(OnAlarmOccuredListener callback) {
    	this.mCallback = callback;
    }

    /**
     * With NO_NOTIFY the list stays empty. If the type is later switched on, nothing can fire
     * until this is called again, because setNotifyType does not re-arm stations.
     */
    public void setupStationOfAlarm(List<Integer> stationsOfInterest) {
        mSoiList.clear();

        if (mNotifyType != NO_NOTIFY) {
            mSoiList.addAll(stationsOfInterest);
        }
    }

    public void process(BusInfo info) {
        // Only buses whose target is still armed are checked, so a station that has already fired
        // is skipped from then on.
        if (mNotifyType == NO_NOTIFY || info.getTarget() == null
                || !mSoiList.contains(info.getTarget())) {
            return;
        }
        
        Boolean alarmed = false;
        // Any notify type outside the three cases leaves alarmed false.
        switch (mNotifyType) {
        case BY_DISTANCE:
            if (info.getLeftDistance() != null 
                    && info.getLeftDistance() <= mNotifyDistance) {
                alarmed = true;
            }
            break;
        case BY_TIME:
            // The minutes setting is multiplied by 60 before the comparison. A setting of 3, for
            // example, fires once leftTime is 180 or less.
            if (info.getLeftTime() != null
                    && info.getLeftTime() <= mNotifyTime * 60) {
                alarmed = true;
            }
            break;
        case BY_STATION:
            // A setting of 2 fires when 2, 1 or 0 stations are left.
            if (info.getLeftStation() <=  mNotifyStation) {
                alarmed = true;
            }
            break;
        }

        // The station is disarmed whether or not a listener is set, so an alarm raised with no
        // listener is not repeated.
        if (alarmed) {
        	if (mCallback != null) {
        		mCallback.onBusArrivedAlarmOccured(info);
        	}
            mSoiList.remove(info.getTarget());
        }
    }

    public interface OnAlarmOccuredListener {
    	void onBusArrivedAlarmOccured(BusInfo busInfo);
    }
 }

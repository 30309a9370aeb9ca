/*
 * Wheel adapter that lists notification thresholds for one alarm type: distance, time or station
 * count. The constructor picks an int array resource by type, and the other methods map between
 * wheel positions, stored values and formatted labels.
 */
package com.syvezo.bus.activity;

import android.content.Context;
import android.content.res.Resources;

import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusTrackAlarm;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

class BusNotifyWheelAdapter extends AbstractWheelTextAdapter {

    private Context mContext;
    private int[]   mNotifyOptions;
    private Integer mType;

    /**
     * The switch unboxes the type, so it must not be null. A type matching no case leaves
     * mNotifyOptions null, which gives an empty wheel whose lookups return 0.
     */
    protected BusNotifyWheelAdapter(Context context, Integer type) {
        super(context);
        mContext = context;
        Resources res = mContext.getResources();
        mType = type;
        // type 1: distance, 2: time, 3: station
        switch (mType) {
        case BusTrackAlarm.BY_DISTANCE:
            mNotifyOptions = res.getIntArray(R.array.bus_notify_distance_option);
            break;
        case BusTrackAlarm.BY_TIME:
            mNotifyOptions = res.getIntArray(R.array.bus_notify_time_option);
            break;
        case BusTrackAlarm.BY_STATION:
            mNotifyOptions = res.getIntArray(R.array.bus_notify_station_option);
            break;
        }
    }

    public Integer getNotifyType() {
        return mType;
    }

    /**
     * Returns the index of the first option equal to value, or 0 (the first option) when none
     * match; with options {5, 10}, value 7 gives 0.
     */
    public int getItemPosition(int value) {
        if (mNotifyOptions != null) {
            for (int i = 0; i < mNotifyOptions.length; i++) {
                if (mNotifyOptions[i] == value) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * position isn't range-checked here, so it must be below getItemsCount.
     */
    public Integer getItemValue(int position) {
        return mNotifyOptions == null ? 0 : mNotifyOptions[position];
    }

    @Override
    public int getItemsCount() {
        return mNotifyOptions == null ? 0 : mNotifyOptions.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Each label fills the type's format string with the option value; a type matching no case
        // yields null.
        String text = null;
        switch (mType) {
        case BusTrackAlarm.BY_DISTANCE:
            text = String.format(mContext.getString(R.string.bus_notify_distance), mNotifyOptions[index]);
            break;
        case BusTrackAlarm.BY_TIME:
            text = String.format(mContext.getString(R.string.bus_notify_time), mNotifyOptions[index]);
            break;
        case BusTrackAlarm.BY_STATION:
            text = String.format(mContext.getString(R.string.bus_notify_station), mNotifyOptions[index]);
            break;
        }
        return text;
    }
}

/*
 * Wraps a single Baidu LocationClient and fans its callbacks out to any number of registered
 * listeners. The constructor registers this object with the client and applies fixed options.
 * After that, start and stop control updates. Each fix is cached for getLastKnownLocation and then
 * forwarded, in registration order, to every listener.
 */
package com.syvezo.common.utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syvezo.common.WaybookApp;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager implements BDLocationListener {
    private static LocationManager mInstance;
    private LocationClient mLocationClient = null;
    /**
     * Copy-on-write, so the callbacks iterate over a snapshot and a listener may unregister itself
     * while it is being called without breaking the loop.
     */
    private List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private BDLocation mMyLocation;

    private LocationManager() {
        // The application context is used so the client never holds a shorter-lived context.
        mLocationClient = new LocationClient(WaybookApp.getInstance().getApplicationContext());
        mLocationClient.registerLocationListener(this);

        initLocationOption();
    }

    public static synchronized LocationManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocationManager();
        }
        return mInstance;
    }

    private void initLocationOption() {
        LocationClientOption option = new LocationClientOption();

        // 设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 返回的定位结果是百度经纬度
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔时间为5000ms
        option.setScanSpan(5000);
        // 返回的定位结果包含地址信息
        option.setIsNeedAddress(true);
        // 返回的定位结果包含手机机头的方向
        option.setNeedDeviceDirect(true);

        mLocationClient.setLocOption(option);
    }

    public void start() {
        mLocationClient.start();
    }

    public void stop() {
        mLocationClient.stop();
    }

    public BDLocation getLastKnownLocation() {
        // Null until the first onReceiveLocation arrives; stop does not clear it.
        return mMyLocation;
    }

    /**
     * 注册定位监听器
     * 
     * @param listener
     */
    public synchronized void registerLocationListener(BDLocationListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per fix, and one remove
        // drops only one occurrence.
        mListeners.add(listener);
    }

    /**
     * 注销定位监听器
     * 
     * @param listener
     */
    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public synchronized void onReceiveLocation(BDLocation location) {
        // Cached before dispatch so that listeners calling getLastKnownLocation see this same fix.
        mMyLocation = location;

        // 回调注册者的监听器
        Iterator<BDLocationListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            BDLocationListener l = iter.next();
            l.onReceiveLocation(location);
        }

    }

    @Override
    public void onReceivePoi(BDLocation poiLocation) {
        for (BDLocationListener l : mListeners) {
            l.onReceivePoi(poiLocation);
        }
    }

}

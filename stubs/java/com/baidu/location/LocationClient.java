package com.baidu.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.StubPoiData;

/**
 * Stand-in for the Baidu Location SDK's LocationClient (not the real SDK). Like an emulator's
 * mock location, it reports the position in system property "waybook.location" ("lat,lng" in
 * BD-09 degrees, default a point in Xiangtan city centre) to every registered listener: once on
 * start() (posted to the main looper), then every scan span while started when the span is at
 * least 1000 ms. The fix carries the province, city and address of the nearest entry of the
 * stand-in POI data set.
 */
public class LocationClient {
	private static final String DEFAULT_LOCATION = "27.8297,112.9440";

	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private Handler mHandler;
	private boolean mStarted;

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = currentLocation();
			for (BDLocationListener l : mListeners) {
				l.onReceiveLocation(location);
			}
			if (mStarted && mOption.getScanSpan() >= 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public synchronized void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(mReport);
	}

	public synchronized void stop() {
		mStarted = false;
		if (mHandler != null) {
			mHandler.removeCallbacks(mReport);
		}
	}

	private static BDLocation currentLocation() {
		String[] latLng = System.getProperty("waybook.location", DEFAULT_LOCATION).split(",");
		BDLocation location = new BDLocation();
		location.mLatitude = Double.parseDouble(latLng[0].trim());
		location.mLongitude = Double.parseDouble(latLng[1].trim());
		// The radius is always 30 and the direction 0 here, whereas the SDK reports each fix's own
		// accuracy and heading.
		location.mRadius = 30f;
		location.mDirection = 0f;
		StubPoiData.Entry e = StubPoiData.nearest(location.mLatitude, location.mLongitude);
		location.mProvince = e.province;
		location.mCity = e.city;
		location.mAddrStr = e.province + e.city + e.address;
		return location;
	}
}

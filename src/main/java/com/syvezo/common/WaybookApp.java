/*
 * Process-wide entry point. onCreate records this object as the static instance, initializes the
 * map manager with the key, sets up the image loader with default configuration and starts
 * location updates. onTerminate stops location. Other classes reach the Context through
 * getInstance, which returns null until onCreate has run.
 */
package com.syvezo.common;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syvezo.common.utils.LocationManager;

/**
 * 应用程序基类：地图管理器、图片加载器和定位在此初始化。
 * 数据库不在这里打开：第一次打开须在CityManager里进行（建表时才能载入城市列表）。
 */
public class WaybookApp extends Application {

	private static final String BMAP_KEY = "YOUR_BAIDU_AK";

	private static WaybookApp mInstance;

	public BMapManager mBMapMan = null;

	public static WaybookApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so that the calls below and any later getInstance caller already see the
		// application.
		mInstance = this;

		mBMapMan = new BMapManager(this);
		mBMapMan.init(BMAP_KEY, null);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		LocationManager.getInstance().start();
	}

	/**
	 * 退出时停止定位；不结束进程。
	 */
	@Override
	public void onTerminate() {
		LocationManager.getInstance().stop();
		super.onTerminate();
	}
}

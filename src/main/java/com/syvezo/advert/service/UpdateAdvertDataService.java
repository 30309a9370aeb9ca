/*
 * Runs advert work on the IntentService worker thread, one intent at a time. The static helpers
 * start the service with a "param" extra naming the action, and onHandleIntent passes that action
 * on to the matching AdvertManager call.
 */
package com.syvezo.advert.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.syvezo.advert.AdvertManager;

/**
 * description: 后台广告数据服务
 */
public class UpdateAdvertDataService extends IntentService {
	
	private static final String TAG = "UpdateAdvertDataService";
	
	/** 更新所有广告 */
	private static final String ACTION_UPDATE_ADVERTS = "updateAdverts";
	/** 上传设备信息 */
	private static final String ACTION_UPLOAD_DEVICE = "uploadDevice";
	
	public UpdateAdvertDataService() {
		super("UpdateAdvertDataService");
		
	}
	
	/**
	 * 更新所有广告
	 */
	public static void updateAllAdverts(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), UpdateAdvertDataService.class);
		intent.putExtra("param", ACTION_UPDATE_ADVERTS);
		context.startService(intent);
	}
	
	/**
	 * 上传设备信息
	 */
	public static void uploadDeviceInfo(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), UpdateAdvertDataService.class);
		intent.putExtra("param", ACTION_UPLOAD_DEVICE);
		context.startService(intent);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The two static helpers always set the param extra that is read here.
		String action = intent.getExtras().getString("param");
		
		// Any action other than the two known ones falls through and does nothing.
		if (action.equals(ACTION_UPDATE_ADVERTS)) {
			AdvertManager.queryAllAdverts();
		} else if (action.equals(ACTION_UPLOAD_DEVICE)) {
			AdvertManager.uploadDeviceInfo();
		}
	}
}

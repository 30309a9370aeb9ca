/*
 * Runs bus data syncs on a worker thread. The two static helpers start the service with an intent
 * whose "param" extra names the job, and onHandleIntent passes that name to the matching
 * BusManager sync call. IntentService handles the intents one at a time, and onCreate sets mBusMan
 * before any intent is handled.
 */
package com.syvezo.bus.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvezo.bus.utils.BusManager;

public class UpdateBusDataService extends IntentService {

    @SuppressWarnings("unused")
    private static final String TAG = UpdateBusDataService.class.getSimpleName();
    
    /**
     * These values travel under the "param" extra. onHandleIntent compares them with equals, so
     * any other string starts no sync.
     */
    private static final String ACTION_UPDATE_BUSLINE = "updateBusline";
    private static final String ACTION_UPDATE_BUS_FAVORITE = "updateBusFavorite";

    private BusManager mBusMan;
    
    public UpdateBusDataService() {
        super("UpdateBusDataService");
    }
    
    public static void updateBusLineInfo(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), UpdateBusDataService.class);
        intent.putExtra("param", ACTION_UPDATE_BUSLINE);
        context.startService(intent);
    }
    
    public static void updateBusFavorite(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), UpdateBusDataService.class);
        intent.putExtra("param", ACTION_UPDATE_BUS_FAVORITE);
        context.startService(intent);
    }
    

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        mBusMan = BusManager.getInstance();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // The key must match the one the static helpers write.
        String action = bundle.getString("param");
        
        if (action.equals(ACTION_UPDATE_BUSLINE)) {
            mBusMan.syncBusLineDetailInfo();
        } else if (action.equals(ACTION_UPDATE_BUS_FAVORITE)) {
            mBusMan.syncBusFavorite();
        }
    }

}

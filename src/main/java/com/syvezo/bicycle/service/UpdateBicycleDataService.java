/*
 * Runs the favorite-station sync from BicycleManager on a background worker thread. The static
 * helper starts the service with a tagged action extra. onHandleIntent checks that tag and syncs
 * only when a user is logged in. onCreate fetches the manager before any intent is handled.
 */
package com.syvezo.bicycle.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.syvezo.bicycle.utils.BicycleManager;
import com.syvezo.user.utils.UserManager;

public class UpdateBicycleDataService extends IntentService {

	private static final String TAG = UpdateBicycleDataService.class.getSimpleName();
	private static final String ACTION_UPDATE_BICYCLE_FAVORITE = "updateBicycleFavorite";

	private BicycleManager mBicycleMan;

	public UpdateBicycleDataService() {
		super("UpdateBusDataService");
	}

	public static void updateBicycleFavorite(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), UpdateBicycleDataService.class);
		intent.putExtra("param", ACTION_UPDATE_BICYCLE_FAVORITE);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBicycleMan = BicycleManager.getInstance();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The param extra must be present, as updateBicycleFavorite sets it; any other value is
		// ignored.
		String param = intent.getExtras().getString("param");
		if (param.equals(ACTION_UPDATE_BICYCLE_FAVORITE)) {
			if (UserManager.getInstance().isLogin()) {
				mBicycleMan.syncBicycleFavorite();
			}
		}
	}
}

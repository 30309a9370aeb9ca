/*
 * Splash screen that runs app start-up on a background thread, then opens the login screen or the
 * main screen depending on whether a user is logged in. The thread updates the local server and,
 * when tokens are used, waits for a REST token from the bound service. It then refreshes bus
 * lines, may auto-login, and refreshes favourites and adverts, keeping the splash up at least
 * three seconds. Progress and completion go through a Handler, so text changes and the screen
 * switch happen on the main thread.
 */
package com.syvezo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syvezo.advert.service.AdvertTokenService;
import com.syvezo.advert.service.UpdateAdvertDataService;
import com.syvezo.bus.R;
import com.syvezo.bicycle.service.UpdateBicycleDataService;
import com.syvezo.bus.service.UpdateBusDataService;
import com.syvezo.common.service.RestTokenService;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.user.activity.LoginActivity;
import com.syvezo.user.service.UserTokenService;
import com.syvezo.user.utils.UserManager;

import java.util.Date;

public class InitActivity extends Activity implements Runnable {
	private CityManager mCityMan;
	private UserManager mUserMan;
	private PreferencesHelper mPreferenceMan;
	private volatile RestTokenService mTokenService;
	private ServiceConnection mConnection;
	private TextView mInitMsg;
	private Object mLock = new Object();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.syvezo.xiangtan.R.layout.activity_splash);
		mInitMsg = (TextView) findViewById(com.syvezo.xiangtan.R.id.logo_message);
		mCityMan = CityManager.getInstance();
		mUserMan = UserManager.getInstance();
		mPreferenceMan = PreferencesHelper.getInstance();

		// 绑定后台token服务，获取token
		Intent service = new Intent(this, RestTokenService.class);
		// The binding supplies mTokenService, which the worker thread polls; the field is volatile
		// so the thread sees what the callback writes.
		bindService(service, mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mTokenService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mTokenService = ((RestTokenService.RestTokenBinder) service).getService();
			}
		}, Context.BIND_AUTO_CREATE);
		// 起动广告token服务，获取token
		startService(new Intent(this, AdvertTokenService.class));
		new Thread(this).start();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Login state is read only after the worker posts completion, which comes after any
			// auto-login attempt.
			case CODE_INIT_APP_COMPLETE:
				Class<?> cls = null;
				if (!mUserMan.isLogin()) {
					cls = LoginActivity.class;
				} else {
					cls = MainActivity.class;
				}
				startActivity(new Intent(getApplication(), cls));
				finish();
				break;
			case CODE_USER_AUTO_LOGIN:
				mInitMsg.setText(R.string.user_auto_login);
				break;
			case CODE_UPDATE_LOCAL_SERVER:
				mInitMsg.setText(R.string.update_local_server);
				break;
			}
		}
	};

	@Override
	public void run() {
		long loopStart = new Date().getTime();
		synchronized (mLock) {
			try {
				handler.sendEmptyMessage(CODE_UPDATE_LOCAL_SERVER);
				updateLocalServer();
				if (mCityMan.isUseToken()) {
					// 起动服务获取令牌
					startService(new Intent(this, RestTokenService.class));
					startService(new Intent(this, UserTokenService.class));
					long startTokenTime = new Date().getTime();
					// 等待token是否获取成功
					while ((mTokenService == null || !mTokenService.isTokenValid())
							&& (new Date().getTime() - startTokenTime) < 5000) {
						Thread.sleep(500);
					}
					// Throwing here skips the bus, login, favourite and advert updates and the
					// three-second minimum.
					if (mTokenService == null || !mTokenService.isTokenValid()) {
						throw new Exception("token failed");
					}
				}
				UpdateBusDataService.updateBusLineInfo(this);
				if (mPreferenceMan.isAutoLogin()) {
					handler.sendEmptyMessage(CODE_USER_AUTO_LOGIN);
					doAutoLogin();
				}
				if (mUserMan.isLogin()) {
					UpdateBusDataService.updateBusFavorite(this);
					UpdateBicycleDataService.updateBicycleFavorite(this);
				}
				UpdateAdvertDataService.updateAllAdverts(this);
				UpdateAdvertDataService.uploadDeviceInfo(this);
				// keep the splash screen for at least 3 seconds
				while ((new Date().getTime() - loopStart) < 3000) {
					Thread.sleep(500);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sent outside the lock and the try, so the splash leaves even when a step threw.
		handler.sendEmptyMessage(CODE_INIT_APP_COMPLETE);
	}

	private void updateLocalServer() throws InterruptedException {
		mCityMan.updateLocalServer(new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object result) {
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
			}
		});
	}

	private void doAutoLogin() throws InterruptedException {
		String username = mPreferenceMan.getUsername();
		String password = mPreferenceMan.getPassword();
		mUserMan.login(username, password, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object result) {
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
			}
		});
	}

	/**
	 * Message codes for the handler; the switch only needs them to be distinct.
	 */
	private static final int CODE_INIT_APP_COMPLETE = 1;
	private static final int CODE_UPDATE_LOCAL_SERVER = 2;
	private static final int CODE_USER_AUTO_LOGIN = 4;
}

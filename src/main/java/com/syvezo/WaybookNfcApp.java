/*
 * On creation, the app sets production mode and a channel in shared static config. It then
 * initializes the client engine with a server URL built from the environment, and records the
 * app's version name and package name on the engine.
 */
package com.syvezo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.midario.framework.ClientEngine;
import com.midario.nfc.common.Constants;
import com.midario.nfcatm.config.NFCConfig;
import com.syvezo.common.WaybookApp;

public class WaybookNfcApp extends WaybookApp{
	@Override
	public void onCreate() {
		super.onCreate();
		// 设置正式环境为false，测试环境为true
		Constants.IsTest = false;
		setChannel("SX.CUP.MNA.C");
		init();
	}

	public void setChannel(String channel) {
		NFCConfig.CHANNEL = channel;
	}

	private void init() {
		if (Constants.IsTest) {
			NFCConfig.ENV = NFCConfig.TestEnv.TEST_PRODUCT;
		}
		ClientEngine.getInstance().init(getApplicationContext(),
				NFCConfig.ENV.HPV,
				"https://" + NFCConfig.ENV.SERVER.trim() + ":"
						+ NFCConfig.ENV.PORT + "/hpaySft/", NFCConfig.CHANNEL);
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm
					.getPackageInfo(getPackageName(), 0);
			ClientEngine.VERSION = packageInfo.versionName;
			ClientEngine.PACKAGENAME = packageInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

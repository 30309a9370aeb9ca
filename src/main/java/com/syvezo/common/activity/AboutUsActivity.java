/*
 * Fills the screen with the app label and the version name, both read from this package through
 * the package manager.
 */
package com.syvezo.common.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvezo.common.R;

/**
 * 关于我们：应用名称和版本号，取自应用包。
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		PackageManager pm = getPackageManager();
		((TextView) findViewById(R.id.about_app_name)).setText(pm.getApplicationLabel(getApplicationInfo()));
		try {
			// Flags 0 are enough because only versionName is needed. If the lookup throws, the
			// version view keeps whatever text the layout gave it.
			String version = pm.getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			// 自身的包总能找到
		}
	}

	/**
	 * The View argument is ignored; this defers to the normal back handling.
	 */
	public void back(View v) {
		onBackPressed();
	}
}

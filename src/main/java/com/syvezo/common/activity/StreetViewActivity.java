/*
 * Shows a place title and its coordinates taken from the launching intent's extras; no imagery is
 * loaded.
 */
package com.syvezo.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvezo.common.R;

/**
 * 街景：显示地点名称和坐标（全景图不提供）。extras：title、latitude、longitude
 */
public class StreetViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street_view);

		// Extras are read without a null check, so callers must always supply them. A missing
		// latitude or longitude is read as 0.0.
		Bundle data = getIntent().getExtras();
		((TextView) findViewById(R.id.street_view_title)).setText(data.getString("title"));
		((TextView) findViewById(R.id.street_view_info)).setText(getString(R.string.street_view_info,
				data.getDouble("latitude"), data.getDouble("longitude")));
	}

	public void back(View v) {
		onBackPressed();
	}
}

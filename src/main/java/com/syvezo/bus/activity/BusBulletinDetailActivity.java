/*
 * Displays one bulletin's publisher, title and content, taken from the "publish", "title" and
 * "content" string extras that BusBulletinActivity puts on the launching intent.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvezo.bus.R;

/**
 * 公告详情
 */
public class BusBulletinDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_bulletin_detail);
		
		Intent intent = getIntent();
		
		TextView tvPublish = (TextView) findViewById(R.id.bus_bulletin_publish_info);
		// A missing extra yields null, which TextView shows as empty text.
		tvPublish.setText(intent.getStringExtra("publish"));
		
		TextView tvTitle = (TextView) findViewById(R.id.bus_bulletin_title);
		tvTitle.setText(intent.getStringExtra("title"));
		
		TextView tvContent = (TextView) findViewById(R.id.bus_bulletin_content);
		tvContent.setText(intent.getStringExtra("content"));
	}

	public void back(View v) {
		onBackPressed();
	}
}

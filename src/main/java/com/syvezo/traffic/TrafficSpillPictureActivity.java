/*
 * Shows each picture address from the intent as a full-width image, stacked in array order.
 */
package com.syvezo.traffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvezo.xiangtan.R;

/**
 * 路况爆料图片：依次显示一条爆料的全部图片。extras：pics（图片地址数组）
 */
public class TrafficSpillPictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_spill_picture);

		LinearLayout pictures = (LinearLayout) findViewById(R.id.traffic_spill_pictures);
		for (String url : getIntent().getStringArrayExtra("pics")) {
			ImageView image = new ImageView(this);
			// Adjusted bounds, together with full width and wrap-content height, keep the aspect
			// ratio: an 800×600 picture on a 400-pixel-wide screen shows 300 pixels tall.
			image.setAdjustViewBounds(true);
			pictures.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageLoader.getInstance().displayImage(url, image);
		}
	}

	public void back(View v) {
		onBackPressed();
	}
}

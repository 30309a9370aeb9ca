/*
 * Lists a fixed set of nearby-search categories, and a tap opens PoiSearchNearbyActivity with the
 * tapped category text as the "key" extra.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class PoiNearbyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_nearby);

		// Declared final so the click listener can read it; its order sets the positions the
		// listener receives.
		final String[] categories = new String[] { "餐饮", "加油站", "停车场", "高速服务区",
				"汽车维修", "长途汽车站", "电影院", "地铁", "景点", "购物中心", "超市", "KTV", "银行", "酒吧",
				"咖啡厅", "网吧", "沐浴", "ATM", "学校", "医院", "邮局", };
		ListView lv = (ListView) findViewById(R.id.category_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, categories);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PoiNearbyActivity.this,
						PoiSearchNearbyActivity.class);
				// position indexes categories, matching the adapter built from the same array.
				intent.putExtra("key", categories[position]);
				startActivity(intent);
			}
		});
	}
	
	/**
     * 返回操作
     * @param v
     */
	public void back(View v) {
		// Follows the same path as the system back key.
		onBackPressed();
	}
	
}

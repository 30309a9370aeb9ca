/*
 * Reuses the taxi place-input screen. Before the parent's onCreate runs, it copies the caller's
 * "tag" extra into "hint", so the parent already sees the hint when it builds the input box.
 */
package com.syvezo.common.activity;

import android.os.Bundle;

import com.syvezo.taxi.passenger.activity.TaxiPoiInputActivity;

/**
 * 地点搜索：与出租车的地点输入页是同一个界面（城市内搜索，返回 name、latE6、lngE6）。
 * 调用者用 "tag" 给出输入框的提示文字。
 */
public class PoiSearchActivity extends TaxiPoiInputActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("hint", getIntent().getStringExtra("tag"));
		super.onCreate(savedInstanceState);
	}
}

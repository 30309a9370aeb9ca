/*
 * Builds a five-tab screen: each tab gets an inflated icon-and-label indicator and shows one of
 * five fragment containers, and on first creation a support Fragment is added into each container.
 * The three int arrays are parallel, so entry i of labels, icons and container ids together
 * describe tab i. Resume and pause are also reported to MobclickAgent.
 */
package com.syvezo.bus.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 公交搜索页面
 */
public class BusActivity extends FragmentActivity {

	private TabHost mTabHost;
	
	/**
	 * Sized by hand to 5 while the loop runs to mLabelIds.length, so a sixth label would need this
	 * array grown too or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private View[] mTabs = new View[5];
	private int[] mLabelIds = { R.string.bus_transfer, R.string.bus_station_search, R.string.bus_line_search, R.string.bus_favorite_store, R.string.more },
	mIconIds = { R.drawable.tab_bustransfer, R.drawable.tab_busstation, R.drawable.tab_busline, R.drawable.tab_busfavor, R.drawable.tab_more},
	mFragmentIds = { R.id.bus_route_fragment, R.id.bus_station_fragment, R.id.bus_line_fragment, R.id.bus_store_fragment, R.id.bus_more_fragment };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id must be set up before any addTab call.
		mTabHost.setup();
		ImageView ivIcon;
		TextView tvLabel;
		for(int i = 0; i < mLabelIds.length; i++) {
			mTabs[i] = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
			ivIcon = (ImageView) mTabs[i].findViewById(R.id.tab_icon);
			ivIcon.setImageResource(mIconIds[i]);
			tvLabel = (TextView) mTabs[i].findViewById(R.id.tab_label);
			tvLabel.setText(getString(mLabelIds[i]));
			// Each tab's tag is its localized label text, and its content is the container at the
			// same index.
			mTabHost.addTab(mTabHost.newTabSpec(getString(mLabelIds[i])).setIndicator(
					mTabs[i]).setContent(mFragmentIds[i]));
		}
		// The tab fragments are added here, not by <fragment> tags: the platform takes those tags
		// for its own Fragment class, which these support Fragments are not.
		if (savedInstanceState == null) {
			// Only on a fresh start: after recreation the FragmentManager restores these fragments
			// itself, and adding them again would stack a second copy in every container.
			getSupportFragmentManager().beginTransaction().add(R.id.bus_route_fragment, new BusRouteFragment())
					.add(R.id.bus_station_fragment, new BusStationFragment()).add(R.id.bus_line_fragment, new BusLineFragment())
					.add(R.id.bus_store_fragment, new BusStoreFragment()).add(R.id.bus_more_fragment, new BusMoreFragment()).commit();
		}
	}
	
	public void back(View view) {
		onBackPressed();
	}
	
	@Override
	public void onResume() {
		// Analytics session calls are paired, resume here and pause in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}

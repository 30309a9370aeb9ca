package com.syvezo.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvezo.bus.R;

/**
 * 公交主页的线路标签：一个搜索框，点击进入线路搜索（BusLineSearchActivity）。
 */
public class BusLineFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.bus_line_fragment, container, false);
		content.findViewById(R.id.search_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), BusLineSearchActivity.class));
			}
		});
		return content;
	}
}

/*
 * Lets the user find a city by typing part of its name or letters of its pinyin, and returns the
 * tapped city to the caller. Each text change restarts a 600 ms timer on mHandler; when it fires,
 * the current text is lowercased and either clears the list or filters mAllCityInfo into
 * mCityList, which mAdapter shows. onItemClick puts the chosen FlightCity in the result Intent
 * under city and finishes.
 */
package com.syvezo.flight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FlightCityInputActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private static final int MSG_SEARCH_FLIGHT_CITY = 0x01;

	private EditText mSearchEdit;

	/**
	 * 机票所有城市信息
	 */
	private List<FlightCity> mAllCityInfo;
	/**
	 * Current matches, shared by the handler, the adapter and onItemClick, so a list position
	 * indexes straight into it.
	 */
	private List<FlightCity> mCityList = new ArrayList<FlightCity>();

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH_FLIGHT_CITY:
				// Reads the text when the message fires, not when the edit happened, so the latest
				// text is what gets searched.
				String key = mSearchEdit.getText().toString().toLowerCase();
				if (TextUtils.isEmpty(key)) {
					mCityList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					queryFlightCity(key);
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);

		mAllCityInfo = FlightManager.getCityList();

		findViewById(R.id.search_map_btn).setVisibility(View.GONE);
		mSearchEdit = (EditText) findViewById(R.id.search_edit);

		String tag = getIntent().getStringExtra("tag");
		if ("start".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_flight_start);
		} else if ("end".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_flight_end);
		}
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Removing the pending message before posting a new one debounces typing: only an
				// edit followed by 600 ms without another edit triggers a search.
				mHandler.removeMessages(MSG_SEARCH_FLIGHT_CITY);
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_FLIGHT_CITY, 600);
			}
		});
		ListView lvCity = (ListView) findViewById(R.id.result_list);
		lvCity.setAdapter(mAdapter);
		lvCity.setOnItemClickListener(this);
	}

	private void queryFlightCity(String name) {
		mCityList.clear();
		if (mAllCityInfo != null) {
			for (FlightCity city : mAllCityInfo) {
				// A name containing the key is added at once and the pinyin test is skipped for
				// that city.
				if (city.getName().contains(name)) {
					mCityList.add(city);
				} else {
					// match the typed letters in order against the pinyin
					String regex = "\\w*";
					for (int i = 0; i < name.length(); i++) {
						regex += Pattern.quote(String.valueOf(name.charAt(i)));
						regex += "\\w*";
					}
					if (city.getPinyin().toLowerCase().matches(regex)) {
						mCityList.add(city);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row already carries its HandleView tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(FlightCityInputActivity.this)
						.inflate(R.layout.search_result_item, null);
				hv = new HandleView();
				hv.tvName = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(hv);
			}
			FlightCity city = mCityList.get(position);
			hv.tvName.setText(city.getName());
			return convertView;
		}

		class HandleView {
			TextView tvName;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FlightCity city = mCityList.get(position);
		Intent intent = new Intent();
		intent.putExtra("city", city);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void back(View view) {
		onBackPressed();
	}

}

/*
 * Lets the user type a place name, searches points of interest in the selected city and returns
 * the chosen one to the caller. Text changes are debounced through a Handler message. That message
 * either clears the list for empty input or starts a search on the shared BMapSearch singleton.
 * The result callback filters the hits into mPoiListInfo and refreshes the adapter. Tapping a row
 * records it in history and finishes with RESULT_OK carrying "name", "latE6" and "lngE6"; tapping
 * a row's arrow instead opens RoutePoiMapActivity to preview that point.
 */
package com.syvezo.bus.activity;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.CityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A activity view search poi location.
 */
public class RouteSearchPoiActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int MSG_SEARCH_POI = 1;
	
	private EditText mPoiEdit;
	
	private ProgressBar mProgress;
	
	private CityManager mCityMan;
	private BusManager mBusMan;
	
	private BMapSearch mSearch;
	/**
	 * Backing list for the adapter; the handler and the search callback both clear it and call
	 * notifyDataSetChanged after changing it.
	 */
	private List<PoiInfo> mPoiListInfo = new ArrayList<PoiInfo>();

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH_POI:
				String key = mPoiEdit.getText().toString();
				// Empty input clears the results locally instead of searching.
				if (TextUtils.isEmpty(key)) {
					mPoiListInfo.clear();
					mPoiAdapter.notifyDataSetChanged();
				} else {
					mProgress.setVisibility(View.VISIBLE);
					mSearch.poiSearchInCity(mCityMan.getSelectedCity(), key);
				}
				break;
			}
		}
	};

	private BaseAdapter mPoiAdapter = new BaseAdapter() {

		class HandleView {
			TextView tvName;
			TextView tvDesp;
			ImageView ivArrow;
		}

		@Override
		public int getCount() {
			return mPoiListInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mPoiListInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HandleView hv;
			// A recycled row reuses the holder stored in its tag, so the findViewById calls and
			// the VISIBLE setting on tvDesp run only once per inflated row.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(RouteSearchPoiActivity.this).inflate(R.layout.search_result_item, null);
				hv = new HandleView();

				hv.tvName = (TextView) convertView.findViewById(R.id.name);
				hv.tvDesp = (TextView) convertView.findViewById(R.id.desp);
				hv.ivArrow = (ImageView) convertView.findViewById(R.id.right_arrow);
				hv.tvDesp.setVisibility(View.VISIBLE);

				convertView.setTag(hv);
			}

			final PoiInfo poiInfo = mPoiListInfo.get(position);
			hv.tvName.setText(poiInfo.getName());
			// Types 1 and 3 get a prefix before the address; any other type shows the bare
			// address.
			switch (poiInfo.getPoiType()) {
			case 1: // 公交站
				hv.tvDesp.setText("公交站: " + poiInfo.getAddress());
				break;
			case 3: // 地铁站
				hv.tvDesp.setText("地铁站: " + poiInfo.getAddress());
				break;
			default:
				hv.tvDesp.setText(poiInfo.getAddress());
				break;
			}
			
			// A fresh listener is set on every bind, so a recycled arrow opens the POI now shown
			// in its row, not the one the row was first inflated for.
			hv.ivArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No "mylocation" extra is sent, so the map screen reads it as false and shows
					// this POI.
					Intent intent = new Intent(RouteSearchPoiActivity.this, RoutePoiMapActivity.class);
					intent.putExtra("poi", poiInfo);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);

		mCityMan = CityManager.getInstance();
		mBusMan = BusManager.getInstance();

		mProgress = (ProgressBar) findViewById(R.id.progress);
		findViewById(R.id.search_map_btn).setVisibility(View.GONE);

		mPoiEdit = (EditText) findViewById(R.id.search_edit);
		String tag = getIntent().getStringExtra("tag");
		if ("start".equalsIgnoreCase(tag)) {
			mPoiEdit.setHint(R.string.prompt_bus_transfer_start);
		} else if ("end".equalsIgnoreCase(tag)) {
			mPoiEdit.setHint(R.string.prompt_bus_transfer_end);
		}
		mPoiEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// debounce: search only after typing pauses
				mHandler.removeMessages(MSG_SEARCH_POI);
				// For example, typing three characters 200 ms apart cancels the first two pending
				// messages, so only one search runs, 600 ms after the last key.
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_POI, 600L);
			}
		});

		mSearch = BMapSearch.getInstance();
		mSearch.setOnGetPoiListener(new BMapSearch.OnGetPoiListener() {
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// Hidden for every result, errors included, since the handler showed it just
				// before searching.
				mProgress.setVisibility(View.GONE);
				mPoiListInfo.clear();
				// The list has already been cleared, so a null or empty result also empties the
				// visible list.
				if (res != null && res.getCurrentNumPois() > 0) {
					for (MKPoiInfo poi : res.getAllPoi()) {
						// skip bus lines and subway lines
						if (poi.ePoiType != 2 && poi.ePoiType != 4) {
							mPoiListInfo.add(new PoiInfo(poi));
						}
					}
				}
				mPoiAdapter.notifyDataSetChanged();
			}
		});

		ListView lvPoi = (ListView) findViewById(R.id.result_list);
		lvPoi.setAdapter(mPoiAdapter);
		lvPoi.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		PoiInfo poi = mPoiListInfo.get(position);
		// Saved before returning, so only picked entries reach the history, not ones that were
		// merely previewed.
		mBusMan.savePoiInfoToHistory(poi);
		
		Intent data = new Intent();
		data.putExtra("name", poi.getName());
		// Only the name and coordinates go back, unlike the preview, which passes the whole
		// serialized PoiInfo.
		data.putExtra("latE6", poi.getLatE6());
		data.putExtra("lngE6", poi.getLngE6());
		setResult(RESULT_OK, data);
		finish();
	}

	public void back(View view) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The shared search would otherwise keep this screen through its listener.
		mSearch.setOnGetPoiListener(null);
		super.onDestroy();
	}
}

/*
 * Lets the user type a place name, searches Baidu map points of interest for it and returns the
 * chosen place to the caller. Text changes are debounced through mHandler, which starts either a
 * nearby search around the point passed in the intent or an in-city search in the city selected in
 * CityManager. The BMapSearch listener refills mPoiListInfo, skipping entries of types 2 and 4,
 * and mPoiAdapter renders that list. Picking a row returns its name and E6 coordinates with
 * RESULT_OK and finishes.
 */
package com.syvezo.taxi.passenger.activity;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.CityManager;
import com.syvezo.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class TaxiPoiInputActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final int POI_SEARCH_NEARBY = 0x01;
	public static final int POI_SEARCH_INCITY = 0x02;
	/**
	 * Radius passed to the nearby search together with mGeoPt.
	 */
	private static final int POI_SEARCH_RADIUS = 2000;
	private static final int MSG_SEARCH_POI = 0x01;
	
	private List<MKPoiInfo> mPoiListInfo = new ArrayList<MKPoiInfo>();
	private BMapSearch mSearch;
	private CityManager mCityMan;

	private ProgressBar mProgress;
	private EditText mPoiEdit;
	
	private int mPoiSearchType;
	private GeoPoint mGeoPt;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH_POI:
				String key = mPoiEdit.getText().toString();
				// An empty box clears the shown results instead of searching; the progress bar
				// appears only when a search is issued and is hidden again by the result listener.
				if (!TextUtils.isEmpty(key)) {
					mProgress.setVisibility(View.VISIBLE);
					switch (mPoiSearchType) {
					case POI_SEARCH_NEARBY:
						mSearch.poiSearchNearBy(key, mGeoPt, POI_SEARCH_RADIUS);
						break;
					case POI_SEARCH_INCITY:
						mSearch.poiSearchInCity(mCityMan.getSelectedCity(), key);
						break;
					}
				} else {
					mPoiListInfo.clear();
					mPoiAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);
		
		mCityMan = CityManager.getInstance();
		
		// Defaults to an in-city search when the caller sets no type; mGeoPt is built only for
		// nearby searches, from microdegree extras that default to 0.
		mPoiSearchType = getIntent().getIntExtra("poi_search_type", POI_SEARCH_INCITY);
		if (mPoiSearchType == POI_SEARCH_NEARBY) {
			int latE6 = getIntent().getIntExtra("latE6", 0);
			int lngE6 = getIntent().getIntExtra("lngE6", 0);
			mGeoPt = new GeoPoint(latE6, lngE6);
		}

		mProgress = (ProgressBar) findViewById(R.id.progress);
		findViewById(R.id.search_map_btn).setVisibility(View.GONE);

		mPoiEdit = (EditText) findViewById(R.id.search_edit);
		mPoiEdit.setHint(getIntent().getStringExtra("hint"));
		
		mPoiEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cancelling the pending search before posting a new one means a search starts
				// only after typing pauses for 600 ms; typing three letters quickly yields one
				// search for the full text.
				mHandler.removeMessages(MSG_SEARCH_POI);
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_POI, 600);
			}
		});

		mSearch = BMapSearch.getInstance();
		mSearch.setOnGetPoiListener(new BMapSearch.OnGetPoiListener() {
			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int iError) {
				mProgress.setVisibility(View.GONE);
				mPoiListInfo.clear();
				// The list is cleared first, so a null result or one with no points leaves it
				// empty rather than showing old results.
				if (result != null && result.getCurrentNumPois() > 0)
					for (MKPoiInfo poi : result.getAllPoi())
						if (poi.ePoiType != 2 && poi.ePoiType != 4)
							mPoiListInfo.add(poi);
				mPoiAdapter.notifyDataSetChanged();
			}
		});

		ListView lvPoi = (ListView) findViewById(R.id.result_list);
		lvPoi.setAdapter(mPoiAdapter);
		lvPoi.setOnItemClickListener(this);
	}

	/**
	 * Field initializers run when the activity is constructed, before onCreate, so this adapter
	 * already exists when onCreate attaches it and when the handler or search listener notify it.
	 */
	private BaseAdapter mPoiAdapter = new BaseAdapter() {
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
			HandleView hv;
			if (convertView != null)
				hv = (HandleView) convertView.getTag();
			else {
				convertView = LayoutInflater.from(TaxiPoiInputActivity.this).inflate(R.layout.search_result_item, null);
				hv = new HandleView();
				hv.tvName = (TextView) convertView.findViewById(R.id.name);
				hv.tvDesp = (TextView) convertView.findViewById(R.id.desp);
				// The description line is made visible once, when the row is inflated, and
				// recycled rows keep it visible.
				hv.tvDesp.setVisibility(View.VISIBLE);
				convertView.setTag(hv);
			}
			
			MKPoiInfo poiInfo = mPoiListInfo.get(position);
			hv.tvName.setText(poiInfo.name);
			
			// Types 1 and 3 get a fixed prefix before the address; every other type shows the
			// address alone.
			switch (poiInfo.ePoiType) {
			case 1: // 公交站
				hv.tvDesp.setText("公交站: " + poiInfo.address);
				break;
			case 3: // 地铁站
				hv.tvDesp.setText("地铁站: " + poiInfo.address);
				break;
			default:
				hv.tvDesp.setText(poiInfo.address);
				break;
			}

			return convertView;
		}

		class HandleView {
			TextView tvName;
			TextView tvDesp;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converting to PoiInfo supplies the name and integer coordinates put in the result; the
		// starting activity reads them under the keys name, latE6 and lngE6 in onActivityResult.
		PoiInfo poiInfo = new PoiInfo(mPoiListInfo.get(position));
		
		Intent intent = new Intent();
		intent.putExtra("name", poiInfo.getName());
		intent.putExtra("latE6", poiInfo.getLatE6());
		intent.putExtra("lngE6", poiInfo.getLngE6());

		// The result has to be set before finish so it is delivered to the activity that started
		// this one for a result.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void back(View view) {
		onBackPressed();
	}
}

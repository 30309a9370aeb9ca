/*
 * Lets the user pick a start and an end point for a bus transfer search and then opens a result
 * screen with both points. The points can come from a search screen, a map picker, saved home or
 * company places, the last known location, or a history list. Every path writes the mStart or mEnd
 * node together with the matching text field, and the search button reads those two nodes. The
 * history ListView has three fixed header rows, then BusManager's records, then a footer row that
 * clears the history and is removed while there are no records. When a location is already known
 * at creation, an asynchronous reverse geocode fills the start point through the shared BMapSearch
 * listener, and onDestroy detaches that listener.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.activity.PoiInputMapActivity;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BusRouteFragment extends Fragment implements OnClickListener,
		OnItemClickListener {
	/**
	 * These codes are the request codes for the picker activities. They also match dialog item
	 * indexes 0 (set start) and 1 (set end), so the same value can pick the slot in
	 * setMyLocationAsNode and setPoiInfoAsNode.
	 */
	public static final int CODE_START_POI = 0;
	public static final int CODE_END_POI = 1;
	
	private PreferencesHelper mPreferencesMan;
	private CityManager mCityMan;
	private LocationManager mLocMan;
	private BusManager mBusMan;
	private BMapSearch mSearch;

	/**
	 * Null until a point is chosen; the search branch of onClick refuses to launch while either
	 * one is null.
	 */
	private MKPlanNode mStart;
	private MKPlanNode mEnd;

	private Button mStartMapBtn;
	private Button mEndMapBtn;
	private EditText mStartText;
	private EditText mEndText;
	private Button mSearchBtn;
	private ListView mPoiHistoryView;
	private View mHistoryClearView;

	/**
	 * In-memory copy of BusManager's history that the adapter reads; updatePoiInfoHistory and
	 * clearPoiInfoHistory keep it in step with the stored history.
	 */
	private List<PoiInfo> mPoiInfoRecords = new ArrayList<PoiInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.bus_route_fragment, container, false);
		mCityMan = CityManager.getInstance();
		mPreferencesMan = PreferencesHelper.getInstance();
		mLocMan = LocationManager.getInstance();
		mBusMan = BusManager.getInstance();

		// Cleared first because the fragment instance, and this list, can outlive its view, so
		// onCreateView may run again on a list that is already filled.
		mPoiInfoRecords.clear();
		mPoiInfoRecords.addAll(mBusMan.getPoiInfoHistory());

		View startLy = content.findViewById(R.id.bus_transfer_start);
		ImageView icon = (ImageView) startLy.findViewById(R.id.search_icon);
		icon.setVisibility(View.GONE);

		TextView label = (TextView) startLy.findViewById(R.id.search_label);
		label.setText(R.string.bus_transfer_label_start);
		label.setVisibility(View.VISIBLE);

		mStartText = (EditText) startLy.findViewById(R.id.search_edit);
		// Not focusable, so a tap opens no keyboard and goes to onClick, which opens the search
		// screen instead.
		mStartText.setFocusable(false);
		mStartText.setOnClickListener(this);

		mStartMapBtn = (Button) startLy.findViewById(R.id.search_map_btn);
		mStartMapBtn.setOnClickListener(this);

		View endLy = content.findViewById(R.id.bus_transfer_end);
		ImageView endIcon = (ImageView) endLy.findViewById(R.id.search_icon);
		endIcon.setVisibility(View.GONE);

		TextView endLabel = (TextView) endLy.findViewById(R.id.search_label);
		endLabel.setText(R.string.bus_transfer_label_end);
		endLabel.setVisibility(View.VISIBLE);

		mEndText = (EditText) endLy.findViewById(R.id.search_edit);
		mEndText.setFocusable(false);
		mEndText.setOnClickListener(this);

		mEndMapBtn = (Button) endLy.findViewById(R.id.search_map_btn);
		mEndMapBtn.setOnClickListener(this);

		Button btnSwitch = (Button) content.findViewById(R.id.bus_transfer_switch_btn);
		btnSwitch.setOnClickListener(this);

		mSearchBtn = (Button) content.findViewById(R.id.bus_route_search_btn);
		mSearchBtn.setOnClickListener(this);
		
		mPoiHistoryView = (ListView)content.findViewById(R.id.poi_history_list);
		// Order matters: onItemClick treats list positions 0, 1 and 2 as home, company and my
		// location. Only the last row gets a listener; the other two hide their arrow.
		setupHeadView(inflater, R.string.bus_go_home, null);
		setupHeadView(inflater, R.string.bus_go_company, null);
		setupHeadView(inflater, R.string.my_location, new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						RoutePoiMapActivity.class);
				intent.putExtra("mylocation", true);
				startActivity(intent);
			}
		});

		// Headers and the footer are added before setAdapter, which older ListView versions
		// require; the footer can still be removed and re-added later.
		mHistoryClearView = inflater.inflate(R.layout.search_record_clear, null);
		mPoiHistoryView.addFooterView(mHistoryClearView);
		mPoiHistoryView.setAdapter(mAdapter);
		mPoiHistoryView.setOnItemClickListener(this);
		if (mPoiInfoRecords.size() <= 0) {
			hideHistoryClearView();
		}

		// The geocode result arrives later and replaces mStart with an address-named node.
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			reverseGeocode(location.getLatitude(), location.getLongitude());
		}
		
		return content;
	}
	
	/**
	 * Reuses the history row layout with the description hidden. It must run after mPoiHistoryView
	 * is assigned, since it adds the row as a header.
	 */
	private void setupHeadView(LayoutInflater inflater, int titleId,
			OnClickListener listener) {
		View view = inflater.inflate(R.layout.poi_info_list_item, null);
		TextView tv = (TextView) view.findViewById(R.id.poi_info_name);
		tv.setText(titleId);
		view.findViewById(R.id.poi_info_desp).setVisibility(View.GONE);
		ImageView ivArrow = (ImageView) view.findViewById(R.id.arrow);
		if (listener == null) {
			ivArrow.setVisibility(View.GONE);
		} else {
			ivArrow.setOnClickListener(listener);
		}
		mPoiHistoryView.addHeaderView(view);
	}

	@Override
	public void onClick(View v) {
		// The text fields open the search screen and the map buttons open the map picker. Both
		// report back through onActivityResult, where the request code chooses the slot.
		if (v.equals(mStartText)) {
			Intent in = new Intent(getActivity(), RouteSearchPoiActivity.class);
			in.putExtra("tag", "start");
			startActivityForResult(in, CODE_START_POI);
		} else if (v.equals(mEndText)) {
			Intent in = new Intent(getActivity(), RouteSearchPoiActivity.class);
			in.putExtra("tag", "end");
			startActivityForResult(in, CODE_END_POI);
		} else if (v.equals(mStartMapBtn)) {
			Intent in = new Intent(getActivity(), PoiInputMapActivity.class);
			startActivityForResult(in, CODE_START_POI);
		} else if (v.equals(mEndMapBtn)) {
			Intent in = new Intent(getActivity(), PoiInputMapActivity.class);
			startActivityForResult(in, CODE_END_POI);
		} else if (v.getId() == R.id.bus_route_search_btn) {
			if (mStart == null) {
				Utils.showShort(R.string.toast_bus_transfer_start_empty);
			} else if (mEnd == null) {
				Utils.showShort(R.string.toast_bus_transfer_end_empty);
			} else {
				// The current city's bus module picks the result screen: transfertype "1" (any
				// case) selects BusRouteResultActivity2; a missing module or any other value
				// selects BusRouteResultActivity. Coordinates are passed as integer microdegrees.
				JSONObject module = mCityMan.getFunctionModule("bus");
				Intent intent;
				if (module != null && "1".equalsIgnoreCase(module.optString("transfertype"))) {
					intent = new Intent(getActivity(), BusRouteResultActivity2.class);
				} else {
					intent = new Intent(getActivity(), BusRouteResultActivity.class);
				}
				intent.putExtra("start_name", mStart.name);
				intent.putExtra("start_latE6", mStart.pt.getLatitudeE6());
				intent.putExtra("start_lngE6", mStart.pt.getLongitudeE6());
				intent.putExtra("end_name", mEnd.name);
				intent.putExtra("end_latE6", mEnd.pt.getLatitudeE6());
				intent.putExtra("end_lngE6", mEnd.pt.getLongitudeE6());
				startActivity(intent);
			}
		} else if (v.getId() == R.id.bus_transfer_switch_btn) {
			// Swaps the nodes; an empty slot clears its text field through setText(null).
			MKPlanNode node = mStart;
			mStart = mEnd;
			mEnd = node;
			if (mStart != null) {
				mStartText.setText(mStart.name);
			} else {
				mStartText.setText(null);
			}
			if (mEnd != null) {
				mEndText.setText(mEnd.name);
			} else {
				mEndText.setText(null);
			}
		}
	}

	/**
	 * Counts only history records; the ListView wraps this adapter with the headers and footer, so
	 * list positions are shifted by the header count.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mPoiInfoRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mPoiInfoRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row keeps its holder in the tag, which avoids repeated findViewById
			// calls.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.poi_info_list_item, null);
				hv = new HandleView();
				hv.tvName = (TextView) convertView
						.findViewById(R.id.poi_info_name);
				hv.tvDesp = (TextView) convertView
						.findViewById(R.id.poi_info_desp);
				hv.ivArrow = (ImageView) convertView.findViewById(R.id.arrow);
				convertView.setTag(hv);
			}

			final PoiInfo poiInfo = mPoiInfoRecords.get(position);
			hv.tvName.setText(poiInfo.getName());
			// Types 1 and 3 get a fixed station-kind prefix before the address; any other type
			// shows the bare address.
			switch (poiInfo.getPoiType()) {
			case 1:
				hv.tvDesp.setText("公交站: " + poiInfo.getAddress());
				break;
			case 3:
				hv.tvDesp.setText("地铁站: " + poiInfo.getAddress());
				break;
			default:
				hv.tvDesp.setText(poiInfo.getAddress());
				break;
			}
			// Rebound on every getView so the arrow of a recycled row opens the map for the record
			// now shown, not an earlier one.
			hv.ivArrow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							RoutePoiMapActivity.class);
					intent.putExtra("poi", poiInfo);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class HandleView {
			TextView tvName;
			TextView tvDesp;
			ImageView ivArrow;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		// Header rows: 0 = go home, 1 = go to company, 2 = my location
		final int position = pos - mPoiHistoryView.getHeaderViewsCount();
		if (position >= mPoiInfoRecords.size()) {
			clearPoiInfoHistory();
		} else if (pos <= 1) {
			if (isMyLocationValid()) {
				PoiInfo poi = null;
				switch (pos) {
				case 0:
					poi = mPreferencesMan.getMyHome();
					if (poi == null) {
						Utils.showShort(R.string.toast_bus_transfer_home_null);
						return;
					}
					break;
				case 1:
					poi = mPreferencesMan.getMyCompany();
					if (poi == null) {
						Utils.showShort(R.string.toast_bus_transfer_company_null);
						return;
					}
					break;
				}
				setMyLocationAsNode(CODE_START_POI);
				setPoiInfoAsNode(poi, CODE_END_POI);
				// Reuses the search branch, which matches mSearchBtn by its id.
				onClick(mSearchBtn);
			}
		} else {
			// Item indexes: 0 start and 1 end, equal to the request codes; 2 saves as home; 3
			// saves as company.
			String[] items = new String[] {
					getString(R.string.bus_transfer_set_start),
					getString(R.string.bus_transfer_set_end),
					getString(R.string.bus_transfer_my_home),
					getString(R.string.bus_transfer_my_company) };
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.bus_transfer)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The my-location row has a negative position, so it is handled by pos
							// and saves or uses the current location instead of a record.
							if (pos == 2) {
								if (isMyLocationValid()) {
									switch (which) {
									case 2:
										mPreferencesMan
												.updateMyHome(new PoiInfo(
														"我的家",
														mLocMan.getLastKnownLocation()));
										break;
									case 3:
										mPreferencesMan
												.updateMyCompany(new PoiInfo(
														"我的公司",
														mLocMan.getLastKnownLocation()));
										break;
									default:
										setMyLocationAsNode(which);
									}
								}
							} else {
								// The chosen record is saved to history again before any rename.
								// After that, the list is reloaded from BusManager.
								PoiInfo poi = mPoiInfoRecords.get(position);
                                mBusMan.savePoiInfoToHistory(poi);
								switch (which) {
								case 2:
									poi.setName(getString(R.string.bus_transfer_my_home));
									mPreferencesMan.updateMyHome(poi);
									break;
								case 3:
									poi.setName(getString(R.string.bus_transfer_my_company));
									mPreferencesMan.updateMyCompany(poi);
									break;
								default:
									setPoiInfoAsNode(poi, which);
								}

                                updatePoiInfoHistory();
							}
						}
					}).create().show();
		}
	}

	/**
	 * Fails with a toast when a located city differs from the current city, or when there is no
	 * last known location. If no city is located, only the location check applies.
	 */
	private boolean isMyLocationValid() {
		boolean valid = false;
		if (mCityMan.isLocated() && !mCityMan.isCurrentCity()) {
			Utils.showShort(R.string.toast_city_not_match);
		} else {
			BDLocation location = mLocMan.getLastKnownLocation();
			if (location == null) {
            	Utils.showShort(R.string.toast_location_failed);
            } else {
            	valid = true;
            }
		}
		return valid;
	}
	
	/**
	 * Needs a non-null last known location; every caller checks isMyLocationValid first. Any code
	 * other than the two request codes sets nothing.
	 */
	private void setMyLocationAsNode(int code) {
		BDLocation location = mLocMan.getLastKnownLocation();
		MKPlanNode node = new MKPlanNode();
		node.name = getString(R.string.my_location);
		// Degrees become truncated microdegrees, e.g. 39.9152347 × 1E6 → 39915234.
		node.pt = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		switch (code) {
		case CODE_START_POI:
			mStart = node;
			mStartText.setText(mStart.name);
			break;
		case CODE_END_POI:
			mEnd = node;
			mEndText.setText(mEnd.name);
			break;
		}
	}

	/**
	 * Uses the record's stored microdegree values directly, so no conversion is needed.
	 */
	private void setPoiInfoAsNode(PoiInfo poi, int code) {
		MKPlanNode node = new MKPlanNode();
		node.name = poi.getName();
		node.pt = new GeoPoint(poi.getLatE6(), poi.getLngE6());
		switch (code) {
		case CODE_START_POI:
			mStart = node;
			mStartText.setText(mStart.name);
			break;
		case CODE_END_POI:
			mEnd = node;
			mEndText.setText(mEnd.name);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result leaves both slots unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_START_POI:
				mStart = new MKPlanNode();
				// Both pickers are read with the same extras; a missing coordinate becomes 0.
				mStart.name = data.getStringExtra("name");
				mStart.pt = new GeoPoint(data.getIntExtra("latE6", 0),
						data.getIntExtra("lngE6", 0));
				mStartText.setText(mStart.name);
				break;
			case CODE_END_POI:
				mEnd = new MKPlanNode();
				mEnd.name = data.getStringExtra("name");
				mEnd.pt = new GeoPoint(data.getIntExtra("latE6", 0),
						data.getIntExtra("lngE6", 0));
				mEndText.setText(mEnd.name);
				break;
			}
			// The history is reloaded after every OK result, whichever slot it filled.
			updatePoiInfoHistory();
		}
	}

	/**
	 * Clears the stored history, then the local copy, and then the footer, so the list shows only
	 * the headers.
	 */
	private void clearPoiInfoHistory() {
		mBusMan.clearPoiInfoHistory();
		mPoiInfoRecords.clear();
		mAdapter.notifyDataSetChanged();
		hideHistoryClearView();
	}

	private void updatePoiInfoHistory() {
		mPoiInfoRecords.clear();
		mPoiInfoRecords.addAll(mBusMan.getPoiInfoHistory());
		mAdapter.notifyDataSetChanged();
		// Shows the footer when records exist; this method never hides it.
		if (mPoiInfoRecords.size() > 0) {
			showHistoryClearView();
		}
	}

	private void showHistoryClearView() {
		// The count guard stops the single footer from being added twice or removed when absent.
		if (mPoiHistoryView.getFooterViewsCount() <= 0) {
			mPoiHistoryView.addFooterView(mHistoryClearView);
		}
	}

	private void hideHistoryClearView() {
		if (mPoiHistoryView.getFooterViewsCount() > 0) {
			mPoiHistoryView.removeFooterView(mHistoryClearView);
		}
	}

	private void reverseGeocode(double lat, double lng) {
		// The shared search and its listener are set up only on the first call; later calls reuse
		// them.
		if (mSearch == null) {
			mSearch = BMapSearch.getInstance();
			mSearch.setOnGetAddrListener(new BMapSearch.OnGetAddrListener() {

				@Override
				public void onGetAddrResult(MKAddrInfo result, int iError) {
					// Only results of type 1 with no error are used. The name is the first POI's
					// name plus a comma, added only when more than one POI is returned, followed
					// by the street and street number. Example: POIs A and B with street "X Rd"
					// and number "5" give "A,X Rd5".
					if (result.type == 1 && iError == 0) {
						String strAddr = "";
						if (result.poiList != null && result.poiList.size() > 1) {
							strAddr += result.poiList.get(0).name + ",";
						}
						strAddr += result.addressComponents.street
								+ result.addressComponents.streetNumber;
						MKPlanNode node = new MKPlanNode();
						node.pt = new GeoPoint(result.geoPt.getLatitudeE6(),
								result.geoPt.getLongitudeE6());
						node.name = strAddr;
						mStart = node;
						mStartText.setText(mStart.name);
					}
				}
			});
		}
		// Same microdegree conversion as setMyLocationAsNode: truncated, not rounded.
		GeoPoint pt = new GeoPoint((int) (lat * 1E6), (int) (1E6 * lng));
		mSearch.reverseGeocode(pt);
	}

	@Override
	public void onDestroy() {
		// The shared search keeps its listener, which holds this fragment, until it is dropped.
		if (mSearch != null) {
			mSearch.setOnGetAddrListener(null);
		}
		super.onDestroy();
	}
}

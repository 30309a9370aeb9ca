/*
 * Shows a list of public bicycle stations that is filled in one of three ways: a nearby search
 * around a point, a paged search by name, or the signed-in user's stored favorites. Every route
 * writes into the single shared list mBicycleStations, and the inline adapter draws that list.
 * Pull-to-refresh asks for live counts for every listed station and merges them into the existing
 * entries by station number. The BicycleManager singleton passes the selected station, the station
 * list and the radius selection to the detail and map screens, and it reports favorite changes
 * back through the listener interface.
 */
package com.syvezo.bicycle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.bicycle.R;
import com.syvezo.bicycle.model.BicycleFavorite;
import com.syvezo.bicycle.model.BicycleStation;
import com.syvezo.bicycle.utils.BicycleManager;
import com.syvezo.common.activity.PoiSearchActivity;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**********************************************************************
 * @FileName: BicycleActivity.java
 * 
 * @Description: 聚合公共自行车单车站列表
 * 
 **********************************************************************/
public class BicycleActivity extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, BicycleManager.BicycleFavoriteUpdateListener {
	/**
	 * Page size for name searches. The offset of each page is the current list size, so pages are
	 * appended in order.
	 */
	private static final int BICYCLE_PAGE_SIZE = 20;
	/**
	 * Request code for the place picker. The map screen uses the literal code 1, so the two must
	 * stay different for onActivityResult to tell the results apart.
	 */
	public static final int CODE_POI = 0;

	private PullToRefreshListView mBicycleListView;
	private EditText mSearchEdit;
	private ListView mActualListView;
	private TextView mMoreTextView;
	private LinearLayout mLoadProgressBar;
	/**
	 * Footer that holds the "more" text and its loading spinner. It is attached only while a name
	 * search has more results than are loaded.
	 */
	private View mPageLoadView;
	private ComboSeekBar mSeekBar;
	/**
	 * Radius values read from a resource array. Each index lines up with the seek bar labels and
	 * with the manager's radius selection.
	 */
	private int[] mRadiusOptions;
	private int mRadius;
	/**
	 * Text of the last name search. Load-more reuses it, so later pages ask for the same name even
	 * if the edit box has changed since.
	 */
	private String mSearchText;

	/**
	 * The single list behind the adapter and the item click handler. Nearby, name and favorites
	 * loads all write here, and goBicycleMap hands it to the map screen.
	 */
	private List<BicycleStation> mBicycleStations = new ArrayList<BicycleStation>();
	/**
	 * In-memory copy of the favorites stored in the local database. It is filled only when a user
	 * is signed in.
	 */
	private List<BicycleFavorite> mBicycleFavorites = new ArrayList<BicycleFavorite>();
	private BicycleManager mBicycleMan;
	private LocationManager mLocMan;
	private PoiInfo poiInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bicycle);

		mBicycleMan = BicycleManager.getInstance();
		// The favorite listener is registered only for signed-in users, and onDestroy clears it
		// again.
		if (UserManager.getInstance().isLogin()) {
			mBicycleMan.setBicycleFavoriteUpdateListener(this);
			getAllBicycleFavorites();
		}
		mLocMan = LocationManager.getInstance();

		findViewById(R.id.search_map_btn).setVisibility(View.GONE);
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.setHint("请输入位置名称");
		// The box is not focusable, so a tap opens the place picker through onClick instead of
		// typing into it.
		mSearchEdit.setFocusable(false);
		mSearchEdit.setOnClickListener(this);
		mSearchEdit.setOnEditorActionListener(this);

		mBicycleListView = (PullToRefreshListView) findViewById(R.id.bicycle_station_list);
		mBicycleListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						refreshAllBicycleStatus();
					}
				});
		mBicycleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions count the pull-to-refresh header views, so those are subtracted
				// before indexing the list. With one header, a tap at position 1 selects entry 0.
				int offset = mActualListView.getHeaderViewsCount();
				mBicycleMan.setSelectedStation(mBicycleStations.get(position - offset));
				startActivity(new Intent(BicycleActivity.this,
						BicycleDetailActivity.class));
			}
		});
		mActualListView = mBicycleListView.getRefreshableView();
		mActualListView.setAdapter(mAdapter);

		mPageLoadView = LayoutInflater.from(this).inflate(
				R.layout.list_page_load, null);
		mMoreTextView = (TextView) mPageLoadView.findViewById(R.id.more_id);
		mLoadProgressBar = (LinearLayout) mPageLoadView
				.findViewById(R.id.load_id);
		mMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreBicycleStation();
			}
		});

		mSeekBar = (ComboSeekBar) findViewById(R.id.bicycle_seekbar);
		mRadiusOptions = getResources().getIntArray(
				R.array.bicycle_search_radius_option);
		// The first radius starts as the default, which matches setSelection(0) on the seek bar
		// below.
		mRadius = mRadiusOptions[0];

		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < mRadiusOptions.length; i++) {
			labels.add(mRadiusOptions[i] + "米");
		}
		mSeekBar.setAdapter(labels);
		mSeekBar.setSelection(0);
		mSeekBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public synchronized void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The index is stored in the manager so the map screen can read it and hand back a
				// changed one.
				mBicycleMan.setRadiusSelection(position);
				mRadius = mRadiusOptions[position];
				searchNearbyBicycleStation(view);
			}
		});

		Intent data = getIntent();
		// A launch flagged "bus_stop" searches around coordinates passed in the extras. If either
		// value is missing, no search runs and the list stays empty. Any other launch uses the
		// last known device location.
		if ("bus_stop".equals(data.getStringExtra("flag"))) {
			Double lng = (Double) data.getSerializableExtra("lng");
			Double lat = (Double) data.getSerializableExtra("lat");
			if (lng != null && lat != null) {
				searchNearbyBicycleStation(lng, lat);
			}
		} else {
			if (mLocMan.getLastKnownLocation() == null) {
				Utils.showShort(R.string.toast_location_failed);
			} else {
				BDLocation location = mLocMan.getLastKnownLocation();
				searchNearbyBicycleStation(location.getLongitude(),
						location.getLatitude());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Registered only on the search box. The picked place comes back to onActivityResult under
		// CODE_POI.
		Intent in = new Intent(this,PoiSearchActivity.class);
		in.putExtra("tag", "请输入位置名称");
		startActivityForResult(in, CODE_POI);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only an Enter key-down starts a name search. A null event, such as from an IME action
		// button, does not. Returning false leaves the default editor handling in place.
		boolean search = false;
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
				&& (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
			search = true;
		}
		if (search) {
			searchBicycleStationByName(v);
		}
		return false;
	}

	public void back(View view) {
		onBackPressed();
	}

	public void goBicycleMap(View view) {
		// The current list is handed to the manager before the map opens. Request code 1 makes the
		// result restore the radius.
		mBicycleMan.setBicycleStations(mBicycleStations);
		startActivityForResult(new Intent(this, BicycleMapActivity.class), 1);
	}

	/**
	 * Rebuilds the list from the cached favorites and skips entries without a station. It then
	 * starts a refresh so the counts shown come from a live status query. Signed-out users only
	 * get a toast.
	 */
	public void showBicycleFavorites(View v) {
		if (UserManager.getInstance().isLogin()) {
			hidePageLoadView();
			mBicycleStations.clear();
			for (BicycleFavorite favorite : mBicycleFavorites) {
				if (favorite.getBikeStation() != null) {
					mBicycleStations.add(favorite.getBikeStation());
				}
			}
			mAdapter.notifyDataSetChanged();
			refreshAllBicycleStatus(v);
		} else {
			Utils.showShort(R.string.toast_bicycle_favorite_unlogin);
		}
	}

	@Override
	public void onBicycleFavoriteUpdated() {
		// Reloads only the cached favorites from the database. The list on screen is not rebuilt
		// until showBicycleFavorites runs again.
		getAllBicycleFavorites();
	}

	private void getAllBicycleFavorites() {
		mBicycleFavorites.clear();
		mBicycleFavorites.addAll(mBicycleMan.getAllBicycleFavoriteInDB());
	}

	/**
	 * Also called by the radius seek bar, which makes a new radius search at once.
	 */
	public void searchNearbyBicycleStation(View v) {
		if (mLocMan.getLastKnownLocation() == null) {
			Utils.showShort(R.string.toast_location_failed);
		} else {
			BDLocation location = mLocMan.getLastKnownLocation();
			searchNearbyBicycleStation(location.getLongitude(),
					location.getLatitude());
		}
	}

	/**
	 * Shows a modal progress dialog that cannot be cancelled. The list is emptied and redrawn
	 * before the query, so stale rows vanish while waiting. The radius used is whatever mRadius
	 * holds at call time, and on success the results are appended to the now empty list.
	 */
	private void searchNearbyBicycleStation(double lng, double lat) {
		final ProgressDialog progress = ProgressDialog.show(this, null,
				getString(R.string.bicycle_progress_querying), false, false);
		hidePageLoadView();
		mBicycleStations.clear();
		mAdapter.notifyDataSetChanged();
		mBicycleMan.queryNearbyBicycleStation(lng, lat, mRadius,
				new AsyncCallbackHandler() {
					@Override
					public void onSuccess(int requestCode, Object data) {
						progress.dismiss();

						mBicycleStations.addAll((List<BicycleStation>) data);
						mAdapter.notifyDataSetChanged();
						refreshUpdatedLabel();
					}

					@Override
					public void onFailure(int code, String message) {
						Utils.showShort(message);
						progress.dismiss();
					}
				});
	}

	private void searchBicycleStationByName(View v) {
		// An empty box gives a toast. Otherwise the list is reset and the first page is requested
		// with a progress dialog.
		if (TextUtils.isEmpty(mSearchEdit.getText().toString())) {
			Utils.showShort(R.string.toast_bicycle_station_empty);
		} else {
			Utils.hideKeyboard(v);
			hidePageLoadView();
			mBicycleStations.clear();
			mAdapter.notifyDataSetChanged();
			mSearchText = mSearchEdit.getText().toString();
			queryBicycleStation(mSearchText, true);
		}
	}

	/**
	 * Swaps the footer's "more" text for its spinner. The next page starts at the current list
	 * size.
	 */
	private void loadMoreBicycleStation() {
		mMoreTextView.setVisibility(View.GONE);
		mLoadProgressBar.setVisibility(View.VISIBLE);
		queryBicycleStation(mSearchText, false);
	}

	/**
	 * progressable is true only for the first page. Load-more shows its progress in the footer
	 * instead, so progress can be null in the callbacks.
	 */
	private void queryBicycleStation(String stationName, boolean progressable) {
		final ProgressDialog progress = progressable ? ProgressDialog.show(this, null,
				getString(R.string.bicycle_progress_querying), false, false) : null;
		try {
			// The offset is the current count. After 20 loaded rows, the next request starts at 20
			// for 20 more.
			mBicycleMan.queryBicycleStationByName(stationName,
					mBicycleStations.size(), BICYCLE_PAGE_SIZE,
					new AsyncCallbackHandler() {
						@Override
						public void onSuccess(int requestCode, Object data) {
							if (progress != null) {
								progress.dismiss();
							}
							// For a first page the list was just cleared, so this is skipped.
							// After a load-more it puts the footer back from spinner to "more"
							// text.
							if (mBicycleStations.size() > 0) {
								mMoreTextView.setVisibility(View.VISIBLE);
								mLoadProgressBar.setVisibility(View.GONE);
							}
							@SuppressWarnings("unchecked")
							PagedResponse<BicycleStation> response = (PagedResponse<BicycleStation>) data;
							mBicycleStations.addAll(response.getResult());
							mAdapter.notifyDataSetChanged();

							// Keeps the footer while fewer than the total are loaded. With a total
							// of 45, it stays after 20 and 40 rows and is removed at 45.
							long total = response.getPageParam().getTotalNum();
							if (mBicycleStations.size() < total) {
								showPageLoadView();
							} else {
								hidePageLoadView();
							}
							refreshUpdatedLabel();
						}

						@Override
						public void onFailure(int code, String message) {
							Utils.showShort(message);
							if (progress != null) {
								progress.dismiss();
							}
							if (mBicycleStations.size() > 0) {
								mMoreTextView.setVisibility(View.VISIBLE);
								mLoadProgressBar.setVisibility(View.GONE);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Entry point for a refresh button. The guard stops a second status query while one is still
	 * running, and setRefreshing shows the header spinner first.
	 */
	public void refreshAllBicycleStatus(View v) {
		if (!mBicycleListView.isRefreshing()) {
			mBicycleListView.setRefreshing();
			refreshAllBicycleStatus();
		}
	}

	/**
	 * Asks for live counts for every listed station. An empty list ends the refresh at once so the
	 * header does not keep spinning.
	 */
	private void refreshAllBicycleStatus() {
		if (mBicycleStations.size() > 0) {
			List<String> stationNumbers = new ArrayList<String>();
			for (int i = 0; i < mBicycleStations.size(); i++) {
				stationNumbers.add(mBicycleStations.get(i).getStationNumber());
			}
			mBicycleMan.queryMultiBicycleStatus(stationNumbers, new AsyncCallbackHandler() {
				@Override
				public void onSuccess(int requestCode, Object data) {
					mBicycleListView.onRefreshComplete();
					List<BicycleStation> result = (List<BicycleStation>) data;
					// Each result updates the first station whose number matches, ignoring case.
					// Stations missing from the result keep their old counts.
					for (BicycleStation info : result) {
						for (BicycleStation site : mBicycleStations) {
							if (site.getStationNumber().equalsIgnoreCase(
									info.getStationNumber())) {
								site.setLastNumber(info.getLastNumber());
								site.setFreeNumber(info.getFreeNumber());
								break;
							}
						}
					}
					mAdapter.notifyDataSetChanged();
					refreshUpdatedLabel();
				}

				@Override
				public void onFailure(int code, String message) {
					Utils.showShort(message);
					mBicycleListView.onRefreshComplete();
				}
			});
		} else {
			mBicycleListView.onRefreshComplete();
		}
	}

	/**
	 * Stamps the pull-to-refresh header with the current date and time in medium style for the
	 * Chinese locale.
	 */
	private void refreshUpdatedLabel() {
		String strDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.MEDIUM, Locale.CHINA).format(new Date());
		String strUpdate = String
				.format(getString(R.string.bicycle_update_time), strDate);
		mBicycleListView.setLastUpdatedLabel(strUpdate);
	}

	/**
	 * The footer count threshold of 1 is shared with hidePageLoadView, and both checks must stay
	 * in step so the footer is neither added twice nor left attached.
	 */
	private void showPageLoadView() {
		if (mActualListView.getFooterViewsCount() <= 1) {
			mActualListView.addFooterView(mPageLoadView);
		}
	}

	private void hidePageLoadView() {
		if (mActualListView.getFooterViewsCount() > 1) {
			mActualListView.removeFooterView(mPageLoadView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// Restores the radius chosen on the map screen but does not search again.
				mSeekBar.setSelection(mBicycleMan.getRadiusSelection());
				mRadius = mRadiusOptions[mBicycleMan.getRadiusSelection()];
			}else if(requestCode == CODE_POI){
				// Coordinates arrive as integers scaled by a million. A latE6 of 31230000 becomes
				// 31.23. Missing extras default to 0.
				poiInfo = new PoiInfo();
				poiInfo.setName(data.getStringExtra("name"));
				poiInfo.setLatE6(data.getIntExtra("latE6", 0));
				poiInfo.setLngE6(data.getIntExtra("lngE6", 0));
				mSearchEdit.setText(poiInfo.getName());
				searchNearbyBicycleStation(poiInfo.getLngE6() / 1E6, poiInfo.getLatE6() / 1E6);
			}
		}
	}

	@Override
	protected void onResume() {
		// Umeng analytics session tracking is paired with onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the listener and the shared list so the manager singleton no longer refers to
		// this activity or its data.
		mBicycleMan.setBicycleFavoriteUpdateListener(null);
		mBicycleMan.setBicycleStations(null);
		super.onDestroy();
	}

	/**
	 * Uses the view-holder pattern: the child views are looked up once per inflated row and kept
	 * in the row's tag.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		private DecimalFormat decimalFormat = new DecimalFormat("0.00");

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;

			// A recycled row already carries its holder in the tag, so the lookups are skipped.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(BicycleActivity.this)
						.inflate(R.layout.bicycle_station_item, null);
				hv = new HandleView();
				hv.tvId = (TextView) convertView
						.findViewById(R.id.bicycle_station_number);
				hv.tvName = (TextView) convertView
						.findViewById(R.id.bicycle_station_name);
				hv.tvDesp = (TextView) convertView
						.findViewById(R.id.bicycle_station_desp);
				hv.tvBorrowNum = (TextView) convertView
						.findViewById(R.id.bicycle_borrow_status);
				hv.tvReturnNum = (TextView) convertView
						.findViewById(R.id.bicycle_return_status);
				hv.prgRatio = (ProgressBar) convertView
						.findViewById(R.id.bicycle_ratio);
				hv.btnFavor = (Button) convertView
						.findViewById(R.id.bicycle_favorite_btn);
				convertView.setTag(hv);
			}

			// The position here is the adapter position, which has no header offset, unlike the
			// item click handler.
			BicycleStation site = mBicycleStations.get(position);
			hv.tvId.setText(site.getStationNumber());
			hv.tvName.setText(site.getStationName());
			String strDesp = String.format(
					getString(R.string.bicycle_station_desp),
					site.getServiceTime());
			hv.tvDesp.setText(strDesp);
			hv.tvBorrowNum.setText(String.valueOf(site.getLastNumber()));
			hv.tvReturnNum.setText(String.valueOf(site.getFreeNumber()));
			// The bar's maximum is the station capacity and its fill is the count shown under
			// borrow status. A capacity of 30 with 12 fills 40% of the bar.
			hv.prgRatio.setMax(site.getCapacity());
			hv.prgRatio.setProgress(site.getLastNumber());
			// Signed-out users get no favorite button. Signed-in users get a state looked up in
			// the database each time a row is bound.
			if (UserManager.getInstance().isLogin()) {
				initFavoriteBtn(hv.btnFavor, site);
			} else {
				hv.btnFavor.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mBicycleStations.get(position);
		}

		@Override
		public int getCount() {
			return mBicycleStations.size();
		}

		class HandleView {
			TextView tvId;
			TextView tvName;
			TextView tvDesp;
			TextView tvBorrowNum;
			TextView tvReturnNum;
			ProgressBar prgRatio;
			Button btnFavor;
		}
	};

	/**
	 * Sets the button from a database lookup for this station. The Boolean tag holds whether it is
	 * a favorite, and the click handler reads it to pick between delete and create.
	 */
	private void initFavoriteBtn(final Button btn,
			final BicycleStation station) {
		final Resources res = getResources();
		List<BicycleFavorite> result = mBicycleMan
				.getBicycleFavoriteFromDB(station);
		if (result.size() > 0) {
			btn.setTag(true);
			btn.setText(R.string.bicycle_already_favorite);
			btn.setTextColor(res.getColor(R.color.green_text));
		} else {
			btn.setTag(false);
			btn.setText(R.string.bicycle_favorite);
			btn.setTextColor(res.getColor(R.color.black_text));
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is always set above before this listener is attached, so the cast has a
				// value to read. Deleting asks for confirmation first, while creating does not.
				if ((Boolean) v.getTag()) {
					new AlertDialog.Builder(BicycleActivity.this)
							.setTitle(R.string.alert)
							.setMessage(R.string.alert_bicycle_favorite_delete)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											deleteBicycleFavorite(btn, station);
										}
									})
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				} else {
					createBicycleFavorite(btn, station);
				}
			}
		});
	}

	/**
	 * On success the button switches to the favorite state. On failure the button is left
	 * unchanged and only a toast is shown.
	 */
	private void createBicycleFavorite(final Button btn,
			BicycleStation station) {
		final ProgressDialog progress = ProgressDialog.show(this, null,
				getString(R.string.bicycle_progress_favorite_creating), false,
				false);
		mBicycleMan.createBicycleFavorite(station, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				progress.dismiss();
				Utils.showShort(R.string.toast_bicycle_favorite_create);
				btn.setTag(true);
				btn.setText(R.string.bicycle_already_favorite);
				btn.setTextColor(getResources().getColor(R.color.green_text));
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				progress.dismiss();
			}
		});
	}

	/**
	 * Mirrors createBicycleFavorite. Only a confirmed delete reaches here, and success turns the
	 * button back to the plain favorite state.
	 */
	private void deleteBicycleFavorite(final Button btn,
			BicycleStation station) {
		final ProgressDialog progress = ProgressDialog.show(this, null,
				getString(R.string.bicycle_progress_favorite_deleting), false,
				false);
		mBicycleMan.deleteBicycleFavorite(station, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				progress.dismiss();
				Utils.showShort(R.string.toast_bicycle_favorite_delete);
				btn.setTag(false);
				btn.setText(R.string.bicycle_favorite);
				btn.setTextColor(getResources().getColor(R.color.black_text));
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				progress.dismiss();
			}
		});
	}

}

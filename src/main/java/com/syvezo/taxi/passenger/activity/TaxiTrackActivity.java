/*
 * Tracks one taxi order on a Baidu map, showing the pickup pin, the driver pin and the passenger's
 * own location. onCreate reads the taxi info, order id and pickup coordinates from the launching
 * intent, builds the overlays and starts two Handler polls. One poll fetches the driver's position
 * and moves the driver pin. The other checks the call result, and on a final status it opens the
 * result screen or shows a timeout dialog. Each poll books its next run 5 s after each answer, and
 * only while mDestroyed is false. onDestroy clears pending runs and sets that flag.
 */
package com.syvezo.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.R;
import com.syvezo.taxi.passenger.domain.CallTaxiResult;
import com.syvezo.taxi.passenger.domain.TaxiInfo;
import com.syvezo.taxi.passenger.domain.TaxiStateInfo;
import com.syvezo.taxi.passenger.utils.Passenger;

public class TaxiTrackActivity extends Activity {

	private MapView mMapView = null;
	private MapController mMapController = null;

	private LocationData mLocData = null;
	private LocationManager mLocMan;
	private MyLocationListener mMyLocationListener = new MyLocationListener();
	private MyLocationOverlay mLocationOverlay;

	private PopupOverlay mPopup = null;

	private TaxiMapOverlay mTaxiOverlay;

	private View mPopView = null;
	private TextView mPopText;

	private boolean mIsFirstLoc = true;

	private View mOrderPannel;

	private long mOrderId;
	private String mPlate;

	private Passenger mPassenger;

	private Handler mHandler = new Handler();
	/** Set in onDestroy: an answer that comes in later is dropped and polls no more. */
	private boolean mDestroyed;
	/**
	 * Each run sends one position query, and both success and failure book the next run 5 s later.
	 * A new request therefore starts only after the previous one has answered, so requests never
	 * overlap. `self` holds the Runnable because `this` inside the callback is the callback
	 * handler.
	 */
	Runnable mTaxiLocUpdater = new Runnable() {
		@Override
		public void run() {
			final Runnable self = this;
			mPassenger.queryTaxiLocation(mOrderId, new AsyncCallbackHandler() {
				@Override
				public void onSuccess(int requestCode, Object data) {
					if (mDestroyed) {
						return;
					}
					TaxiStateInfo state = (TaxiStateInfo) data;
					updateDriverStatus(state);
					mHandler.postDelayed(self, 5000);
				}

				@Override
				public void onFailure(int code, String message) {
					if (!mDestroyed) {
						mHandler.postDelayed(self, 5000);
					}
				}

			});
		}
	};

	/**
	 * Polls the call result. Statuses 3 to 6 and 11 end polling because they book no further run;
	 * any other status keeps it going.
	 */
	Runnable mCallTaxiResultUpdater = new Runnable() {
		@Override
		public void run() {
			final Runnable self = this;
			mPassenger.queryCallTaxiResult(mOrderId, new AsyncCallbackHandler() {
				@Override
				public void onSuccess(int requestCode, Object data) {
					if (mDestroyed) {
						return;
					}
					CallTaxiResult result = (CallTaxiResult) data;
					switch (result.getStatus()) {
					case 3:
					case 4:
					case 5:
					case 6:
						// The local record is updated first, and the same status goes to
						// TaxiResultActivity along with the plate. finish() keeps Back from
						// returning to this tracking screen.
						mPassenger.updateTaxiRecordState(mOrderId, result.getStatus());
						Intent intent = new Intent(TaxiTrackActivity.this, TaxiResultActivity.class);
						intent.putExtra("plate", mPlate);
						intent.putExtra("result", result.getStatus());
						startActivity(intent);
						finish();
						break;
					// Timeout case: the dialog reports that the order timed out and was removed.
					// No further poll is booked, and the screen closes only when the user
					// confirms.
					case 11:
						mPassenger.updateTaxiRecordState(mOrderId, result.getStatus());
						new AlertDialog.Builder(TaxiTrackActivity.this)
								.setTitle(R.string.alert)
								.setMessage("订单超时被移除!")
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).create().show();
						break;
					// Any other status, for example 1, keeps the poll running every 5 s.
					default:
						mHandler.postDelayed(self, 5000);
						break;
					}
				}

				@Override
				public void onFailure(int code, String message) {
					if (!mDestroyed) {
						mHandler.postDelayed(self, 5000);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_taxi_track);
		// The intent must carry taxi_info, because mPlate and setupView dereference it at once. A
		// missing orderId defaults to 0.
		final TaxiInfo info = (TaxiInfo) getIntent().getSerializableExtra("taxi_info");
		mOrderId = getIntent().getLongExtra("orderId", 0);
		
		mPlate = info.getVehNo();
		mPassenger = Passenger.getInstance();

		setupView(info);

		mOrderPannel = findViewById(R.id.taxi_order_info);
		mOrderPannel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume touches so they don't reach the map below
				return true;
			}
		});
		RelativeLayout root = (RelativeLayout) findViewById(R.id.taxi_track_pannel);
		// Moves the order panel above the map in the RelativeLayout's drawing order.
		root.bringChildToFront(mOrderPannel);

		mMapView = (MapView) findViewById(R.id.taxi_track_mapview);
		mMapController = mMapView.getController();
		mMapController.setOverlookingGesturesEnabled(false);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setZoom(17.0f);
		mLocMan = LocationManager.getInstance();
		mLocMan.registerLocationListener(mMyLocationListener);
		// init location data
		mLocData = new LocationData();
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			// Degrees become integer microdegrees, with the fraction truncated. For example,
			// 31.2304 × 1e6 gives 31230400.
			mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
		}
		// LocationOVerlay setup
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();

		// Item order inside this overlay matters. Item 0 is the passenger's pickup pin added here,
		// and item 1 is the driver pin added on the first position update. setDriverState relies
		// on that order.
		mTaxiOverlay = new TaxiMapOverlay(getResources().getDrawable(R.drawable.taxi_pin_driver));
		// The pickup extras are already in microdegrees, so no scaling is done. Missing extras
		// give the point 0,0.
		GeoPoint startPt = new GeoPoint(getIntent().getIntExtra("src_latE6", 0), getIntent().getIntExtra("src_lngE6", 0));
		mTaxiOverlay.setStartPoint(startPt);
		mMapView.getOverlays().add(mTaxiOverlay);
		mMapView.refresh();

		// Popup setup
		mPopView = LayoutInflater.from(this).inflate(R.layout.popview, null);
		mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
		mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
			public void onClickedPopup(int index) {
			}
		});
		// The position poll starts at once, and the result poll starts 5 s later.
		mHandler.post(mTaxiLocUpdater);
		mHandler.postDelayed(mCallTaxiResultUpdater, 5000);
	}

	private void setupView(final TaxiInfo info) {
		TextView tvTitle = (TextView) findViewById(R.id.taxi_track_title);
		tvTitle.setText(info.getVehNo());

		TextView tvDriverName = (TextView) findViewById(R.id.taxi_driver_name);
		tvDriverName.setText(info.getDriverName());

		TextView tvCarNo = (TextView) findViewById(R.id.car_no);
		tvCarNo.setText(info.getVehNo());

		ImageButton btnCall = (ImageButton) findViewById(R.id.call);
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info.getPhone()));
				startActivity(in);
			}
		});
		// TextUtils.isEmpty is also true for null, so a missing phone number disables the dial
		// button as well.
		if (TextUtils.isEmpty(info.getPhone())) {
			btnCall.setEnabled(false);
		}
	}

	/**
	 * Animates to the last known fix, and does nothing when no fix exists yet.
	 */
	public void moveMapToMyLocation(View v) {
		BDLocation location = mLocMan.getLastKnownLocation();
		if (location != null) {
			mMapController.animateTo(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
		}
	}

	/**
	 * Runs on every position answer: it moves the driver pin, redraws, then centres the map on the
	 * driver. Any manual pan is therefore replaced at the next update.
	 */
	private void updateDriverStatus(TaxiStateInfo state) {
		mTaxiOverlay.setDriverState(state);
		mMapView.refresh();
		mMapController.animateTo(new GeoPoint((int) (state.getLatitude() * 1e6), (int) (state.getLongitude() * 1e6)));
	}

	/**
	 * Only the negative button runs the cancellation; the positive button just closes the dialog.
	 */
	public void cancelCallTaxi(View v) {
		new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_taxi_call_cancel)
				.setNegativeButton(R.string.taxi_call_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelTaxi();
					}
				}).setPositiveButton(R.string.taxi_call_not_cancel, null).create().show();
	}

	public void cancelTaxi() {
		// Both flags are false, so the progress dialog cannot be dismissed by the user until the
		// server answers.
		final ProgressDialog progressDialog = ProgressDialog.show(TaxiTrackActivity.this, null, getString(R.string.taxi_progress_canceling), false, false);
		mPassenger.cancelTaxi(mOrderId, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				progressDialog.dismiss();
				// Writes record state 2 for the cancelled order before telling the user. The
				// dialog is not cancelable, so the screen closes only through its confirm button.
				mPassenger.updateTaxiRecordState(mOrderId, 2);
				new AlertDialog.Builder(TaxiTrackActivity.this)
						.setTitle(R.string.alert)
						.setMessage(R.string.toast_taxi_call_cancel_succ)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setCancelable(false).create().show();
			}

			@Override
			public void onFailure(int code, String message) {
				progressDialog.dismiss();
				Utils.showShort(R.string.toast_taxi_call_cancel_fail);
			}
		});
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// This removes both pending pollers. mDestroyed covers requests already in flight whose
		// callbacks arrive after this point.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mDestroyed = true;
		mLocMan.unRegisterLocationListener(mMyLocationListener);
		
		mMapView.destroy();
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the paper drawable, repeated along the X axis, across the order panel on every
		// focus change.
		Utils.setRepeatingBackground(this, mOrderPannel, R.drawable.taxi_paper_driverinfo, Utils.RepeatBGMode.X);
	}

	/**
	 * Copies each non-null fix into mLocData, the same object that onCreate filled and handed to
	 * the location overlay. It then sets the data on the overlay again and redraws.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mLocData.latitude = location.getLatitude();
				mLocData.longitude = location.getLongitude();
				mLocData.accuracy = location.getRadius();
				mLocData.direction = location.getDerect();
				mLocationOverlay.setData(mLocData);
				mMapView.refresh();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	public class TaxiMapOverlay extends ItemizedOverlay<OverlayItem> {
		public TaxiMapOverlay(Drawable marker) {
			super(marker, mMapView);
		}

		public void setStartPoint(GeoPoint startPt) {
			OverlayItem item = new OverlayItem(startPt, mPassenger.getInfo().getName(), mPassenger.getInfo().getName());
			item.setMarker(getResources().getDrawable(R.drawable.taxi_pin_passenger));
			addItem(item);
		}

		/**
		 * If size() is below 2, only the pickup pin exists, so the driver item is added at index
		 * 1. Otherwise item 1 is moved in place. For example, the first update sees size 1 and
		 * adds the pin; the second sees size 2 and updates getItem(1).
		 */
		public void setDriverState(TaxiStateInfo state) {
			if (size() < 2) {
				OverlayItem item = new OverlayItem(new GeoPoint((int) (state.getLatitude() * 1e6), (int) (state.getLongitude() * 1e6)), mPlate, mPlate);
				addItem(item);
			} else {
				OverlayItem item = getItem(1);
				item.setGeoPoint(new GeoPoint((int) (state.getLatitude() * 1e6), (int) (state.getLongitude() * 1e6)));
				updateItem(item);
			}
		}

		@Override
		public boolean onTap(int i) {
			OverlayItem item = getItem(i);
			mPopText.setText(item.getTitle());
			mPopup.showPopup(mPopView, item.getPoint(), 5);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (mPopup != null) {
				mPopup.hidePop();
				mapView.removeView(mPopView);
			}
			return false;
		}
	}
}

/*
 * Shows a map centred on the pickup point while a taxi order waits for a driver, and polls the
 * server every 5 s on two timers. One timer puts the latest notification count into a text
 * switcher. The other checks the order status until it is final. Status 1 saves a history record
 * and opens the tracking screen. Status 6 or 10 shows a dialog that closes the screen. Back and
 * the back button go through a cancel confirmation, and the map view's lifecycle calls are
 * forwarded to it.
 */
package com.syvezo.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.R;
import com.syvezo.taxi.passenger.domain.CallTaxiResult;
import com.syvezo.taxi.passenger.domain.TaxiHistoryRecord;
import com.syvezo.taxi.passenger.domain.TaxiInfo;
import com.syvezo.taxi.passenger.utils.Passenger;

import java.util.Date;

/**
 * Implements ViewSwitcher.ViewFactory so the TextSwitcher can build its views through makeView.
 */
public class TaxiWaitActivity extends Activity implements ViewSwitcher.ViewFactory {

	private MapView mMapView = null;
	private MapController mMapController = null;
	
	/**
	 * Read from the "orderId" extra and 0 when absent. Each poll and the cancel request send this
	 * id.
	 */
	private long mOrderId;
	/**
	 * The pickup node built from the src_* extras. Its coordinates are integer microdegrees (E6).
	 */
	private MKPlanNode mSrcPlace;
	private TaxiSourceOverlay mSourceOverlay;
	private Passenger mPassenger;
	/**
	 * Built during field setup, so it is tied to the looper of the thread that creates the
	 * activity. Every retry is posted here, which is what lets onDestroy clear them all at once.
	 */
	private Handler mHandler = new Handler();
	private TextSwitcher mTextSwitcher;
	/** Set in onDestroy: an answer that comes in later is dropped and polls no more. */
	private boolean mDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the passenger waits for a reply.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_taxi_wait);
		mPassenger = Passenger.getInstance();
		
		mOrderId = getIntent().getLongExtra("orderId", 0);

		Intent data = getIntent();
		mSrcPlace = new MKPlanNode();
		mSrcPlace.name = data.getStringExtra("src_name");
		// GeoPoint takes latitude first, then longitude, both in E6 units. Missing extras place
		// the point at 0,0.
		mSrcPlace.pt = new GeoPoint(data.getIntExtra("src_latE6", 0), data.getIntExtra("src_lngE6", 0));

		mMapView = (MapView) findViewById(R.id.taxi_wait_mapview);
		mMapController = mMapView.getController();
		mMapController.setOverlookingGesturesEnabled(false);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setZoom(17.0f);
		mMapController.setCenter(mSrcPlace.pt);
		Drawable sourceMarker = getResources().getDrawable(R.drawable.taxi_pin_passenger);
		// The overlay constructor reads mMapView and mSrcPlace, so both must already be set.
		mSourceOverlay = new TaxiSourceOverlay(this, sourceMarker);
		mMapView.getOverlays().add(mSourceOverlay);
		mMapView.refresh();

		/*
		 * 初始化通知区
		 */
		mTextSwitcher = (TextSwitcher) findViewById(R.id.taxi_wait_msginfo);
		// The factory must be set before the first setText, because the switcher builds its views
		// from it.
		mTextSwitcher.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
		mTextSwitcher.setInAnimation(in);
		mTextSwitcher.setOutAnimation(out);
		mTextSwitcher.setText(getString(R.string.taxi_driver_reply_waiting));

		// Both pollers start after 5 s and reschedule themselves on success and on failure. A
		// final status stops only the result poller; onDestroy removes whatever is still queued
		// and stops the answers still on their way.
		mHandler.postDelayed(mTaxiNotifyUpdater, 5 * 1000);
		mHandler.postDelayed(mCallTaxiResultUpdater, 5 * 1000);
	}
	
	/**
	 * Poller for the count that is shown in the notification area.
	 */
	Runnable mTaxiNotifyUpdater = new Runnable() {
		@Override
		public void run() {
			// Captures the runnable itself, because inside the anonymous callback "this" would be
			// the callback. Reposting this same instance also lets removeCallbacksAndMessages find
			// it.
			final Runnable retry = this;
			mPassenger.querySendTaxiCount(mOrderId, new AsyncCallbackHandler() {
				@Override
				public void onSuccess(int requestCode, Object data) {
					if (mDestroyed) {
						return;
					}
					// The callback data is expected to be an Integer. The cast unboxes it for the
					// format argument.
					int count = (Integer) data;
					mTextSwitcher.setText(String.format(getString(R.string.taxi_send_notify_status), count));
					mHandler.postDelayed(retry, 5 * 1000);
				}

				@Override
				public void onFailure(int requestCode, String errstr) {
					if (!mDestroyed) {
						mHandler.postDelayed(retry, 5 * 1000);
					}
				}
			});
		}
	};

	/**
	 * Poller for the order status. It is the only timer that ever stops on its own.
	 */
	Runnable mCallTaxiResultUpdater = new Runnable() {
		@Override
		public void run() {
			final Runnable retry = this;
			mPassenger.queryCallTaxiResult(mOrderId, new AsyncCallbackHandler() {
				@Override
				public void onSuccess(int requestCode, Object data) {
					if (mDestroyed) {
						return;
					}
					CallTaxiResult result = (CallTaxiResult) data;
					// Status 1 and statuses 6 and 10 end polling because they do not repost. Any
					// other status, for example 0, tries again in 5 s.
					switch (result.getStatus()) {
					case 1:
						callTaxiSuccess(result);
						break;
					case 6:
					case 10:
						callTaxiFailed(result);
						break;
					default:
						mHandler.postDelayed(retry, 5 * 1000);
						break;
					}
				}

				@Override
				public void onFailure(int requestCode, String errstr) {
					if (!mDestroyed) {
						mHandler.postDelayed(retry, 5 * 1000);
					}
				}
			});
		}
	};

	/**
	 * Records the successful order and hands over to TaxiTrackActivity. The history record gets
	 * state 1, the pickup name and the creation time. Its coordinates are converted from E6
	 * integers to degrees, for example 39915000 / 1000000 gives 39.915.
	 */
	public void callTaxiSuccess(CallTaxiResult result) {
		TaxiInfo taxiInfo = new TaxiInfo(result);
		// The constructor expects longitude before latitude, the reverse of GeoPoint's order.
		TaxiHistoryRecord record = new TaxiHistoryRecord(mOrderId, taxiInfo, mSrcPlace.name, (double) mSrcPlace.pt.getLongitudeE6() / 1000000,
				(double) mSrcPlace.pt.getLatitudeE6() / 1000000, new Date().getTime());
		record.setState(1);
		Intent call = getIntent();
		// Dividing by 1000000.0 forces floating-point division. A missing extra gives 0 and so
		// 0.0.
		record.setOffPlace(call.getStringExtra("dest_name"), call.getIntExtra("dest_lngE6", 0) / 1000000.0,
				call.getIntExtra("dest_latE6", 0) / 1000000.0);
		mPassenger.saveTaxiHistoryRecord(record);
		
		Intent data = new Intent(this, TaxiTrackActivity.class);
		data.putExtra("orderId", mOrderId);
		data.putExtra("src_name", mSrcPlace.name);
		data.putExtra("src_latE6", mSrcPlace.pt.getLatitudeE6());
		data.putExtra("src_lngE6", mSrcPlace.pt.getLongitudeE6());
		// The tracking screen receives the same order id and pickup extras, plus the TaxiInfo
		// built from the result.
		data.putExtra("taxi_info", taxiInfo);
		startActivity(data);
		// The result is set before finish so the caller that started this screen sees RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Each of statuses 6 and 10 gets its own message. The dialog cannot be dismissed except by its
	 * button, which closes the screen.
	 */
	public void callTaxiFailed(CallTaxiResult result) {
		String info = null;
		switch (result.getStatus()) {
		case 6:
			info = "电召失败";
			break;
		case 10:
			info = "周围无司机应答, 请重新叫车";
			break;
		}
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(info).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).create();
		alert.show();
	}
	
	/**
	 * Takes a View so a layout can bind it as a click handler. onBackPressed passes null. The
	 * negative button sends the cancel request, and the positive button only closes the dialog.
	 */
	public void cancelCallTaxi(View v) {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_taxi_call_cancel)
				.setNegativeButton(R.string.taxi_call_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelTaxi();
					}
				}).setPositiveButton(R.string.taxi_call_not_cancel, null).create();
		alert.show();
	}

	/**
	 * A non-cancelable progress dialog blocks input until the request answers. On success a
	 * button-only dialog closes the screen. On failure a short toast appears and the screen stays,
	 * with both pollers still running.
	 */
	public void cancelTaxi() {
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.taxi_progress_canceling), false, false);
		mPassenger.cancelTaxi(mOrderId, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				progress.dismiss();
				AlertDialog alert = new AlertDialog.Builder(TaxiWaitActivity.this).setTitle(R.string.alert).setMessage(R.string.toast_taxi_call_cancel_succ)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setCancelable(false).create();
				alert.show();
			}

			@Override
			public void onFailure(int requestCode, String errstr) {
				progress.dismiss();
				Utils.showShort(R.string.toast_taxi_call_cancel_fail);
			}
		});
	}

	/**
	 * Re-centres the map on the pickup point with animation.
	 */
	public void moveToSrcPlace(View v) {
		mMapController.animateTo(mSrcPlace.pt);
	}

	public void back(View v) {
		onBackPressed();
	}
	
	/**
	 * Does not call super, so back never closes the screen directly and always asks about
	 * cancelling first.
	 */
	@Override
	public void onBackPressed() {
		cancelCallTaxi(null);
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
		if (mHandler != null) {
			// Passing null removes every pending runnable and message posted to this handler,
			// including both pollers.
			mHandler.removeCallbacksAndMessages(null);
		}
		// Answers already in flight see this flag and return without touching views or reposting.
		mDestroyed = true;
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
		// Runs on every focus change, gained or lost, and applies the repeating paper background
		// to the switcher again each time.
		Utils.setRepeatingBackground(this, mTextSwitcher, R.drawable.taxi_paper_carinfo, Utils.RepeatBGMode.X);
	}

	/**
	 * Called by the TextSwitcher for each view it holds, so both views get the same centred 14sp
	 * brown style.
	 */
	@Override
	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.CENTER);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		t.setTextColor(getResources().getColor(R.color.brown_text));
		return t;
	}

	/**
	 * Map overlay with a single marker at the pickup point. Tapping the marker shows a popup with
	 * its title, and tapping elsewhere on the map hides it.
	 */
	class TaxiSourceOverlay extends ItemizedOverlay<OverlayItem> {

		private View mPopView = null;
		private PopupOverlay mPopup = null;
		private TextView mPopText;

		public TaxiSourceOverlay(Context context, Drawable marker) {
			super(marker, mMapView);
			mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
			mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
			mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {
				}
			});
			// The only item. The pickup name serves as both its title and its snippet.
			addItem(new OverlayItem(mSrcPlace.pt, mSrcPlace.name, mSrcPlace.name));
		}

		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			mPopText.setText(item.getTitle());
			mPopup.showPopup(mPopView, item.getPoint(), 5);
			// Returning true marks the marker tap as handled.
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (mPopup != null) {
				mPopup.hidePop();
				mapView.removeView(mPopView);
			}
			// Returning false leaves the tap to the map after the popup is hidden.
			return false;
		}
	}
}

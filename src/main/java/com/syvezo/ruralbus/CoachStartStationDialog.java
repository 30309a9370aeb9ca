/*
 * Shows a bottom popup with a wheel of start stations loaded from CoachManager when the popup is
 * built. Confirm looks up the wheel's current index in the same list and hands that station to the
 * selection listener. Cancel notifies the cancel listener, and both buttons dismiss the popup
 * afterwards.
 */
package com.syvezo.ruralbus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CoachStartStationDialog extends PopupWindow implements View.OnClickListener {

	private Context mCtx;
	private boolean scrolling = false;

	private WheelView mStationView;

	private List<CoachStation> mStationList;

	private OnCoachStationSelectedListener onStationSelectedListener;
	private OnCancelListener onCancelListener;

	public CoachStartStationDialog(Context context) {
		this(context, null);
	}

	public CoachStartStationDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		View content = LayoutInflater.from(mCtx).inflate(R.layout.coach_station_select_view, null);
		setContentView(content);

		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.animation_push_bottom);
		setFocusable(true);
		setOutsideTouchable(true);

		// Loaded once. The wheel's array is built from this list in the same order, so the wheel
		// index read in onClick maps straight to an entry here.
		mStationList = CoachManager.getCoachStartStationInfo();

		mStationView = (WheelView) content.findViewById(R.id.station);
		// Seven rows of the wheel are visible at a time.
		mStationView.setVisibleItems(7);
		ArrayWheelAdapter<CoachStation> adapter = new ArrayWheelAdapter<CoachStation>(mCtx, mStationList.toArray(new CoachStation[] {}));
		adapter.setTextSize(18);
		mStationView.setViewAdapter(adapter);
		// Confirming without scrolling therefore selects the first station in the list.
		mStationView.setCurrentItem(0);

		Button btnConfirm = (Button) content.findViewById(R.id.confirm_btn);
		btnConfirm.setOnClickListener(this);
		Button btnCancel = (Button) content.findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_btn) {
			int stationIndex = mStationView.getCurrentItem();
			CoachStation station = mStationList.get(stationIndex);
			if (null != onStationSelectedListener) {
				onStationSelectedListener.onCoachStationSelected(station);
			}
		} else if (v.getId() == R.id.cancel_btn) {
			if (null != onCancelListener) {
				onCancelListener.OnCancel(CoachStartStationDialog.this);
			}
		}
		// Runs after either button, whether or not a listener is set.
		dismiss();
	}

	/**
	 * Sets the listener to be called when a station is selected
	 */
	public void setOnStationSelectedListener(OnCoachStationSelectedListener l) {
		onStationSelectedListener = l;
	}

	public void setOnCancelListener(OnCancelListener l) {
		onCancelListener = l;
	}

	/**
	 * Callback when a station is selected
	 */
	public interface OnCoachStationSelectedListener {
		void onCoachStationSelected(CoachStation station);
	}

	public interface OnCancelListener {
		void OnCancel(CoachStartStationDialog dialog);
	}
}

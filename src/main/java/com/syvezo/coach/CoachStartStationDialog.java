/*
 * A bottom popup with a scrolling wheel of departure stations, loaded from CoachManager when the
 * popup is built. Confirm looks up the wheel's current index in the same list and passes that
 * station to the selected listener. Cancel calls the cancel listener instead. Either button then
 * dismisses the popup.
 */
package com.syvezo.coach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CoachStartStationDialog extends PopupWindow implements OnClickListener {

	private Context mCtx;
	private WheelView mStationView;
	private List<CoachStation> mStationList;
	private boolean scrolling = false;

	private OnCoachStationSelectedListener onStationSelectedListener;
	private OnCancelListener onCancelListener;

	public CoachStartStationDialog(Context context) {
		this(context, null);
	}

	public CoachStartStationDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mCtx = context;

		View content = LayoutInflater.from(mCtx).inflate(R.layout.coach_station_select_view, null);
		setContentView(content);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.animation_push_bottom);

		// Makes the popup focusable and lets it receive touches outside its content area.
		setFocusable(true);
		setOutsideTouchable(true);

		// The list is loaded once, here; the wheel's items follow this list's order, so a wheel
		// index is also an index into this list.
		mStationList = CoachManager.getCoachStartStationInfo();

		mStationView = (WheelView) content.findViewById(R.id.station);
		// The wheel shows seven rows at a time and starts on the first station.
		mStationView.setVisibleItems(7);
		ArrayWheelAdapter<CoachStation> adapter = new ArrayWheelAdapter<CoachStation>(mCtx, mStationList.toArray(new CoachStation[0]));
		adapter.setTextSize(18);
		mStationView.setViewAdapter(adapter);
		mStationView.setCurrentItem(0);

		Button btnConfirm = (Button) content.findViewById(R.id.confirm_btn);
		btnConfirm.setOnClickListener(this);
		Button btnCancel = (Button) content.findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_btn) {
			// This works because the adapter array was built from mStationList in the same order.
			// An empty station list would leave no item at index 0.
			CoachStation station = mStationList.get(mStationView.getCurrentItem());
			if (onStationSelectedListener != null) {
				onStationSelectedListener.onCoachStationSelected(station);
			}
		} else if (v.getId() == R.id.cancel_btn) {
			if (onCancelListener != null) {
				onCancelListener.OnCancel(this);
			}
		}
		// The popup is dismissed after any click, whether or not a listener is set.
		dismiss();
	}

	/**
	 * Sets the station-selected listener.
	 */
	public void setOnStationSelectedListener(OnCoachStationSelectedListener listener) {
		this.onStationSelectedListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.onCancelListener = listener;
	}

	public static interface OnCoachStationSelectedListener {

		public void onCoachStationSelected(CoachStation station);
	}

	public interface OnCancelListener {

		public void OnCancel(CoachStartStationDialog dialog);
	}
}

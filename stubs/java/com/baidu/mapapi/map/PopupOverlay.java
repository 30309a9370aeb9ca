package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x PopupOverlay (not the real SDK): draws nothing, keeps the
 * view, point and offset of the popup and whether it is shown. While shown, a click on the popup
 * view is reported to the PopupClickListener as a click on popup 0, as the SDK reports a tap on
 * the popup. The map view lists its popups (MapView.getPopups()).
 */
public class PopupOverlay {
	private final PopupClickListener mListener;
	private View mView;
	private GeoPoint mPoint;
	private int mYOffset;
	private boolean mShowing;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mListener = listener;
		mapView.addPopup(this);
	}

	public void showPopup(View view, GeoPoint point, int yOffset) {
		mView = view;
		mPoint = point;
		mYOffset = yOffset;
		mShowing = true;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowing && mListener != null) {
					mListener.onClickedPopup(0);
				}
			}
		});
	}

	public void hidePop() {
		mShowing = false;
	}

	public boolean isShowing() {
		return mShowing;
	}

	public View getView() {
		return mView;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}

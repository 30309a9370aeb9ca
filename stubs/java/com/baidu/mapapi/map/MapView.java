package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MapView (not the real SDK): a ViewGroup that draws no map.
 * It keeps its overlays, centre, zoom level, popups, traffic and zoom-control switches and the
 * listeners registered with it, and saves/restores centre and zoom with the instance state.
 * A new map is centred on Beijing at level 12, as the SDK's maps open.
 */
public class MapView extends ViewGroup {
	GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	float mZoom = 12f;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<PopupOverlay> mPopups = new ArrayList<PopupOverlay>();
	private boolean mTraffic;
	private boolean mBuiltInZoomControls;
	private MKMapTouchListener mTouchListener;
	private MKMapViewListener mViewListener;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** Not in the SDK: the popups created on this map, for checking what is shown. */
	public List<PopupOverlay> getPopups() {
		return mPopups;
	}

	void addPopup(PopupOverlay popup) {
		mPopups.add(popup);
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public float getZoomLevel() {
		return mZoom;
	}

	/**
	 * Empty, where the SDK redraws the map and its overlays; here nothing is drawn, so a change to
	 * an overlay needs no refresh.
	 */
	public void refresh() {
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
	}

	/** The SDK spells it so. */
	public void regMapTouchListner(MKMapTouchListener listener) {
		mTouchListener = listener;
	}

	/**
	 * The manager is ignored, and the listener is only stored: this class never calls it back.
	 */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mViewListener = listener;
	}

	/**
	 * These three are empty, where the SDK pauses, resumes and releases its map rendering with the
	 * activity's lifecycle.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putIntArray("stub_map_center", new int[] { mCenter.getLatitudeE6(), mCenter.getLongitudeE6() });
		outState.putFloat("stub_map_zoom", mZoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		int[] center = savedInstanceState.getIntArray("stub_map_center");
		if (center != null) {
			mCenter = new GeoPoint(center[0], center[1]);
			mZoom = savedInstanceState.getFloat("stub_map_zoom", mZoom);
		}
	}
}

package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MapController (not the real SDK): sets the centre and zoom
 * level that its MapView keeps (levels 3 to 19); animateTo moves the centre at once. Gesture
 * switches are kept only.
 */
public class MapController {
	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;

	private final MapView mMapView;
	private boolean mClickEnabled = true;
	private boolean mOverlooking = true;
	private boolean mRotation = true;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(float zoom) {
		mMapView.mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public void zoomIn() {
		setZoom(mMapView.mZoom + 1);
	}

	public void zoomOut() {
		setZoom(mMapView.mZoom - 1);
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mMapView.mCenter = point;
		}
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void enableClick(boolean enable) {
		mClickEnabled = enable;
	}

	public void setOverlookingGesturesEnabled(boolean enable) {
		mOverlooking = enable;
	}

	public void setRotationGesturesEnabled(boolean enable) {
		mRotation = enable;
	}
}

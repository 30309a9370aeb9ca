package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x ItemizedOverlay (not the real SDK): draws nothing, keeps
 * its items in order. The SDK calls onTap when a marker (onTap(int)) or the map elsewhere
 * (onTap(GeoPoint, MapView)) is tapped; here a caller invokes them.
 */
public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> mItems = new ArrayList<Item>();
	private final Drawable mDefaultMarker;
	private final MapView mMapView;

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public void updateItem(Item item) {
		// The item object is kept by reference; a changed point is already visible.
	}

	public void removeAll() {
		mItems.clear();
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/** The first item's point, or null with no items. */
	public GeoPoint getCenter() {
		return mItems.isEmpty() ? null : mItems.get(0).getPoint();
	}

	public boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}

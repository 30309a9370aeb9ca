/*
 * Places point-of-interest markers on a Baidu map and shows a one-line popup with the title of
 * whichever marker is tapped. addPoiItem converts a PoiInfo into an overlay item, marker taps
 * record the item and show the shared popup view above its point, and a tap on the map itself
 * hides the popup. The last tapped item stays available through getCurrentItem.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.R;
import com.syvezo.common.model.PoiInfo;

public class PoiMapOverlay extends ItemizedOverlay<OverlayItem> {
    private MapView mMapView;

    private PopupOverlay mPopup = null;
    private View mPopView = null;
    private TextView mPopText;

    private OverlayItem mCurItem = null;

    public PoiMapOverlay(Context context, MapView mapView, Drawable marker,
                         PopupClickListener popListener) {
        super(marker, mapView);
        mMapView = mapView;

        // One popup view is inflated and reused for every marker; only its label text changes per
        // tap.
        mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
        mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
        mPopup = new PopupOverlay(mMapView, popListener);
    }

    public void addPoiItem(PoiInfo poiInfo) {
        // Coordinates are in millionths of a degree, so 39.9 degrees latitude arrives as 39900000.
        GeoPoint point = new GeoPoint(poiInfo.getLatE6(), poiInfo.getLngE6());
        addItem(new OverlayItem(point, poiInfo.getName(), poiInfo.getAddress()));
    }

    public OverlayItem getCurrentItem() {
        return mCurItem;
    }

    @Override
    public boolean onTap(int i) {
        OverlayItem item = getItem(i);
        // Remains set after the popup is hidden, so getCurrentItem returns the last tapped marker,
        // or null before any tap.
        mCurItem = item;
        mPopText.setText(item.getTitle());
        mPopup.showPopup(mPopView, item.getPoint(), 5);

        // Returning true marks the marker tap as handled.
        return true;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (mPopup != null) {
            mPopup.hidePop();
            mapView.removeView(mPopView);
        }
        // Returns false so the map still handles a tap on empty space after the popup has been
        // hidden.
        return false;
    }
}

/*
 * Puts a pin on the map for every station ridden in a transfer route and shows the tapped
 * station's name in a popup. The map can be centred on the first station added.
 */
package com.syvezo.bus.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.bus.model.BusTransferSegment;

import java.util.List;

public class BusTransitOverlay extends ItemizedOverlay<OverlayItem> {
	private View mPopView = null;
	private PopupOverlay mPopup = null;
	private TextView mPopText;

	public BusTransitOverlay(Context context, MapView mapView) {
		// Uses the generic pin as the overlay's default marker; no item sets its own.
		super(context.getResources().getDrawable(R.drawable.pins), mapView);
		mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
		mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
		mPopup = new PopupOverlay(mapView, new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
			}
		});
	}
	
	public void setData(BusTransferRoute plan) {
		List<BusTransferSegment> segments = plan.getSegments();
		for (BusTransferSegment segment : segments) {
			BusLine line = segment.getBusLine();
			// On and off indices are treated as 1-based and inclusive, so index i reads list
			// position i − 1. For example, on 3 and off 5 mark list positions 2, 3 and 4.
			for (int i = segment.getOnIndex(); i <=segment.getOffIndex(); i++) {
				BusStation station = line.getStations().get(i - 1);
				GeoPoint gp = new GeoPoint((int) (station.getLat() * 1E6),
						(int) (station.getLng() * 1E6));
				OverlayItem overlayItem = new OverlayItem(gp, station.getStationName(), station.getStationName());
				addItem(overlayItem);
			}
		}
	}

	@Override
	public boolean onTap(int i) {
		OverlayItem item = getItem(i);
		// The title holds the station name. Clicking the popup itself does nothing.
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

	@Override
	public GeoPoint getCenter() {
		// Requires setData to have added at least one station; the centre is the first station of
		// the first segment.
		return getItem(0).getPoint();
	}
}

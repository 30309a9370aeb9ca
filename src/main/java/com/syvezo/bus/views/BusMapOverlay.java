/*
 * Shows a bus line's stations and its live buses as markers on a Baidu map, with a text popup on
 * tap. setBusLineStations stores the stations and adds their markers. setData removes every item,
 * then re-adds the stations followed by the buses, so station markers persist across bus
 * refreshes. Items are titled "station" or "bus", and onTap uses the title to decide whether to
 * show a popup and whether tapping it opens StreetViewActivity.
 */
package com.syvezo.bus.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusStation;
import com.syvezo.common.activity.StreetViewActivity;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示交通图层
 */
public class BusMapOverlay extends ItemizedOverlay<OverlayItem> {

	private Context mContext;
	
	private PopupOverlay mPopup = null;
	private View mPopView = null;
	private TextView mPopText;

	private Drawable mStartImage;
	private Drawable mEndImage;
	private Drawable mStationImage;
	private Drawable mGetOnStationImage;
	private Drawable mGetOffStationImage;
	/**
	 * setBusLineStations appends to this list, and setData re-adds markers from it after
	 * removeAll.
	 */
	private List<BusStation> mBusLineStations = new ArrayList<BusStation>();
	private int mGetOnStation;
	private int mGetOffStation;
	
	public BusMapOverlay(Context context, MapView mapView, Drawable marker) {
		super(marker, mapView);
		mContext = context;
		
		Resources res = context.getResources();
		mStationImage = res.getDrawable(R.drawable.pins);
		mStartImage = res.getDrawable(R.drawable.bustransfer_start);
		mEndImage = res.getDrawable(R.drawable.bustransfer_finish);
		mGetOnStationImage = res.getDrawable(R.drawable.bustransfer_on_bubble);
		mGetOffStationImage = res.getDrawable(R.drawable.bustransfer_off_bubble);
		
		mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
		mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
		mPopup = new PopupOverlay(mapView, new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				// onTap sets the tag to the matching station, or to null for other items, so only
				// station popups open the street view.
				Object tag = mPopView.getTag();
				if (tag != null && tag instanceof BusStation) {
					BusStation station = (BusStation) tag;
					Intent it = new Intent(mContext, StreetViewActivity.class);
					Bundle data = new Bundle();
				    data.putDouble("longitude", station.getLng());
				    data.putDouble("latitude", station.getLat());
					data.putString("title", station.getStationName());
					it.putExtras(data);
					mContext.startActivity(it);
				}
			}
		});
	}
	
	public void setBusLineStations(List<BusStation> busLineStations, int getOnStation, int getOffStation) {
		if (busLineStations != null) {
			mBusLineStations.addAll(busLineStations);
		}
		mGetOnStation = getOnStation;
		mGetOffStation = getOffStation;
		addBusLineStations();
	}
	
	private void addBusLineStations() {
		for (int i = 0; i < mBusLineStations.size(); i++) {
			BusStation station = mBusLineStations.get(i);
			// Degrees are converted to the integer microdegrees GeoPoint takes.
			GeoPoint gp = new GeoPoint((int)(station.getLat() * 1E6), (int)(station.getLng() * 1E6));
			OverlayItem overlayItem = new OverlayItem(gp, "station", station.getStationName());
			// Same priority as the graph view: get-on, then get-off, then start, then end, then a
			// plain pin.
			if (i == mGetOnStation) {
				overlayItem.setMarker(mGetOnStationImage);
			} else if (i == mGetOffStation) {
				overlayItem.setMarker(mGetOffStationImage);
			} else if (i == 0) {
				overlayItem.setMarker(mStartImage);
			} else if (i == mBusLineStations.size() - 1) {
				overlayItem.setMarker(mEndImage);
			} else {
				overlayItem.setMarker(mStationImage);
			}
			addItem(overlayItem);
		}
	}
	
	public void setData(List<BusInfo> buses) {
		removeAll();

		addBusLineStations();
		
		// Bus items get no marker of their own, and the snippet holds the bus's display ID.
		for (BusInfo bus : buses) {
			GeoPoint gp = new GeoPoint((int) (bus.getLat() * 1E6),
					(int) (bus.getLng() * 1E6));
			OverlayItem overlayItem = new OverlayItem(gp, "bus", bus.getDisplayId());
			addItem(overlayItem);
		}
	}

	@Override
	public boolean onTap(int i) {
		OverlayItem item = getItem(i);
		// Station popups always show. Bus popups show only when DISPLAY_BUSID reads as true.
		if (!"bus".equalsIgnoreCase(item.getTitle()) || 
				(Boolean)Utils.getStaticProperty("com.syvezo.AppConfig", "DISPLAY_BUSID", true)) {
			mPopView.setTag(null);
			if ("station".equalsIgnoreCase(item.getTitle())) {
				for (int j = 0; j < mBusLineStations.size(); j++) {
					BusStation station = mBusLineStations.get(j);
					// Stations are matched by name, ignoring case. With duplicate names, the first
					// station in the list supplies the street-view coordinates.
					if (station.getStationName().compareToIgnoreCase(item.getSnippet()) == 0) {
						mPopView.setTag(station);
						break;
					}
				}
			}
			mPopText.setText(item.getSnippet());
			mPopup.showPopup(mPopView, item.getPoint(), 5);
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// A tap on the map outside an item closes the popup. Returning false leaves the tap for
		// other handlers.
		if (mPopup != null) {
			mPopup.hidePop();
			mapView.removeView(mPopView);
		}
		return false;
	}
}

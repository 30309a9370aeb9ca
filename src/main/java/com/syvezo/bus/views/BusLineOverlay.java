/*
 * Turns a bus line's coordinate string into a single blue polyline graphic on a Baidu map overlay.
 */
package com.syvezo.bus.views;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;

import java.util.ArrayList;
import java.util.List;

public class BusLineOverlay extends GraphicsOverlay {

	private Context mContext;
	
	public BusLineOverlay(Context context, MapView mapView) {
		super(mapView);
		mContext = context;
	}

	/**
	 * Does nothing when the line has no point string. Otherwise the string is read as
	 * comma-separated "lng_lat" pairs; for example, "116.4_39.9" becomes GeoPoint(39900000,
	 * 116400000) in microdegrees. Pairs without exactly two parts, or that fail to parse, are
	 * skipped.
	 */
	public void setBusLine(BusLine busLine) {
		
		if(!TextUtils.isEmpty(busLine.getLinePoints())) {
			List<GeoPoint> gpStations = new ArrayList<GeoPoint>();
			String[] strPoints = busLine.getLinePoints().split(",");
			for(String point : strPoints) {
				String[] lonLat = point.split("_");
				if(lonLat.length != 2) {
					continue;
				}
				try {
				float lng = Float.valueOf(lonLat[0]);
				float lat = Float.valueOf(lonLat[1]);
				gpStations.add(new GeoPoint((int) (lat * 1E6),
						(int) (lng * 1E6)));
				} catch (Exception e) {
					// malformed point: skip it and keep the rest
				}
			}
			GeoPoint[] pts = new GeoPoint[gpStations.size()];
			gpStations.toArray(pts);
			Geometry busLineGeometry = new Geometry();
	        busLineGeometry.setPolyLine(pts);
	        Symbol busLineSymbol = new Symbol();
	        Symbol.Color busLineColor = busLineSymbol.new Color(mContext.getResources().getColor(R.color.blue));
	        // The line colour and width come from resources, with the width dimension truncated to
	        // whole pixels.
	        busLineSymbol.setLineSymbol(busLineColor, (int) mContext.getResources().getDimension(R.dimen.busline_map_line_size));
	        Graphic busLineGraphic = new Graphic(busLineGeometry , busLineSymbol);
	        setData(busLineGraphic);
		}
	}
}

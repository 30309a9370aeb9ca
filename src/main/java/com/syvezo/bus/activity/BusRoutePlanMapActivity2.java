/*
 * Shows the route plan currently selected in BusManager on a Baidu map. onCreate reads that plan
 * and gives it to two overlays: a BusTransitOverlay for the stations and the inner
 * BusRouteOverlay, which draws one coloured polyline per segment. It then refreshes the map and
 * centres it on the station overlay. The MapView is paused, resumed and destroyed together with
 * the activity. BusRouteOverlay reads its stroke width from a dimension resource through the
 * context it is built with.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.bus.model.BusTransferSegment;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.views.BusTransitOverlay;

import java.util.ArrayList;
import java.util.List;

public class BusRoutePlanMapActivity2 extends Activity {

    private MapView mMapView;
    private BusManager mBusMan;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route_plan_map);

        mBusMan = BusManager.getInstance();

        mMapView = (MapView) findViewById(R.id.bmapView);
        MapController mapController = mMapView.getController();
        mapController.setZoom(15);
        mMapView.setBuiltInZoomControls(true);

        // The plan comes from the shared BusManager, so one must be selected before this screen
        // opens. Both overlays below draw this same object.
        BusTransferRoute routePlan = mBusMan.getSelectedRoutePlan2();
        BusTransitOverlay stationOverlay = new BusTransitOverlay(this, mMapView);
        stationOverlay.setData(routePlan);
        mMapView.getOverlays().add(stationOverlay);

        BusRouteOverlay routeOverlay = new BusRouteOverlay(this, mMapView);
        routeOverlay.setBusRoute(routePlan);
        mMapView.getOverlays().add(routeOverlay);
        // Refresh runs after both overlays are in the overlay list, so a single redraw shows
        // stations and lines together.
        mMapView.refresh();

        // The centre is taken from stationOverlay after its data is set.
        mapController.setCenter(stationOverlay.getCenter());
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // MapView is paused, resumed and destroyed along with the activity.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mMapView.destroy();
        super.onDestroy();
    }

    public class BusRouteOverlay extends GraphicsOverlay {

        /**
         * Segment colours cycle through this array by segment index. For example, the fifth
         * segment has index 4, and 4 % 4 = 0 gives blue again.
         */
        int[] mColors = {Color.BLUE, Color.GREEN, Color.RED,
                Color.DKGRAY};
        private Context mContext;

        public BusRouteOverlay(Context context, MapView mapView) {
            super(mapView);
            mContext = context;
        }

        public void setBusRoute(BusTransferRoute route) {

            int i = 0;
            // Segments are drawn in list order, and that order decides each colour.
            for (BusTransferSegment s : route.getSegments()) {
                addBusTransitLine(s, mColors[i % mColors.length]);
                i++;
            }
        }

        public void addBusTransitLine(BusTransferSegment segment, int color) {
            List<GeoPoint> gps = new ArrayList<GeoPoint>();
            try {
                // onIndex and offIndex are 1-based, inclusive positions in the line's station
                // list, which is why get(i - 1) is used. For example, on 3 and off 5 reads list
                // indexes 2, 3 and 4, giving a polyline of three points.
                for (int i = segment.getOnIndex(); i <= segment.getOffIndex(); i++) {
                    BusStation bs = segment.getBusLine().getStations().get(i - 1);
                    double lng = bs.getLng();
                    double lat = bs.getLat();

                    // GeoPoint takes latitude first, in whole microdegrees. For example, 31.2
                    // becomes 31200000; the int cast truncates any fraction toward zero.
                    gps.add(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
                }
            } catch (Exception e) {
            }

            // Any exception in the loop above ends point collection, and the points gathered up to
            // then are still drawn.
            GeoPoint[] points = new GeoPoint[gps.size()];
            gps.toArray(points);

            // 构建几何图形对象
            Geometry lineGeometry = new Geometry();
            // 设置折线
            lineGeometry.setPolyLine(points);

            // 设定折线的样式：颜色，宽度
            Symbol lineSymbol = new Symbol();

            // Symbol.Color is an inner class, so it is created through the Symbol instance. The
            // int it takes is the Android ARGB colour from mColors.
            Symbol.Color linecolor = lineSymbol.new Color(color);
            lineSymbol.setLineSymbol(linecolor, (int) mContext.getResources().getDimension(R.dimen.busline_map_line_size));

            // 将折线添加至Overlay
            Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);

            setData(lineGraphic);
        }

    }
}

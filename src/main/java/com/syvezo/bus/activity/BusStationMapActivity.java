/*
 * Shows one bus station, passed in the intent under "bus_station", as a marker on a Baidu map
 * together with the user's own position. onCreate seeds a LocationData from LocationManager's last
 * known fix and centres the map on it. It also registers MyLocationListener, so later fixes update
 * the same LocationData and redraw the location overlay. When a station is present,
 * BusStationOverlay places a single marker for it and the camera animates there; tapping the
 * marker shows its name in a popup, and tapping elsewhere hides it. The activity forwards pause,
 * resume, destroy and state save/restore to the MapView and unregisters the listener on destroy.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusStation;
import com.syvezo.common.utils.LocationManager;

public class BusStationMapActivity extends Activity {

    /**
     * Item overlay holding the station marker plus one reusable popup view whose label is
     * rewritten on each marker tap.
     */
    public class BusStationOverlay extends ItemizedOverlay<OverlayItem> {

        private View mPopView = null;
        private PopupOverlay mPopup = null;
        private TextView mPopText;

        public BusStationOverlay(Context context, MapView mapView,
                Drawable marker, PopupClickListener onPopClickListener) {
            super(marker, mapView);
            mPopView = LayoutInflater.from(context).inflate(R.layout.popview,
                    null);
            mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
            // The popup is bound to the activity's map view field, which onCreate assigns before
            // it builds this overlay.
            mPopup = new PopupOverlay(mMapView, onPopClickListener);
        }

        public void setBusStation(BusStation busStation) {
            // GeoPoint takes microdegree integers, so degrees are scaled by 1e6 and truncated; for
            // example 31.2304 becomes 31230400.
            GeoPoint pt = new GeoPoint((int) (busStation.getLat() * 1e6),
                    (int) (busStation.getLng() * 1e6));
            // 每个条目可以设置一个字符串
            addItem(new OverlayItem(pt, busStation.getStationName(), busStation
                    .getStationName()));
        }

        @Override
        public boolean onTap(int index) {
            OverlayItem item = getItem(index);
            mPopText.setText(item.getTitle());
            // Shows the shared popup view at the tapped item's point with an offset of 5, and
            // returns true so the tap counts as handled.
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

    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored, so the overlay keeps the last position it was given.
            if (location != null) {
                mLocData.latitude = location.getLatitude();
                mLocData.longitude = location.getLongitude();
                mLocData.accuracy = location.getRadius();
                mLocData.direction = location.getDerect();
                // Writes into the same LocationData the overlay was created with, then refreshes
                // the map so the moved position is drawn.
                mLocationOverlay.setData(mLocData);
                mMapView.refresh();
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    private BusStationOverlay mBusStationOverlay;
    private MapView mMapView = null;
    private MapController mMapController = null;
    private MyLocationOverlay mLocationOverlay;
    private LocationData mLocData = null;
    private LocationManager mLocMan;
    private MyLocationListener mMyLocationListener = new MyLocationListener();
    private BusStation mBusStation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_station_map);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapController = mMapView.getController();
        mMapView.setBuiltInZoomControls(true);

        mLocMan = LocationManager.getInstance();
        // From here on, every fix reported through LocationManager goes to MyLocationListener
        // until onDestroy unregisters it.
        mLocMan.registerLocationListener(mMyLocationListener);
        // 初始化位置图层
        mLocData = new LocationData();
        // Without a last known fix the LocationData stays at its defaults and the map keeps its
        // own starting centre.
        if (mLocMan.getLastKnownLocation() != null) {
            BDLocation location = mLocMan.getLastKnownLocation();
            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
            // 中心点定到当前坐标
            mMapController.setCenter(new GeoPoint(
                    (int) (mLocData.latitude * 1E6),
                    (int) (mLocData.longitude * 1E6)));
        }
        mLocationOverlay = new MyLocationOverlay(mMapView);
        mLocationOverlay.setData(mLocData);
        mMapView.getOverlays().add(mLocationOverlay);
        // 显示指南针
        mLocationOverlay.enableCompass();

        mBusStation = (BusStation) getIntent().getSerializableExtra(
                "bus_station");

        TextView tvTitle = (TextView) findViewById(R.id.bus_station_title);

        // A missing extra leaves the title as laid out and adds no station overlay, so only the
        // user's position is shown.
        if (mBusStation != null) {
            tvTitle.setText(mBusStation.getStationName());
            Drawable marker = getResources().getDrawable(R.drawable.pins);
            mBusStationOverlay = new BusStationOverlay(this, mMapView, marker,
                    new PopupClickListener() {

                        @Override
                        public void onClickedPopup(int index) {
                        }
                    });
            mBusStationOverlay.setBusStation(mBusStation);
            mMapView.getOverlays().add(mBusStationOverlay);
            // setBusStation added exactly one item, so index 0 is the station marker; animating to
            // it replaces the centre set from the user's position.
            mMapController.animateTo(mBusStationOverlay.getItem(0).getPoint());
        }

        mMapView.refresh();
    }

    public void back(View v) {
        this.onBackPressed();
    }

    @Override
    protected void onPause() {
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
        // Unregisters first so no fix is delivered after the map view is destroyed.
        mLocMan.unRegisterLocationListener(mMyLocationListener);
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

}

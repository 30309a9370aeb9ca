/*
 * Shows the line currently selected in the shared bus manager on a map, with its route, its
 * stations, the user's position and live bus markers. onCreate reads the selected line and the
 * stops of interest from the manager, stacks three overlays on the map (position, route, then
 * stations and buses), and centres on the station overlay. Bus lists arrive through the monitor
 * listener while the monitor runs between onResume and onPause. Location fixes arrive through the
 * inner listener and overwrite one shared LocationData. onDestroy detaches both listeners and
 * destroys the map view.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusMonitor;
import com.syvezo.bus.views.BusLineOverlay;
import com.syvezo.bus.views.BusMapOverlay;
import com.syvezo.common.utils.LocationManager;

import java.util.List;

public class BusLineMapActivity extends Activity implements BusMonitor.BusMonitorInfoListener {

    private BusManager mBusMan;

    // 定位相关
    private LocationManager mLocMan;
    /**
     * Created in the constructor rather than in onCreate, so the same instance that is registered
     * in onCreate is the one unregistered in onDestroy.
     */
    private MyLocationListener mMyLocationListener;

    private MapController mMapController = null;
    private MyLocationOverlay mLocationOverlay; // 定位图层
    /**
     * One location record is shared by the start-up fill and by every later fix; the overlay is
     * given this same object, so each fix mutates it and sets it again.
     */
    private LocationData mLocData = null;
    private MapView mMapView = null;

    private BusMapOverlay mBusOverlay;

    public BusLineMapActivity() {
        mMyLocationListener = new MyLocationListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_line_map);

        mBusMan = BusManager.getInstance();
        // Registered once for the activity's lifetime and removed in onDestroy; bus lists are
        // delivered to onBusMonitorInfoUpdated.
        mBusMan.addBusMonitorInfoListener(this);

        // A line must already be selected in the manager before this screen opens; a null line
        // would fail at getLineName.
        BusLine line = mBusMan.getSelectedLine();
        TextView tvTitle = (TextView) findViewById(R.id.bus_line_title);
        tvTitle.setText(line.getLineName());

        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapController = mMapView.getController();
        mMapController.setZoom(12);
        mMapView.setBuiltInZoomControls(true);

        // 定位
        mLocMan = LocationManager.getInstance();
        mLocMan.registerLocationListener(mMyLocationListener);
        mLocData = new LocationData();
        // With no cached fix, mLocData keeps its default field values until the listener's first
        // fix arrives.
        if (mLocMan.getLastKnownLocation() != null) {
            BDLocation location = mLocMan.getLastKnownLocation();
            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
        }

        // 定位图层初始化
        mLocationOverlay = new MyLocationOverlay(mMapView);
        mLocationOverlay.setData(mLocData);
        mMapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableCompass();

        BusLineOverlay lineOverlay = new BusLineOverlay(this, mMapView);
        lineOverlay.setBusLine(line);
        mMapView.getOverlays().add(lineOverlay);
        List<BusStation> stations = line.getStations();

        // Both stay -1 when the manager's list has fewer entries: [3, 7] gives 3 and 7, [3] gives
        // 3 and -1, and an empty list gives -1 and -1.
        int getOnStation = -1;
        int getOffStation = -1;
        List<Integer> soiList = mBusMan.getSoiList();
        if (soiList.size() > 0) {
            getOnStation = soiList.get(0);
        }
        if (soiList.size() > 1) {
            getOffStation = soiList.get(1);
        }

        Drawable marker = getResources().getDrawable(R.drawable.sketch_busicon);
        mBusOverlay = new BusMapOverlay(this, mMapView, marker);
        mBusOverlay.setBusLineStations(stations, getOnStation, getOffStation);
        mMapView.getOverlays().add(mBusOverlay);

        mMapView.refresh();

        // The centre is taken from the station overlay only after it has received the stations.
        mMapController.setCenter(mBusOverlay.getCenter());
    }

    @Override
    public void onBusMonitorInfoUpdated(List<BusInfo> buslist) {
        // Replaces the bus markers with the latest list and redraws.
        mBusOverlay.setData(buslist);
        mMapView.refresh();
    }

    /**
     * 返回
     */
    public void back(View v) {
        onBackPressed();
    }

    /**
     * Copies each non-null fix into the shared LocationData and redraws the map; null fixes are
     * ignored.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                mLocData.latitude = location.getLatitude();
                mLocData.longitude = location.getLongitude();
                mLocData.accuracy = location.getRadius();
                mLocData.direction = location.getDerect();
                mLocationOverlay.setData(mLocData);
                mMapView.refresh();
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    protected void onPause() {
        // Stops the monitor before pausing the map, the reverse of onResume, which resumes the map
        // first and then restarts the monitor.
        mBusMan.stopMonitor();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        mBusMan.startMonitor();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both managers are obtained through getInstance, so without these removals they would
        // keep holding listeners that point into this destroyed activity.
        mBusMan.removeBusMonitorInfoListener(this);
        mLocMan.unRegisterLocationListener(mMyLocationListener);
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state in the same bundle as the activity.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
}

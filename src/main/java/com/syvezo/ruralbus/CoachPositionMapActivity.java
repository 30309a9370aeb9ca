/*
 * Shows the device location and one coach's live position on a Baidu map. The shared
 * LocationManager feeds MyLocationListener, which updates the location overlay and centres the map
 * on the first fix. The activity is a Runnable on a Handler and requests the coach position
 * through CoachManager every ten seconds between onResume and onPause. Each result is converted
 * from GPS to Baidu coordinates and replaces the marker in CoachOverlay, and tapping the marker
 * shows a popup with the bus number and speed.
 */
package com.syvezo.ruralbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.TransformGps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CoachPositionMapActivity extends Activity implements Runnable {

    /**
     * Polling period in milliseconds, i.e. ten seconds between requests.
     */
    private static final long COACH_POSITION_REFRESH_INTERVAL = 10000;
    private MapView mMapView = null;
    private MapController mMapController = null;
    private MyLocationOverlay mLocationOverlay;
    private LocationData mLocData = null;
    private LocationManager mLocMan;
    private MyLocationListener mMyLocationListener = new MyLocationListener();
    /**
     * True until the listener delivers its first fix; only that fix animates the map and switches
     * it to following mode.
     */
    private boolean mIsFirstLoc = true;
    private String mBusId;
    private CoachOverlay mBusOverlay;
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_position_map);
        
        Intent data = getIntent();
        mBusId = data.getStringExtra("bus_id");
        String lineName = data.getStringExtra("route_name");
        TextView tvTitle = (TextView) findViewById(R.id.coach_map_title);
        tvTitle.setText(lineName);

        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapController = mMapView.getController();
        mMapController.setZoom(17);
        mMapView.setBuiltInZoomControls(true);

        mLocMan = LocationManager.getInstance();
        mLocMan.registerLocationListener(mMyLocationListener);

        mLocData = new LocationData();
        // Centres the map on the last known location straight away, if there is one, instead of
        // waiting for the listener. GeoPoint takes integer microdegrees, e.g. 27.85 becomes
        // 27850000.
        if (null != mLocMan.getLastKnownLocation()) {
            BDLocation location = mLocMan.getLastKnownLocation();
            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
            mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1E6), (int) (mLocData.longitude * 1E6)));
        }

        mLocationOverlay = new MyLocationOverlay(mMapView);
        mLocationOverlay.setData(mLocData);

        mMapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableCompass();

        Drawable marker = getResources().getDrawable(R.drawable.busicon);
        mBusOverlay = new CoachOverlay(this, marker);
        mMapView.getOverlays().add(mBusOverlay);

        mMapView.refresh();
    }

    private void startMonitor() {
        // Runs the first poll immediately; run then schedules the next one itself.
        mHandler.post(this);
    }

    private void stopMonitor() {
        // Drops the pending repeat so that polling stops while paused; a request already sent
        // still delivers its result.
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        getCoachPositionInfo();
        // The next poll is scheduled right after the request is sent, without waiting for the
        // response, so polls stay ten seconds apart whether requests succeed or not.
        mHandler.postDelayed(this, COACH_POSITION_REFRESH_INTERVAL);
    }

    private void getCoachPositionInfo() {
        CoachManager.queryCoachPosition(mBusId, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int what, Object data) {
                CoachPosition coachPos = (CoachPosition) data;
                // Wraps the single position in a list because transBusGPS and CoachOverlay.setData
                // both work on lists.
                List<CoachPosition> coachList = new ArrayList<CoachPosition>();
                coachList.add(coachPos);
                transBusGPS(coachList);
                mBusOverlay.setData(coachList);
                mMapView.refresh();
            }

            @Override
            public void onFailure(int what, String content) {
            }
        });
    }

    /**
     * Converts each position in place, overwriting its GPS latitude and longitude, so it must run
     * exactly once per fetched object before plotting.
     */
    private void transBusGPS(List<CoachPosition> busList) {
        for (CoachPosition bus : busList) {
            double[] coor = TransformGps.fromGPSToBaidu(bus.getLat(), bus.getLng());
            bus.setLat(coor[0]);
            bus.setLng(coor[1]);
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        stopMonitor();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        startMonitor();
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The location manager is a shared instance, so the listener must be unregistered or it
        // would keep receiving fixes for a destroyed activity.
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

    /**
     * Map layer for coach markers, with one reusable popup view that shows a tapped marker's
     * title.
     */
    class CoachOverlay extends ItemizedOverlay<OverlayItem> {
        private PopupOverlay mPopup = null;
        private View mPopView = null;
        private TextView mPopText;
        private DecimalFormat mSpeedFormatter = new DecimalFormat("0.0");

        public CoachOverlay(Context context, Drawable defaultMarker) {
            super(defaultMarker, mMapView);
            mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
            mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
            mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
                @Override
                public void onClickedPopup(int index) {
                }
            });
        }

        public void setData(List<CoachPosition> coachList) {
            // Clears earlier markers so that each poll replaces them instead of adding to them.
            removeAll();
            for (CoachPosition info : coachList) {
                GeoPoint pt = new GeoPoint((int) (info.getLat() * 1e6), (int) (info.getLng() * 1e6));
                // m/s 转换为 km/h
                String speedText = mSpeedFormatter.format(info.getSpeed() * 3.6) + " km/h";
                // The title pairs bus number and speed, e.g. 10 m/s shows as 36.0 km/h; the
                // snippet is the bus number alone.
                addItem(new OverlayItem(pt, info.getBusNo() + " " + speedText, info.getBusNo()));
            }
        }

        @Override
        public boolean onTap(int index) {
            OverlayItem item = getItem(index);
            mPopText.setText(item.getTitle());
            // Shows the popup with the marker's title at the marker's point; returning true marks
            // the tap as handled.
            mPopup.showPopup(mPopView, item.getPoint(), 5);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            // A tap elsewhere on the map hides the popup; returning false leaves the tap to other
            // handlers.
            if (null != mPopup) {
                mPopup.hidePop();
                mapView.removeView(mPopView);
            }
            return false;
        }
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored, so the overlay keeps its previous data.
            if (null == location) {
                return;
            }

            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
            mLocationOverlay.setData(mLocData);
            mMapView.refresh();

            // Only the first fix animates the map to the position and turns on following mode;
            // later fixes just update the overlay.
            if (mIsFirstLoc) {
                mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1E6), (int) (mLocData.longitude * 1E6)));
                mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.FOLLOWING);
            }
            mIsFirstLoc = false;
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}

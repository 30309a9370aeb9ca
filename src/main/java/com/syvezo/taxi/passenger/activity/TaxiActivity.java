/*
 * Shows a map on which a passenger picks a pickup point by dragging the map under a fixed centre
 * pin, sees nearby empty taxis, and goes on to publish an order. On creation it builds a Passenger
 * from the logged-in user and the selected city, starts it, and centres the map on the last known
 * location. Each finished map move clears the address text, reverse geocodes the new centre into
 * mAddrStr, and schedules a taxi search one second later when the zoom is above 12. Search results
 * fill TaxiMapOverlay and the rotating status tips, and the activity itself is the Runnable that
 * cycles those tips between onResume and onPause.
 */
package com.syvezo.taxi.passenger.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.R;
import com.syvezo.taxi.passenger.domain.PassengerInfo;
import com.syvezo.taxi.passenger.domain.TaxiStateInfo;
import com.syvezo.taxi.passenger.utils.Passenger;
import com.syvezo.user.model.UserInfo;
import com.syvezo.user.utils.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MKMapViewListener to get map move callbacks, ViewFactory to supply the TextSwitcher's
 * views, and Runnable as the timer task that rotates the status tips.
 */
public class TaxiActivity extends Activity implements MKMapViewListener,
        ViewSwitcher.ViewFactory, Runnable {

    /**
     * Request code for TaxiPublishActivity. onActivityResult has no case for it, so a publish
     * result is not acted on here.
     */
    private static final int PUBLISH_TAXI_ORDER_CODE = 0;
    /**
     * Request code for TaxiPoiInputActivity; its result is forwarded straight to
     * TaxiPublishActivity.
     */
    private static final int INPUT_TAXI_SOURCE_CODE = 1;
    private static final int SEARCH_TAXI_RADIUS = 3000;

    /**
     * Delay in milliseconds between two tip changes in the TextSwitcher.
     */
    private static int TIPS_TIMER_INTERVAL = 5000;
    private MapView mMapView = null;
    private MapController mMapController = null;
    private LocationManager mLocMan;
    /**
     * One instance is reused throughout: onCreate and MyLocationListener overwrite its fields and
     * hand it back to mLocationOverlay.
     */
    private LocationData mLocData = null;
    private BMapSearch mSearch;
    private Passenger mPassenger;
    private MyLocationOverlay mLocationOverlay;
    private TaxiMapOverlay mTaxiOverlay;
    /**
     * Created at field initialisation so that onCreate registers and onDestroy unregisters the
     * same listener object.
     */
    private MyLocationListener mMyLocationListener = new MyLocationListener();
    // status bar
    private ArrayList<String> mStatusBarArray;
    private TextSwitcher mTextSwitcher;

    /**
     * Index of the tip currently shown; run() advances it modulo the list size.
     */
    private int mCurrentShowIndex = 0;
    private Handler mHandler = new Handler();
    private TextView mFromLocTextView;
    private EditText mFromDetailText;
    /**
     * Address text from the last reverse geocode. It is null while a lookup after a map move is
     * pending, and nextTaxiPublish refuses to continue while it is empty.
     */
    private String mAddrStr;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);
        // Above API level 9, the main thread policy is replaced with one that permits all
        // operations, so disk or network work on the UI thread is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Needs a logged-in user, because its fields are read without a null check.
        UserInfo user = UserManager.getInstance().getLoginUser();
        int areaCode = CityManager.getInstance().getSelectedCityCode();
        PassengerInfo info = new PassengerInfo(user.getId(), areaCode, user.getUserName(), user.isMale(),
                user.getCellphone());
        // Started here and stopped in onDestroy; every search goes through this instance.
        mPassenger = Passenger.newInstance(info);
        mPassenger.start();
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapController = mMapView.getController();
        mMapController.setOverlookingGesturesEnabled(false);
        mMapController.setRotationGesturesEnabled(false);

        // Zoom 15 is above the threshold of 12 in onMapMoveFinish, so moves at the starting zoom
        // trigger taxi searches.
        mMapController.setZoom(15);
        WaybookApp app = WaybookApp.getInstance();
        // Registration is what makes onMapMoveFinish and the other MKMapViewListener callbacks
        // reach this activity.
        mMapView.regMapViewListener(app.mBMapMan, this);
        ImageView ivCenter = (ImageView) findViewById(R.id.home_center_marker);
        // The pin is anchored at its bottom centre so that its tip sits on the map centre, which
        // is the point every search and publish step reads.
        ivCenter.setImageDrawable(Utils.boundImageDrawable(
                getResources().getDrawable(R.drawable.taxi_pin_passenger),
                Utils.ImageBound.CENTER_BOTTOM));
        mLocMan = LocationManager.getInstance();
        mLocMan.registerLocationListener(mMyLocationListener);
        mLocData = new LocationData();
        if (mLocMan.getLastKnownLocation() != null) {
            BDLocation location = mLocMan.getLastKnownLocation();
            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
            // Degrees become integer microdegrees for GeoPoint, e.g. 39.915 times 1e6 gives
            // 39915000.
            mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
            reverseGeocode(mLocData.latitude, mLocData.longitude);
        }
        mLocationOverlay = new MyLocationOverlay(mMapView);
        mLocationOverlay.setData(mLocData);
        mMapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableCompass();
        Drawable marker =  getResources().getDrawable(R.drawable.taxi_pin_driver);
        mTaxiOverlay = new TaxiMapOverlay(this, marker);
        mMapView.getOverlays().add(mTaxiOverlay);
        mMapView.refresh();
        mFromLocTextView = (TextView) findViewById(R.id.from_location);

        // statusbar
        mTextSwitcher = (TextSwitcher) findViewById(R.id.drag_map);
        // The factory must be set before setText, because the switcher creates its views through
        // makeView.
        mTextSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
        mTextSwitcher.setInAnimation(in);
        mTextSwitcher.setOutAnimation(out);
        mTextSwitcher.setText(getString(R.string.taxi_drag_map_to_select));

        mFromDetailText = (EditText) findViewById(R.id.from);
        mStatusBarArray = new ArrayList<String>();
        // At first the list holds only the drag hint; the first successful search adds a second
        // entry.
        mStatusBarArray.add(getString(R.string.taxi_drag_map_to_select));
    }

    public void searchTaxi(View view) {
        // Click handler that searches at whatever point is under the centre pin.
        searchTaxi(mMapView.getMapCenter());
    }

    public void searchTaxi(GeoPoint geoPt) {
        // Microdegrees back to degrees, e.g. 31230000 gives 31.23. Passenger.searchTaxi takes the
        // longitude first.
        double lat = (double) geoPt.getLatitudeE6() / 1e6;
        double lng = (double) geoPt.getLongitudeE6() / 1e6;
        mPassenger.searchTaxi(lng, lat, new AsyncCallbackHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int requestCode, Object data) {
                List<TaxiStateInfo> taxis = (List<TaxiStateInfo>) data;
                // Once onDestroy has nulled the status list, a late result is dropped rather than
                // touching the map.
                if(taxis != null && mStatusBarArray != null){
                    updateTaxiNearbyStatus(taxis);
                    mTaxiOverlay.setData(taxis);
                    mMapView.refresh();
                }
            }

            // A failure leaves the previous markers and tips as they are.
            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    public void back(View v) {
        onBackPressed();
    }

    public void toTaxiHistory(View v) {
        startActivity(new Intent(this, TaxiHistoryActivity.class));
    }

    public void nextTaxiPublish(View v) {
        // Empty covers both a pending lookup (null) and no address yet, so publishing needs a
        // resolved centre address.
        if (TextUtils.isEmpty(mAddrStr)) {
            Utils.showShort(R.string.toast_location_failed);
        } else {
            Intent intent = new Intent(this, TaxiPublishActivity.class);
            intent.putExtra("src_name", mAddrStr);
            // The coordinates are the current map centre in microdegrees and can differ from the
            // spot that mAddrStr was geocoded for if the map moved since.
            intent.putExtra("src_latE6", mMapView.getMapCenter().getLatitudeE6());
            intent.putExtra("src_lngE6", mMapView.getMapCenter().getLongitudeE6());
            startActivityForResult(intent, PUBLISH_TAXI_ORDER_CODE);
        }
    }

    public void addTaxiFromDetail(View v) {
        Intent intent = new Intent(this, TaxiPoiInputActivity.class);
        intent.putExtra("poi_search_type", 1);
        intent.putExtra("latE6", mMapView.getMapCenter().getLatitudeE6());
        intent.putExtra("lngE6", mMapView.getMapCenter().getLongitudeE6());
        // The point picked there arrives in onActivityResult and goes straight on to the publish
        // screen.
        startActivityForResult(intent, INPUT_TAXI_SOURCE_CODE);
    }

    public void locateMe(View v) {
        // Does nothing until the location service has produced a fix.
        BDLocation location = mLocMan.getLastKnownLocation();
        if (location != null) {
            mMapController.animateTo(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
            reverseGeocode(location.getLatitude(), location.getLongitude());
        }
    }

    public void zoomOut(View v){
        mMapController.zoomOut();
    }
    
    public void zoomIn(View v){
        mMapController.zoomIn();
    }
    
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        mMapView.onPause();
        if (mHandler != null)
            mHandler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        mMapView.onResume();
        if (mHandler != null)
            mHandler.postDelayed(this, TIPS_TIMER_INTERVAL);
        searchTaxi(mMapView.getMapCenter());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Nulling the list stops the tip rotation in run() and makes late search callbacks skip
        // their updates. A taxi search still queued by a map move is dropped.
        mHandler.removeCallbacks(mTaxiUpdater);
        if (mStatusBarArray != null) {
            mStatusBarArray.clear();
            mStatusBarArray = null;
        }
        mPassenger.stop();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The place chosen by the user replaces the map centre as the pickup point; missing
            // coordinate extras default to 0.
            case INPUT_TAXI_SOURCE_CODE:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, TaxiPublishActivity.class);
                    intent.putExtra("src_name", data.getStringExtra("name"));
                    intent.putExtra("src_latE6", data.getIntExtra("latE6", 0));
                    intent.putExtra("src_lngE6", data.getIntExtra("lngE6", 0));
                    startActivityForResult(intent, PUBLISH_TAXI_ORDER_CODE);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus is gained or lost.
        Utils.setRepeatingBackground(this, mTextSwitcher,
                R.drawable.taxi_paper_carinfo, Utils.RepeatBGMode.X);
    }

    /**
     * 根据坐标查询字符串位置信息
     */
    private void reverseGeocode(double lat, double lng) {
        // The shared BMapSearch listener is set only once, on first use; later calls just start
        // new lookups.
        if (mSearch == null) {
            mSearch = BMapSearch.getInstance();
            mSearch.setOnGetAddrListener(new BMapSearch.OnGetAddrListener() {
                @Override
                public void onGetAddrResult(MKAddrInfo result, int iError) {
                    // only reverse geocode results (type 1) without error are used
                    if (result.type != 1 || iError != 0) {
                        return;
                    }
                    String strAddr = "";
                    // The first POI name is appended only when more than one POI comes back:
                    // street "A" with POIs [B, C] gives "AB", and with a single POI the result is
                    // just "A".
                    if (result.poiList != null && result.poiList.size() > 1) {
                        strAddr = strAddr + result.poiList.get(0).name;
                    }
                    strAddr = result.addressComponents.street + strAddr;
                    updateFromLocText(strAddr);
                }
            });
        }
        mSearch.reverseGeocode(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)));
    }

    /**
     * 更新upper拖动地图提示文字
     */
    private void updateFromLocText(String strAddr) {
        // Passing null shows a fixed placeholder and blanks mAddrStr until the next geocode
        // result.
        mAddrStr = strAddr;
        // update hint text
        mFromLocTextView.setText(String.format(
                getString(R.string.taxi_from_location), mAddrStr == null ? "读取中"
                            : mAddrStr));
    }

    /**
     * 更新lower提示信息
     */
    private void updateTaxiNearbyStatus(List<TaxiStateInfo> taxis) {
        // Replaces the taxi entry and keeps the drag hint at index 0, e.g. 3 taxis found gives
        // [hint, formatted text for 3].
        if (mStatusBarArray.size() >= 2)
            mStatusBarArray.remove(1);
        if (taxis.size() > 0) {
            mStatusBarArray.add(String.format(getString(R.string.taxi_empty_nearby_num), taxis.size()));
        } else {
            mStatusBarArray.add(getString(R.string.taxi_no_empty_nearby));
        }
    }

    @Override
    public void onMapMoveFinish() {
        // Clearing first blocks nextTaxiPublish until the new centre is resolved.
        updateFromLocText(null);
        reverseGeocode(mMapView.getMapCenter().getLatitudeE6() / 1e6,
                mMapView.getMapCenter().getLongitudeE6() / 1e6);
        // Debounce: each move cancels the queued search, and a new one runs 1000 ms after the last
        // move, only above zoom 12.
        mHandler.removeCallbacks(mTaxiUpdater);
        if (mMapView.getZoomLevel() > 12
                ) {
            mHandler.postDelayed(mTaxiUpdater, 1000);
        }
    }

    /**
     * Searches at the map centre as it is when the delayed task runs, not when it was scheduled.
     */
    Runnable mTaxiUpdater = new Runnable() {
        public void run() {
            searchTaxi(mMapView.getMapCenter());
        }
    };

    @Override
    public View makeView() {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(getResources().getColor(R.color.brown_text));
        return tv;
    }

    @Override
    public void run() {
        // The Handler was created on the main thread, so this runs there; the lock is on the
        // activity itself.
        synchronized (this) {
            if (mStatusBarArray != null && mStatusBarArray.size() > 0) {
                // Wraps around the list, e.g. index 1 with two entries goes back to 0, so a single
                // entry keeps showing the hint.
                mCurrentShowIndex = (mCurrentShowIndex + 1) % mStatusBarArray.size();
                mTextSwitcher.setText(mStatusBarArray.get(mCurrentShowIndex));
                // Reposts itself. The chain ends when the list is null or empty, or when onPause
                // removes it.
                mHandler.postDelayed(this, TIPS_TIMER_INTERVAL);
            }
        }
    }

    /**
     * Updates only the location marker; it does not move the map or start a geocode.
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
    public void onClickMapPoi(MapPoi item) {

    }

    @Override
    public void onGetCurrentMap(Bitmap bmap) {

    }

    @Override
    public void onMapAnimationFinish() {
    }

    @Override
    public void onMapLoadFinish() {

    }

    /**
     * Draws one marker per taxi from the last search and shows the tapped taxi's vehicle number in
     * a popup.
     */
    class TaxiMapOverlay extends ItemizedOverlay<OverlayItem> {
        private View mPopView = null;// 泡泡view
        private PopupOverlay mPopup = null;
        private TextView mPopText;
        private List<TaxiStateInfo> mTaxiList;

        public TaxiMapOverlay(Context context, Drawable marker) {
            super(marker, mMapView);
            this.mPopView = LayoutInflater.from(context).inflate(R.layout.popview, null);
            mPopText = (TextView) this.mPopView.findViewById(R.id.pop_label);
            // 处理popuoverlay
            mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
                @Override
                public void onClickedPopup(int index) {
                }
            });
        }

        /**
         * 设置数据
         */
        public void setData(List<TaxiStateInfo> data) {
            // The popup is hidden before the items are replaced, so it cannot stay attached to a
            // removed marker.
            mPopup.hidePop();
            mMapView.removeView(mPopView);
            this.mTaxiList = data;
            removeAll();
            // The list must be non-null; searchTaxi filters out null before calling.
            for (TaxiStateInfo taxi : mTaxiList) {
                // 每个TaxiStateInfo的位置信息
                GeoPoint pt = new GeoPoint(
                        (int) (taxi.getLatitude() * 1e6),
                        (int) (taxi.getLongitude() * 1e6));
                // OverlayItem的title显示空驶车辆车号，snippet显示车gps设备号
                OverlayItem item = new OverlayItem(pt, taxi.getVehNo(), taxi.getDeviceId());
                // 在图层上添加OverlayItem
                addItem(item);
            }
        }

        /**
         * 点击几何图形时弹出层（泡泡，即气泡提示层）
         */
        @Override
        public boolean onTap(int i) {
            OverlayItem item = getItem(i);
            mPopText.setText(item.getTitle());
            // The item index is kept as the popup view's tag.
            mPopView.setTag(i);
            mPopup.showPopup(mPopView, item.getPoint(), 5);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            // A tap anywhere else on the map closes the popup. Returning false leaves the tap
            // unconsumed.
            if (mPopup != null) {
                mPopup.hidePop();
                mapView.removeView(mPopView);
            }
            return false;
        }

    }
}

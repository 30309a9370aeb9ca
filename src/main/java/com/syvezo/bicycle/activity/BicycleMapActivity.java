/*
 * Shows bicycle stations on a Baidu map around a search centre, draws the search radius, and on a
 * marker tap shows a popup and requests a walking route to that station. The centre is the middle
 * of stations kept from an earlier search when the screen opens, the last known location when the
 * search button is used, or a long-pressed point, which also drops a pin. Each search refills
 * mBicycleStations in the same order as the marker overlay, so a marker index picks the station
 * passed on to BicycleDetailActivity. Location and route listeners are registered in onCreate and
 * cleared in onDestroy.
 */
package com.syvezo.bicycle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.bicycle.R;
import com.syvezo.bicycle.model.BicycleStation;
import com.syvezo.bicycle.utils.BicycleManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 公用自行车站点地图界面类
 */
public class BicycleMapActivity extends Activity implements MKMapTouchListener, BMapSearch.OnGetWalkingRouteListener {

    private MapView mMapView = null;
    private MapController mMapController = null;
    private LocationManager mLocMan;
    /**
     * A single object reused for every fix and handed back to the location overlay each time.
     */
    private LocationData mLocData = null;

    private BicycleMapOverlay mBicycleOverlay;
    private MyLocationOverlay mLocationOverlay;
    private CenterPinOverlay mCenterPin;
    private GraphicsOverlay mRangeOverlay;
    /**
     * Null until the first route arrives; it is replaced by each new route and removed on each
     * successful search.
     */
    private RouteOverlay mRouteOverlay;

    private MyLocationListener mMyLocationListener = new MyLocationListener();
    /**
     * The search centre as a microdegree GeoPoint. It stays null until stations are restored or a
     * search sets it, and setSearchRangeOverlay needs it to be non-null.
     */
    private GeoPoint mCentrePoint;
    private BMapSearch mSearch;
    private View mPopView = null;
    private PopupOverlay mPopup = null;
    private TextView mPopText;
    private TextView mPopTitle;

    private BicycleManager mBicycleMan;
    /**
     * Makes only the first fix move the map; later fixes update only the location icon.
     */
    private boolean mIsFirstLoc = true;
    /**
     * The radius in metres, taken from the options array. A change applies to the next search and
     * does not redraw the current circle.
     */
    private int mSearchRadius;

    /**
     * Marker i of the station overlay is built from element i of this list, so the list and the
     * overlay must be rebuilt together.
     */
    private List<BicycleStation> mBicycleStations = new ArrayList<BicycleStation>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bicycle_map);

        mBicycleMan = BicycleManager.getInstance();

        // 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapController = mMapView.getController();
        mMapController.enableClick(true);
        mMapController.setZoom(17);
        mMapView.regMapTouchListner(this);

        mLocMan = LocationManager.getInstance();
        mLocMan.registerLocationListener(mMyLocationListener);

        // 设置当前的位置、方向、精度
        mLocData = new LocationData();
        if (mLocMan.getLastKnownLocation() != null) {
            BDLocation location = mLocMan.getLastKnownLocation();
            mLocData.latitude = location.getLatitude();
            mLocData.longitude = location.getLongitude();
            mLocData.accuracy = location.getRadius();
            mLocData.direction = location.getDerect();
            // GeoPoint takes whole microdegrees, so degrees are scaled by 1e6 and truncated; for
            // example, 30.2567891 becomes 30256789.
            mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6),
                    (int) (mLocData.longitude * 1e6)));
        }

        // 设置当前的定位图标
        mLocationOverlay = new MyLocationOverlay(mMapView);
        mLocationOverlay.setData(mLocData);
        // The overlays are added in this order: location, centre pin, radius circle, stations. The
        // route overlay is appended later.
        mMapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableCompass();

        // 设置地图中心十字标
        Drawable pin = getResources().getDrawable(R.drawable.pins);
        mCenterPin = new CenterPinOverlay(pin);
        mMapView.getOverlays().add(mCenterPin);

        // 设置搜索半径范围
        mRangeOverlay = new GraphicsOverlay(mMapView);
        mMapView.getOverlays().add(mRangeOverlay);

        // 设置公用自行车站点
        Drawable marker = getResources().getDrawable(R.drawable.bicycle_map);
        mBicycleOverlay = new BicycleMapOverlay(marker);
        mMapView.getOverlays().add(mBicycleOverlay);
        // Stations from an earlier search are shown again, and the map centres on the middle of
        // their markers. With none, mCentrePoint stays null and the centre stays at the last known
        // location.
        if (mBicycleMan.getBicycleStations().size() > 0) {
            mBicycleStations.clear();
            mBicycleStations.addAll(mBicycleMan.getBicycleStations());
            mBicycleOverlay.updateBicycleStationOverlay();
            mCentrePoint = mBicycleOverlay.getCenter();
        }
        if (mCentrePoint != null) {
            mMapView.getController().animateTo(mCentrePoint);
        }

        mMapView.refresh();

        // 初始化步行路线搜索对象
        mSearch = BMapSearch.getInstance();
        mSearch.setOnGetWalkingRouteListener(this);

        // 初始化地图弹出框
        mPopView = super.getLayoutInflater().inflate(R.layout.bicycle_overlay_pop, null);
        mPopTitle = (TextView) mPopView.findViewById(R.id.bicycle_map_pop_title);
        mPopText = (TextView) mPopView.findViewById(R.id.bicycle_map_pop_text);
        mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
            @Override
            public void onClickedPopup(int position) {
                // The tag is the marker index set in onTap, which is also the index into
                // mBicycleStations because both follow the same order.
                int i = (Integer) mPopView.getTag();
                // Sets the selection that BicycleDetailActivity reads in its onCreate, so it must
                // come before startActivity.
                mBicycleMan.setSelectedStation(mBicycleStations.get(i));
                startActivity(new Intent(BicycleMapActivity.this, BicycleDetailActivity.class));
            }
        });

        // 半径设置选择按钮
        ComboSeekBar csb = (ComboSeekBar) findViewById(R.id.bicycle_seekbar);
        // The saved selection indexes this array and must lie within its bounds. Each label is the
        // value in metres followed by the Chinese unit for metres.
        final int[] options = getResources().getIntArray(R.array.bicycle_search_radius_option);
        mSearchRadius = options[mBicycleMan.getRadiusSelection()];
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < options.length; i++) {
            labels.add(options[i] + "米");
        }
        csb.setAdapter(labels);
        csb.setSelection(mBicycleMan.getRadiusSelection());
        csb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBicycleMan.setRadiusSelection(position);
                // Sets the result to OK, so a caller that started this screen for a result learns
                // the radius was changed.
                setResult(RESULT_OK);
                mSearchRadius = options[position];
            }
        });
    }

    /**
     * 当前位置搜索周边站点函数
     */
    public void searchNearbyBicycleStation(View v) {
        BDLocation location = mLocMan.getLastKnownLocation();
        if (location == null) {
            Utils.showShort(R.string.toast_location_failed);
        } else {
            // Searching from the user's position removes the long-press pin, so walking routes
            // start from the user's position too. mCentrePoint becomes that position.
            mCenterPin.removeAll();
            mCentrePoint = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
            // Drawn after mCentrePoint is updated, because the circle is centred on that field.
            setSearchRangeOverlay();
            // The private overload takes longitude before latitude.
            searchNearbyBicycleStation(location.getLongitude(), location.getLatitude());
        }
    }

    /**
     * 搜索周边站点函数
     */
    private void searchNearbyBicycleStation(double lng, double lat) {
        // The radius is read at call time, and the reply arrives asynchronously through the
        // callback.
        mBicycleMan.queryNearbyBicycleStation(lng, lat, mSearchRadius, new AsyncCallbackHandler() {

            @Override
            public void onSuccess(int requestCode, Object data) {
                // An open popup is closed because the index in its tag refers to the list that is
                // about to be replaced.
                if (mPopup != null) {
                    mPopup.hidePop();
                    mMapView.removeView(mPopView);
                }
                mBicycleStations.clear();
                // The data is cast unchecked to a station list, and the list is refilled before
                // the overlay is rebuilt from it.
                mBicycleStations.addAll((List<BicycleStation>) data);
                mBicycleOverlay.updateBicycleStationOverlay();
                // The old route led to a station from the previous result, so it is taken off the
                // map.
                mMapView.getOverlays().remove(mRouteOverlay);
                mMapView.refresh();
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
            }
        });
    }

    /**
     * 步行路线查询函数
     */
    private void searchWalkingRoute(GeoPoint geoPt) {
        MKPlanNode start = new MKPlanNode();
        // Without a long-press pin (the centre of reopened stations is no start), the route starts
        // at the last known location. If neither exists, no route is requested.
        if (mCenterPin.size() == 0) {
            if (mLocMan.getLastKnownLocation() == null) {
                return;
            }
            BDLocation location = mLocMan.getLastKnownLocation();
            start.pt = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
        } else {
            // mCentrePoint always equals the pin here, since a long press sets both and the search
            // button clears the pin.
            start.pt = mCentrePoint;
        }
        MKPlanNode end = new MKPlanNode();
        end.pt = geoPt;
        // The reply comes back through onGetWalkingRouteResult, which onCreate registered with the
        // search instance.
        mSearch.walkingSearch(null, start, null, end);
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
        // A nonzero error code or a null result leaves any existing route on the map.
        if (iError != 0 || result == null) {
            return;
        }
        if (mRouteOverlay != null) {
            mMapView.getOverlays().remove(mRouteOverlay);
        }
        mRouteOverlay = new RouteOverlay(this, mMapView);
        // Only the first route of the first plan is drawn.
        mRouteOverlay.setData(result.getPlan(0).getRoute(0));
        mMapView.getOverlays().add(mRouteOverlay);
        mMapView.refresh();
    }

    /**
     * 定位回地图原点函数
     */
    public void moveMapToCenter(View v) {
        if (mCentrePoint != null) {
            mMapView.getController().animateTo(mCentrePoint);
        }
    }

    /**
     * 返回按钮监听函数
     */
    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // The map view is passed pause and resume so it follows the activity's lifecycle.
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
        // Both listeners are cleared before the map is destroyed, so the shared location and
        // search instances stop holding this activity's listeners.
        mLocMan.unRegisterLocationListener(mMyLocationListener);
        mSearch.setOnGetWalkingRouteListener(null);
        // 退出时销毁地图
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view saves its own state into the same bundle, and onRestoreInstanceState reads
        // it back.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored and leave the icon where it was.
            if (location != null) {
                mLocData.latitude = location.getLatitude();
                mLocData.longitude = location.getLongitude();
                mLocData.accuracy = location.getRadius();
                mLocData.direction = location.getDerect();
                mLocationOverlay.setData(mLocData);
                mMapView.refresh();
                if (mIsFirstLoc) {
                    mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1e6),
                            (int) (mLocData.longitude * 1e6)));
                }
                mIsFirstLoc = false;
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * 地图触摸事件监听函数
     */
    @Override
    public void onMapClick(GeoPoint point) {
    }

    /**
     * 地图长按事件监听函数
     */
    @Override
    public void onMapLongClick(GeoPoint point) {
        // A long press moves the search centre to the pressed point and pins it there, so later
        // walking routes start from the pin.
        mCentrePoint = point;
        mCenterPin.setCenterPin(mCentrePoint);
        setSearchRangeOverlay();
        mMapView.refresh();
        // Converts back from microdegrees, with longitude passed first; for example, 30256789 /
        // 1e6 = 30.256789.
        searchNearbyBicycleStation(mCentrePoint.getLongitudeE6() / 1e6, mCentrePoint.getLatitudeE6() / 1e6);
    }

    @Override
    public void onMapDoubleClick(GeoPoint point) {
    }

    /**
     * 设置搜索半径范围函数
     */
    public void setSearchRangeOverlay() {
        // 设置半径范围形状类别
        Geometry rangeGeometry = new Geometry();
        // The radius is in metres around mCentrePoint, so both callers set the centre before
        // calling this.
        rangeGeometry.setCircle(mCentrePoint, mSearchRadius);
        // 设置范围修饰和样式
        Symbol rangeSymbol = new Symbol();
        Symbol.Color rangeColor = rangeSymbol.new Color(80, 1, 146, 203);
        Symbol.Stroke stroke = new Symbol.Stroke(5, rangeSymbol.new Color(176, 1, 146, 203));
        rangeSymbol.setSurface(rangeColor, 1, 3, stroke);
        // 构造显示元素
        Graphic rangeGraphic = new Graphic(rangeGeometry, rangeSymbol);
        // 显示范围
        mRangeOverlay.removeAll();
        mRangeOverlay.setData(rangeGraphic);
    }

    /**
     * Holds at most one item, the long-press pin, and searchWalkingRoute uses its size to tell
     * whether a pin exists.
     */
    class CenterPinOverlay extends ItemizedOverlay<OverlayItem> {
        public CenterPinOverlay(Drawable marker) {
            super(marker, mMapView);
        }

        public void setCenterPin(GeoPoint point) {
            this.removeAll();
            this.addItem(new OverlayItem(point, "center", "center"));
        }
    }

    /**
     * 自定义图层继承自ItemizedOverlay类实现地图上点显示与操作
     */
    class BicycleMapOverlay extends ItemizedOverlay<OverlayItem> {

        public BicycleMapOverlay(Drawable marker) {
            super(marker, mMapView);
        }

        /**
         * Rebuilds every marker from mBicycleStations in list order, with the station name as the
         * title and the two counts as the snippet.
         */
        public void updateBicycleStationOverlay() {
            this.removeAll();
            for (BicycleStation station : mBicycleStations) {
                GeoPoint pt = new GeoPoint((int) (station.getLat() * 1e6), (int) (station.getLng() * 1e6));
                String snippet = String.format(getString(R.string.bicycle_status), station.getLastNumber(),
                        station.getFreeNumber());
                this.addItem(new OverlayItem(pt, station.getStationName(), snippet));
            }
        }

        @Override
        public boolean onTap(int index) {
            OverlayItem item = getItem(index);
            mPopTitle.setText(item.getTitle());
            mPopText.setText(item.getSnippet());
            mPopView.setTag(index);
            // Shows the popup at the marker, then requests a walking route from the current start
            // point to that marker.
            mPopup.showPopup(mPopView, item.getPoint(), 5);
            searchWalkingRoute(item.getPoint());
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            // A tap on the map outside the markers closes the popup; returning false reports the
            // tap as not handled.
            if (mPopup != null) {
                mPopup.hidePop();
                mapView.removeView(mPopView);
            }
            return false;
        }

        @Override
        public GeoPoint getCenter() {
            // With two or more markers, the centre is the middle of their bounding box; for
            // example, latitudes 30100000 and 30300000 give 30200000. Two microdegree values sum
            // to at most 360000000, which fits in an int. With fewer markers, it uses the
            // ItemizedOverlay default.
            if (size() > 1) {
                int maxLat = 0, minLat = 0, maxLng = 0, minLng = 0;
                for (int i = 0; i < size(); i++) {
                    GeoPoint pt = getItem(i).getPoint();
                    // The first point sets all four bounds, so the zero starting values never
                    // count as real bounds.
                    if (i == 0) {
                        maxLat = pt.getLatitudeE6();
                        minLat = pt.getLatitudeE6();
                        maxLng = pt.getLongitudeE6();
                        minLng = pt.getLongitudeE6();
                    } else {
                        if (pt.getLatitudeE6() > maxLat) {
                            maxLat = pt.getLatitudeE6();
                        }
                        if (pt.getLatitudeE6() < minLat) {
                            minLat = pt.getLatitudeE6();
                        }
                        if (pt.getLongitudeE6() > maxLng) {
                            maxLng = pt.getLongitudeE6();
                        }
                        if (pt.getLongitudeE6() < minLng) {
                            minLng = pt.getLongitudeE6();
                        }
                    }
                }
                return new GeoPoint((maxLat + minLat) / 2, (maxLng + minLng) / 2);
            } else {
                return super.getCenter();
            }
        }
    }

}

/*
 * Shows the user's position and nearby bus stations on a Baidu map, with a seek bar that sets the
 * search radius. onCreate centers the map on the last known fix, adds the location overlay and
 * starts a first station query. After that, the location listener keeps the shared LocationData
 * current, and the seek bar re-queries around it. Query results are merged by station name into
 * the station overlay, whose items stay index-aligned with its station list so a tap can find its
 * station. Clicking the popup opens that station's detail screen.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusNearbyStationMapActivity extends Activity implements MKMapTouchListener {

    /**
     * Cleared after the first non-null fix, so only that fix animates the map; later fixes only
     * move the location marker.
     */
    private boolean                mIsFirstLoc         = true;

    private MapView                mMapView            = null;
    private MapController          mMapController      = null;
    /**
     * One LocationData instance is shared by the location overlay, the listener and the station
     * queries, and it is updated in place rather than replaced.
     */
    private LocationData           mLocData            = null;
    private MyLocationListener     mMyLocationListener = new MyLocationListener();
    private PopupOverlay           mPopup              = null;
    private View                   mPopView            = null;
    private TextView               mPopTitle;
    private TextView               mPopText;

    private BusStationMapOverlay   busMapOverlay;
    /**
     * Radius read by every station query, in the unit shown in the seek bar labels (metres); it
     * starts at the first configured option.
     */
    private int                    mSearchRadius;

    private MyLocationOverlay      mLocationOverlay;
    private LocationManager        mLocMan;

    private BusManager mBusMan = BusManager.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_nearby_station_map);

        mMapView = (MapView) findViewById(R.id.nearby_map_mapview);
        // 开启交通图
        mMapView.setTraffic(true);

        mMapController = mMapView.getController();
        mMapController.enableClick(true);
        mMapController.setZoom(17);
        mMapView.regMapTouchListner(this);

        mLocMan = LocationManager.getInstance();
        mLocMan.registerLocationListener(mMyLocationListener);
        mLocData = new LocationData();

        // If the location manager already has a fix, the map is centered on it at once; otherwise
        // centering waits for the listener. GeoPoint takes degrees scaled by one million as ints,
        // so 39.915 becomes 39915000.
        if (mLocMan.getLastKnownLocation() != null) {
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

        ComboSeekBar csb = (ComboSeekBar) findViewById(R.id.search_position_seekbar);
        // Labels are built in the same order as the resource int array, so a seek bar position
        // indexes straight back into options.
        final int[] options = getResources().getIntArray(R.array.station_search_radius_option);
        mSearchRadius = options[0];
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < options.length; i++) {
            list.add(options[i] + "米");
        }
        csb.setAdapter(list);
        csb.setSelection(0);
        csb.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The overlay is removed first because a successful query adds it back, so it
                // never sits in the overlay list twice. The new query uses the latest coordinates
                // held in mLocData.
                mSearchRadius = options[position];
                mMapView.getOverlays().remove(busMapOverlay);
                if (mLocMan
                        .getLastKnownLocation() != null) {
                	busMapOverlay.showNearby(mLocData.longitude, mLocData.latitude, true);
                }

            }
        });

        mPopView = getLayoutInflater().inflate(R.layout.bus_nearby_station_overlay_pop, null);
        mPopTitle = (TextView)mPopView.findViewById(R.id.bus_station_map_pop_title);
        mPopText = (TextView)mPopView.findViewById(R.id.bus_station_map_pop_text);
        mPopup = new PopupOverlay(mMapView, new PopupClickListener() {
            @Override
            public void onClickedPopup(int index) {
            	// onTap sets the tag to the station from the most recent tap, so the click acts on
            	// that station.
            	Object tag = mPopView.getTag();
            	if (tag instanceof BusStation) {
            		// The station is recorded in history before the detail screen opens with it as
            		// the "bus_station" extra.
            		mBusMan.saveBusStationToHistory((BusStation) tag);
            		Intent intent = new Intent(BusNearbyStationMapActivity.this, BusStationDetailActivity.class);
            		intent.putExtra("bus_station", (BusStation) tag);
            		startActivity(intent);
            	}
            }
        });

        // Created after mPopView and mPopup, because its onTap fills and shows them.
        busMapOverlay = new BusStationMapOverlay(this, mMapView, getResources().getDrawable(R.drawable.sketch_busicon));

        if (mLocMan.getLastKnownLocation() != null) {
        	busMapOverlay.showNearby(mLocData.longitude, mLocData.latitude, true);
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The shared location manager keeps the listener, and through it this screen, until it
        // is unregistered.
        mLocMan.unRegisterLocationListener(mMyLocationListener);
        mMapView.destroy();
        super.onDestroy();
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored. Each fix copies latitude, longitude, accuracy radius and
            // direction into the shared mLocData, pushes it to the overlay and redraws the map.
            if (location != null) {
                mLocData.latitude = location.getLatitude();
                mLocData.longitude = location.getLongitude();
                mLocData.accuracy = location.getRadius();
                mLocData.direction = location.getDerect();
                mLocationOverlay.setData(mLocData);
                mMapView.refresh();
                if (mIsFirstLoc) {
                    mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1E6),
                            (int) (mLocData.longitude * 1E6)));
                }
                mIsFirstLoc = false;
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

    /**
     * Overlay of nearby stations. Item i belongs to mBusStations entry i, because items are
     * re-added in list order after removeAll; onTap relies on this pairing.
     */
    class BusStationMapOverlay extends ItemizedOverlay<OverlayItem> {
        private List<BusStation> mBusStations = new ArrayList<BusStation>();
        private Activity     context;
        private MapView      mapView;
        private ProgressDialog mProgressDialog;
        
        public BusStationMapOverlay(Activity context, MapView mapView, Drawable marker) {
            super(marker, BusNearbyStationMapActivity.this.mMapView);
            this.context = context;
            this.mapView = mapView;
        }

        /**
         * Queries stations within mSearchRadius of the point and rebuilds the overlay from the
         * result; note that longitude comes before latitude. The optional dialog can't be
         * cancelled and is dismissed in both callbacks.
         */
        public void showNearby(double lng, double lat, final boolean showProcessDialog) {
            if (showProcessDialog) {
                mProgressDialog = ProgressDialog.show(context, null, getString(R.string.bus_progress_querying), false,
                        false);
            }
            
            mBusMan.queryNearbyBusStation(lng, lat, mSearchRadius, new AsyncCallbackHandler() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int requestCode, Object data) {
                	
                	// The list is cleared before merging, so merging only combines duplicates
                	// within this one result.
                	mBusStations.clear();
                	mergeBusStationsFromResult((List<BusStation>)data);
                	
                    if (showProcessDialog) {
                        mProgressDialog.dismiss();
                    }
                    // Old items are dropped before re-adding, so indices restart at zero and match
                    // mBusStations.
                    removeAll();

                    for (BusStation bs : mBusStations) {
                        GeoPoint pt = new GeoPoint((int) (bs.getLat() * 1E6), (int) (bs.getLng() * 1E6));
                        String snippet = "线路：";
                        // Snippet names are deduplicated by name. Two lines with different ids but
                        // the same name 5 appear once, giving "线路：5  ".
                        List<String> names = new ArrayList<String>();
                        for (BusLine bl : bs.getBusLineList()) {
                        	if (!names.contains(bl.getLineName())) {
                        		names.add(bl.getLineName());
                        		snippet += bl.getLineName() + "  ";
                        	}
                        }
                        addItem(new OverlayItem(pt, bs.getStationName(), snippet));
                    }
                    // Re-adding the overlay here pairs with its removal in the seek bar handler.
                    mapView.getOverlays().add(BusStationMapOverlay.this);
                    mapView.refresh();
                }

                @Override
                public void onFailure(int code, String message) {
                    // On failure the message is shown, and the station list and items are left as
                    // they were.
                    Utils.showShort(message);
                    if (showProcessDialog) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
        
		/**
		 * Builds mBusStations from one query result and skips stations whose line list is null or
		 * empty. If a station's name matches an entry already kept, its lines are added to that
		 * entry, but only lines whose id compares unequal to every existing id. Otherwise a new
		 * BusStation is built from it. Example: A{L1} then A{L1,L2} gives one A with L1 and L2.
		 */
		private void mergeBusStationsFromResult(List<BusStation> busStations) {
			for (BusStation data : busStations) {
				if (data.getBusLineList() != null && data.getBusLineList().size() >= 1) {
					boolean isExist = false;
					for (BusStation bs : mBusStations) {
	    				if (bs.getStationName().equals(data.getStationName())) {
	    					isExist = true;
	    					// merge bus line
	    					for (BusLine newLine : data.getBusLineList()) {
	    						boolean newLineExist = false;
	    						for (BusLine line : bs.getBusLineList()) {
	    							if (newLine.getId().compareTo(line.getId()) == 0) {
	    								newLineExist = true;
	    							}
	    						}
	    						if (!newLineExist) {
	    							bs.getBusLineList().add(newLine);
	    						}
	    					}
	    				}
	    			}
					if (!isExist) {
						mBusStations.add(new BusStation(data));
					}
				}
			}
			// Sort bus line list
			for (BusStation bs : mBusStations) {
    			// Each station's lines are put in BusLine's natural order, which also sets the
    			// order of names in the tap snippet.
    			Collections.sort(bs.getBusLineList());
    		}
		}
        
        @Override
        public boolean onTap(int i) {
            // Title and snippet come from the overlay item, and the station comes from the same
            // index in mBusStations.
            OverlayItem item = getItem(i);
            mPopTitle.setText(item.getTitle());
            mPopText.setText(item.getSnippet());
            mPopView.setTag(mBusStations.get(i));
            mPopup.showPopup(mPopView, item.getPoint(), 5);
            return true;
        }
    }

    @Override
    public void onMapClick(GeoPoint point) {
        // Tapping empty map hides the popup and detaches its view from the map; the null check
        // covers touches that arrive before onCreate creates the popup.
        if (mPopup != null) {
            mPopup.hidePop();
            mMapView.removeView(mPopView);
        }
    }

    @Override
    public void onMapDoubleClick(GeoPoint point) {

    }

    @Override
    public void onMapLongClick(GeoPoint point) {

    }
}

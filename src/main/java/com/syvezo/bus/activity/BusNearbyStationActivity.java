/*
 * Lists bus stations near a coordinate passed in the launching intent, each with its bus lines,
 * nearest first. onCreate shows a blocking dialog and asks the bus manager for stations around
 * that point with a radius argument of 1000.0. The result is merged into mBusStations, which is
 * the list the adapter displays. Tapping a row saves the station to history and opens its detail
 * screen; tapping the row's arrow opens the station on a map.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusStationAdapter;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationUtil;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusNearbyStationActivity extends Activity implements
        AdapterView.OnItemClickListener {

    private BusManager mBusMan;

    /**
     * Read from the "lat" and "lng" extras, defaulting to 0 when absent; they are also the origin
     * for the distance sort.
     */
    private double lat;

    private double lng;

    /**
     * The adapter is built on this list, so merges modify it in place and then notify the adapter.
     */
    private List<BusStation> mBusStations = new ArrayList<BusStation>();
    private BusStationAdapter mAdapter;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_nearby_station);

        ListView lv = (ListView) findViewById(R.id.bus_nearby_station_list);
        mAdapter = new BusStationAdapter(this, mBusStations);
        mAdapter.setOnArrowClickListener(new BusStationAdapter.OnArrowClickListener() {

            @Override
            public void onArrowClick(int position) {
                BusStation station = mBusStations.get(position);
                Intent intent = new Intent(
                        BusNearbyStationActivity.this,
                        BusStationMapActivity.class);
                intent.putExtra("bus_station", station);
                startActivity(intent);
            }
        });
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        mBusMan = BusManager.getInstance();

        lat = getIntent().getDoubleExtra("lat", 0d);
        lng = getIntent().getDoubleExtra("lng", 0d);

        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.bus_progress_querying), false, false);
        // Longitude is passed before latitude here.
        mBusMan.queryNearbyBusStation(lng, lat, 1000.0,
                new AsyncCallbackHandler() {

                    @Override
                    public void onSuccess(int requestCode, Object data) {
                        mProgressDialog.dismiss();
                        mergeBusStationsFromResult((List<BusStation>) data);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Utils.showShort(message);
                        mProgressDialog.dismiss();
                    }
                });
    }

    /**
     * 返回
     */
    public void back(View view) {
        setResult(RESULT_OK);
        onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BusStation station = mBusStations.get(position);
        mBusMan.saveBusStationToHistory(station);

        Intent intent = new Intent(this, BusStationDetailActivity.class);
        intent.putExtra("bus_station", station);
        startActivity(intent);
    }

    /**
     * Folds the result into mBusStations by station name: items without lines are skipped, a name
     * already present gains only the lines whose id it lacks, and a new name is added as a new
     * BusStation built from the item. For example, A with lines [1, 2] followed by A with [2, 3]
     * gives one A with [1, 2, 3]. The lines of each station are then sorted by their natural
     * order, and the stations by distance from (lat, lng).
     */
    private void mergeBusStationsFromResult(List<BusStation> result) {

        for (BusStation item : result) {
            // Stations whose line list is null or empty never enter the displayed list.
            if (item.getBusLineList() == null
                    || item.getBusLineList().size() < 1) {
                continue;
            }

            boolean match = false;
            for (BusStation station : mBusStations) {
                if (station.getStationName().equals(item.getStationName())) {
                    match = true;
                    for (BusLine newLine : item.getBusLineList()) {
                        boolean found = false;
                        for (BusLine oldLine : station.getBusLineList()) {
                            // Lines are matched by id through compareTo, so both ids must be
                            // non-null.
                            if (newLine.getId().compareTo(oldLine.getId()) == 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            station.getBusLineList().add(newLine);
                        }
                    }
                }
            }

            if (!match) {
                BusStation station = new BusStation(item);
                mBusStations.add(station);
            }
        }

        for (BusStation station : mBusStations) {
            // Uses the natural ordering of BusLine, so BusLine must be Comparable.
            Collections.sort(station.getBusLineList());
        }

        Collections.sort(mBusStations, new Comparator<BusStation>() {

            @Override
            public int compare(BusStation lhs, BusStation rhs) {
                double distancelhs = LocationUtil.getDistance(lat, lng,
                        lhs.getLat(), lhs.getLng());
                double distancerhs = LocationUtil.getDistance(lat, lng,
                        rhs.getLat(), rhs.getLng());
                // A three-way comparison of the doubles; a distance of 120 against one of 450
                // returns -1, so the nearer station sorts first. Equal distances return 0, and
                // Collections.sort is stable, so such stations keep their merge order.
                return distancelhs < distancerhs ? -1
                        : distancelhs == distancerhs ? 0 : 1;
            }
        });
    }
}

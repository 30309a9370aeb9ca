/*
 * Lists bus transfer routes fetched through BusManager.queryBusTransit and lets the user reorder
 * them locally. Start and end arrive as microdegree intent extras and are stored in PoiInfo
 * objects. A successful query stores the list sorted by distance, refreshes the adapter and
 * updates the count. The radio buttons re-sort the stored list in place without querying again.
 * Tapping a row stores that route in BusManager and opens BusRoutePlanActivity2 with both names
 * and coordinates in degrees.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.bus.model.BusTransferSegment;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusRouteResultActivity2 extends Activity {

    private BusManager mBusMan;

    private PoiInfo mStart;
    private PoiInfo mEnd;
    private List<BusTransferRoute> mBusRouteResult;
    private ProgressDialog mProgressDialog;
    private TextView mRouteNumView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route_result2);

        mBusMan = BusManager.getInstance();

        initTransferData();
        TextView tvTransferStart = (TextView) findViewById(R.id.bus_transfer_start);
        tvTransferStart.setText(mStart.getName());
        TextView tvTransferEnd = (TextView) findViewById(R.id.bus_transfer_end);
        tvTransferEnd.setText(mEnd.getName());
        mRouteNumView = (TextView) findViewById(R.id.bus_route_num);

        RadioGroup policyGroup = (RadioGroup) findViewById(R.id.bus_policy_group);
        policyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Until the first successful result arrives there is nothing to sort, so the
                // choice is ignored.
                if (mBusRouteResult == null) {
                    return;
                }

                // Distance order is the fallback for any checked id other than transfer or
                // station.
                Comparator comparator = mOrderByDistance;
                if (checkedId == R.id.bus_order_transfer) {
                    comparator = mOrderByTransfer;
                } else if (checkedId == R.id.bus_order_station) {
                    comparator = mOrderByStation;
                }

                // Sorting in place changes which route each position refers to. After the notify
                // call, getView and onItemClick both use the new order.
                Collections.sort(mBusRouteResult, comparator);
                mBusRouteAdapter.notifyDataSetChanged();
            }
        });

        ListView lvRoute = (ListView) findViewById(R.id.bus_route_list);
        lvRoute.setAdapter(mBusRouteAdapter);
        lvRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list in its current sorted order.
                mBusMan.setSelectedRoutePlan2(mBusRouteResult.get(position));

                Intent i = new Intent(BusRouteResultActivity2.this, BusRoutePlanActivity2.class);
                i.putExtra("start", mStart.getName());
                // Coordinates are passed as degrees in doubles. For example, 31230416 / 1e6 gives
                // 31.230416.
                i.putExtra("start_lat", mStart.getLatE6() / 1e6);
                i.putExtra("start_lng", mStart.getLngE6() / 1e6);
                i.putExtra("end", mEnd.getName());
                i.putExtra("end_lat", mEnd.getLatE6() / 1e6);
                i.putExtra("end_lng", mEnd.getLngE6() / 1e6);
                startActivity(i);
            }
        });

        searchBusRoute();
    }

    private void initTransferData() {
        Intent i = getIntent();

        mStart = new PoiInfo();
        mStart.setName(i.getStringExtra("start_name"));
        // A missing extra defaults to 0.
        mStart.setLatE6(i.getIntExtra("start_latE6", 0));
        mStart.setLngE6(i.getIntExtra("start_lngE6", 0));

        mEnd = new PoiInfo();
        mEnd.setName(i.getStringExtra("end_name"));
        mEnd.setLatE6(i.getIntExtra("end_latE6", 0));
        mEnd.setLngE6(i.getIntExtra("end_lngE6", 0));
    }

    public void searchBusRoute() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_querying), false, false);
        // The arguments are start longitude, start latitude, end longitude and end latitude, all
        // in degrees.
        mBusMan.queryBusTransit(mStart.getLngE6() / 1e6, mStart.getLatE6() / 1e6, mEnd.getLngE6() / 1e6,
                mEnd.getLatE6() / 1e6, new AsyncCallbackHandler() {

                    @Override
                    public void onSuccess(int requestCode, Object data) {
                        mProgressDialog.dismiss();
                        // The result is sorted by distance whatever radio button is checked; the
                        // group's checked state is not changed here.
                        mBusRouteResult = (List<BusTransferRoute>) data;
                        Collections.sort(mBusRouteResult, mOrderByDistance);
                        mBusRouteAdapter.notifyDataSetChanged();
                        mRouteNumView.setText(String.format(getString(R.string.bus_route_num),
                                mBusRouteResult.size()));
                        // An empty list still sets the count to 0 and then shows a toast.
                        if (mBusRouteResult.size() < 1) {
                            Utils.showShort(R.string.toast_bus_transfer_no_result);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        mProgressDialog.dismiss();
                        // On failure only the message is shown. mBusRouteResult keeps whatever it
                        // held before.
                        Utils.showShort(msg);
                    }
                });
    }

    private BaseAdapter mBusRouteAdapter = new BaseAdapter() {
        private DecimalFormat distanceFormat = new DecimalFormat("0.0 公里");

        @Override
        public int getCount() {
            return mBusRouteResult == null ? 0 : mBusRouteResult.size();
        }

        @Override
        public Object getItem(int position) {
            return mBusRouteResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HandleView hv;
            if (convertView != null) {
                hv = (HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(BusRouteResultActivity2.this).inflate(R.layout.bus_route_list_item,
                        null);
                hv = new HandleView();
                hv.tvId = (TextView) convertView.findViewById(R.id.bus_route_id);
                hv.tvName = (TextView) convertView.findViewById(R.id.bus_route_name);
                hv.tvDesp = (TextView) convertView.findViewById(R.id.bus_route_desp);
                convertView.setTag(hv);
            }

            hv.tvId.setText(String.valueOf(position + 1));
            String lines = "";
            BusTransferRoute plan = mBusRouteResult.get(position);
            // Each line name is appended followed by "->", then the last two characters are
            // trimmed. For example, "12路" and "5路" give "12路->5路->", which becomes "12路->5路".
            for (BusTransferSegment s : plan.getSegments()) {
                lines += s.getBusLine().getLineName();
                lines += "->";
            }
            lines = lines.substring(0, lines.length() - 2);

            hv.tvName.setText(lines);
            // getTotalDistance is in metres, so it is divided by 1000.0 to show kilometres.
            hv.tvDesp.setText(distanceFormat.format(plan.getTotalDistance() / 1000.0));
            return convertView;
        }

        class HandleView {
            TextView tvId;
            TextView tvName;
            TextView tvDesp;
        }
    };

    /**
     * Ascending order puts the shortest total distance first.
     */
    Comparator mOrderByDistance = new Comparator<BusTransferRoute>() {

        @Override
        public int compare(BusTransferRoute t1, BusTransferRoute t2) {
            return Double.compare(t1.getTotalDistance(), t2.getTotalDistance());
        }

    };

    Comparator mOrderByStation = new Comparator<BusTransferRoute>() {

        @Override
        public int compare(BusTransferRoute t1, BusTransferRoute t2) {
            // Ascending order puts the fewest stations first. Collections.sort is stable, so
            // routes with equal counts keep their previous relative order.
            return Double.compare(t1.getStationCount(), t2.getStationCount());
        }

    };

    Comparator mOrderByTransfer = new Comparator<BusTransferRoute>() {

        @Override
        public int compare(BusTransferRoute t1, BusTransferRoute t2) {
            // Ascending order puts the fewest transfers first; ties keep their previous order
            // because the sort is stable.
            return Double.compare(t1.getTranferCount(), t2.getTranferCount());
        }

    };

    public void back(View v) {
        onBackPressed();
    }
}

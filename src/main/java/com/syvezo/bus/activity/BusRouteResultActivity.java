/*
 * Searches transit routes between two points with the shared BMapSearch and lists them. Start and
 * end come from intent extras. onCreate registers a result listener on the singleton search, sets
 * the default policy and starts a search; each policy change runs a new search. The listener
 * dismisses the progress dialog, stores the result, refreshes the adapter and updates the count.
 * Tapping a row stores that plan in BusManager and opens BusRoutePlanActivity. onDestroy clears
 * the listener.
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

import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;

import java.text.DecimalFormat;

public class BusRouteResultActivity extends Activity {

    private CityManager mCityMan;
    private BusManager mBusMan;
    private BMapSearch mSearch;

    private MKPlanNode mStart;
    private MKPlanNode mEnd;
    private MKTransitRouteResult mBusRouteResult;
    private ProgressDialog mProgressDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route_result);

        mCityMan = CityManager.getInstance();
        mBusMan = BusManager.getInstance();

        // Must run before the name views are filled, because mStart and mEnd are only built here.
        initTransferData();
        TextView tvTransferStart = (TextView) findViewById(R.id.bus_transfer_start);
        tvTransferStart.setText(mStart.name);
        TextView tvTransferEnd = (TextView) findViewById(R.id.bus_transfer_end);
        tvTransferEnd.setText(mEnd.name);
        final TextView tvRouteNum = (TextView) findViewById(R.id.bus_route_num);

        mSearch = BMapSearch.getInstance();
        mSearch.setOnGetTransitRouteListener(new BMapSearch.OnGetTransitRouteListener() {

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
                // searchBusRoute opens a new dialog for each search and stores it in
                // mProgressDialog, so every result closes the latest one.
                mProgressDialog.dismiss();

                int num = 0;
                // A null result leaves num at 0 and shows a toast. mBusRouteResult then becomes
                // null, so getCount returns 0 and the list empties.
                if (result != null) {
                    num = result.getNumPlan();
                } else {
                    Utils.showShort(R.string.toast_bus_transfer_no_result);
                }

                mBusRouteResult = result;
                mBusRouteAdapter.notifyDataSetChanged();
                tvRouteNum.setText(String.format(getString(R.string.bus_route_num), num));
            }

        });
        // Policy 3 matches the bus_order_time branch below. It is set before the first search at
        // the end of onCreate.
        mSearch.setTransitPolicy(3);
        RadioGroup policyGroup = (RadioGroup) findViewById(R.id.bus_policy_group);
        policyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The three ids map to policies 3, 4 and 5. Any other id keeps the previous policy
                // but still starts a new search.
                if (checkedId == R.id.bus_order_time) {
                    mSearch.setTransitPolicy(3);
                } else if (checkedId == R.id.bus_order_transfer) {
                    mSearch.setTransitPolicy(4);
                } else if (checkedId == R.id.bus_order_walk) {
                    mSearch.setTransitPolicy(5);
                }

                searchBusRoute();
            }
        });

        ListView lvRoute = (ListView) findViewById(R.id.bus_route_list);
        lvRoute.setAdapter(mBusRouteAdapter);
        lvRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the current result, which is the same object the adapter
                // rows are drawn from.
                mBusMan.setSelectedRoutePlan(mBusRouteResult.getPlan(position));
                Intent i = new Intent(BusRouteResultActivity.this, BusRoutePlanActivity.class);
                i.putExtra("start", mStart.name);
                i.putExtra("end", mEnd.name);
                startActivity(i);
            }
        });

        searchBusRoute();
    }

    private void initTransferData() {
        Intent i = getIntent();

        mStart = new MKPlanNode();
        mStart.name = i.getStringExtra("start_name");
        // GeoPoint takes latitude first. A missing extra defaults to 0.
        mStart.pt = new GeoPoint(i.getIntExtra("start_latE6", 0), i.getIntExtra("start_lngE6", 0));

        mEnd = new MKPlanNode();
        mEnd.name = i.getStringExtra("end_name");
        mEnd.pt = new GeoPoint(i.getIntExtra("end_latE6", 0), i.getIntExtra("end_lngE6", 0));
    }

    @Override
    protected void onDestroy() {
        // The shared search would otherwise keep this screen through its listener.
        mSearch.setOnGetTransitRouteListener(null);
        super.onDestroy();
    }

    public void searchBusRoute() {
        // The arguments are indeterminate false and cancelable false, so the user cannot close the
        // dialog; only the result listener dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_querying), false, false);
        mSearch.transitSearch(mCityMan.getSelectedCity(), mStart, mEnd);
    }

    private BaseAdapter mBusRouteAdapter = new BaseAdapter() {
        // The pattern gives one decimal place followed by a literal unit suffix. For example,
        // 12345 m becomes 12.345, which prints as "12.3 公里".
        private DecimalFormat distanceFormat = new DecimalFormat("0.0 公里");

        @Override
        public int getCount() {
            return mBusRouteResult == null ? 0 : mBusRouteResult.getNumPlan();
        }

        @Override
        public Object getItem(int position) {
            return mBusRouteResult.getPlan(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HandleView hv;
            // Recycled rows carry their HandleView in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView != null) {
                hv = (HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(BusRouteResultActivity.this).inflate(R.layout.bus_route_list_item,
                        null);
                hv = new HandleView();
                hv.tvId = (TextView) convertView.findViewById(R.id.bus_route_id);
                hv.tvName = (TextView) convertView.findViewById(R.id.bus_route_name);
                hv.tvDesp = (TextView) convertView.findViewById(R.id.bus_route_desp);
                convertView.setTag(hv);
            }

            // Row numbers shown to the user are 1-based.
            hv.tvId.setText(String.valueOf(position + 1));
            String lines = "";
            MKTransitRoutePlan plan = mBusRouteResult.getPlan(position);
            for (int i = 0; i < plan.getNumLines(); i++) {
                if (i > 0)
                    lines += "->";
                String name = plan.getLine(i).getTitle();
                // Each line title is cut at its first '(' and the parts are joined with "->". For
                // example, "12路(A-B)" and "5路" give "12路->5路".
                int index = name.indexOf('(');
                if (index < 0) {
                    lines += name;
                } else {
                    lines += name.substring(0, index);
                }
            }

            hv.tvName.setText(lines);
            // getDistance is in metres, so it is divided by 1000.0 to show kilometres.
            hv.tvDesp.setText(distanceFormat.format(plan.getDistance() / 1000.0));
            return convertView;
        }

        class HandleView {
            TextView tvId;
            TextView tvName;
            TextView tvDesp;
        }
    };

    public void back(View v) {
        onBackPressed();
    }
}

/*
 * Shows a station received as a serializable intent extra: its name, how many lines serve it and a
 * list of those lines. Tapping a line loads its details through BusManager's cached lookup while a
 * progress dialog is shown. On success it stores the line as the selected line, clears the soi
 * list and opens BusLineDetailActivity. On failure it shows the message.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusLineAdapter;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

public class BusStationDetailActivity extends Activity implements AdapterView.OnItemClickListener {

    private BusManager mBusMan;
    private BusStation mBusStation;
    private ProgressDialog mProgressDialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_station_detail);

        mBusMan = BusManager.getInstance();

        // The extra must be present, since every line below reads the station.
        mBusStation = (BusStation)getIntent().getSerializableExtra("bus_station");

        TextView tvStationName = (TextView) findViewById(R.id.bus_station_name);
        tvStationName.setText(mBusStation.getStationName());
        TextView tvStationInfo = (TextView) findViewById(R.id.bus_station_info);
        tvStationInfo.setText(String.format(getString(R.string.bus_station_line_info), mBusStation.getBusLineList()
                .size()));
        ListView lv = (ListView) findViewById(R.id.bus_station_detail_line_list);
        BusLineAdapter adapter = new BusLineAdapter(this, mBusStation.getBusLineList());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list that was given to the adapter.
        BusLine line = mBusStation.getBusLineList().get(position);
        // The dialog cannot be cancelled by the user; both callbacks below dismiss it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_loading), false, false);
        mBusMan.getCachedBusLineDetail(line.getId(), new AsyncCallbackHandler() {

            @Override
            public void onSuccess(int code, Object data) {
                mProgressDialog.dismiss();
                // The shared state is set before startActivity, so it is already in place when the
                // next screen starts.
                mBusMan.setSelectedLine((BusLine) data);
                mBusMan.clearSoiList();

                Intent i = new Intent(BusStationDetailActivity.this, BusLineDetailActivity.class);
                startActivity(i);
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }

        });
    }
    
    public void back(View v){
        onBackPressed();
    }
}

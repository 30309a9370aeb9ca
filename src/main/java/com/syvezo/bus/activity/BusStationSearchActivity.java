/*
 * Lets the user type a station name and lists the matching stations from BusManager, searching
 * once the text settles rather than on each key. Each text change posts a delayed message to
 * mHandler. When the message fires, the current text is sent as a query for the first 200 results.
 * The response replaces mBusStations after stations that share a name are merged into one entry
 * with their lines combined and sorted. Picking a station stores it in history, opens its detail
 * page, and finishes with RESULT_OK so the caller can reload its history.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusStationAdapter;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusStationSearchActivity extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Message id used both to post and to cancel the pending delayed search.
     */
    private static final int MSG_SEARCH_BUS_STATION = 1;
    /**
     * Only page 0 is requested, so at most this many raw results are merged per search.
     */
    private static final int BUS_STATION_PAGE_SIZE = 200;

    private ListView mBusStationListView;
    private EditText mSearchEdit;
    private ProgressBar mProgress;

    private BusStationAdapter mAdapter;
    private List<BusStation> mBusStations = new ArrayList<BusStation>();

    private BusManager mBusMan;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_SEARCH_BUS_STATION:
                // Reads the text when the message fires, so the query uses whatever the field
                // holds after the user paused.
                String key = mSearchEdit.getText().toString();
                // An empty field clears the results without sending a query.
                if (TextUtils.isEmpty(key)) {
                    mBusStations.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                }
                mProgress.setVisibility(View.VISIBLE);
                queryBusStation(key);
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_input_layout);
        mBusMan = BusManager.getInstance();
        mProgress = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.search_map_btn).setVisibility(View.GONE);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.setHint(R.string.prompt_bus_station);
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 延迟发送消息查询站点
                mHandler.removeMessages(MSG_SEARCH_BUS_STATION);
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_BUS_STATION, 600);
            }
        });
        mAdapter = new BusStationAdapter(BusStationSearchActivity.this,
                mBusStations);
        mBusStationListView = (ListView) findViewById(R.id.result_list);
        mBusStationListView.setAdapter(mAdapter);
        mBusStationListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BusStation station = mBusStations.get(position);
        mBusMan.saveBusStationToHistory(station);
        Intent intent = new Intent(this, BusStationDetailActivity.class);
        intent.putExtra("bus_station", station);
        startActivity(intent);
        // RESULT_OK before finishing lets the calling screen reload the history that
        // saveBusStationToHistory just changed.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    public void back(View view) {
        this.onBackPressed();
    }

    /**
     * 搜索公车站点
     */
    private void queryBusStation(String station) {
        try {
            mBusMan.queryBusStation(station, 0, BUS_STATION_PAGE_SIZE,
                    new AsyncCallbackHandler() {

                        @Override
                        public void onSuccess(int requestCode, Object data) {
                            mProgress.setVisibility(View.GONE);
                            // Results replace the previous list rather than adding to it; the
                            // merge below rebuilds it from this response alone.
                            mBusStations.clear();
                            @SuppressWarnings("unchecked")
                            PagedResponse<BusStation> response = (PagedResponse<BusStation>) data;
                            List<BusStation> result = response.getResult();
                            mergeBusStationsFromResult(result);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Utils.showShort(message);
                            mProgress.setVisibility(View.GONE);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
        }
    }

    private void mergeBusStationsFromResult(List<BusStation> result) {
        // Stations whose line list is null or empty are dropped.
        for (BusStation item : result) {
            if (item.getBusLineList() != null
                    && item.getBusLineList().size() >= 1) {
                boolean match = false;
                for (BusStation station : mBusStations) {
                    if (station.getStationName()
                            .equals(item.getStationName())) {
                        match = true;
                        station.getBusLineList().addAll(item.getBusLineList());
                    }
                }
                if (!match) {
                    BusStation station = new BusStation(item);
                    mBusStations.add(station);
                }
            }
        }
        for (BusStation station : mBusStations) {
            // Each merged line list is put into the natural order of its elements, so combined
            // lines appear ordered rather than in response order.
            Collections.sort(station.getBusLineList());
        }
    }

}

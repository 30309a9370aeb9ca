/*
 * Shows the bus station history from BusManager in a list and sends the user on to the other bus
 * screens. The read-only search box opens PoiSearchActivity, the buttons open the nearby-station
 * search, the nearby-station map and BusStationSearchActivity, and a history row opens the station
 * detail. mBusStationRecords backs the adapter and is refilled in place from BusManager when a
 * screen started for a result returns. A footer row that clears the history is added or removed
 * depending on whether that list is empty. Request codes tell the returns apart: 0 nearby
 * stations, 1 detail, 2 location input, 3 station search.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusStationAdapter;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.activity.PoiSearchActivity;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BusStationFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Backing list shared with mAdapter; it is only cleared and refilled in place, never replaced,
     * so notifyDataSetChanged picks up the new rows.
     */
    private List<BusStation> mBusStationRecords = new ArrayList<BusStation>();

    private BusStationAdapter mAdapter;
    private EditText mSearchEdit;
    private ListView mBusStationHistoryView;
    private View mHistoryClearView;

    private BusManager mBusMan;
    private LocationManager mLocMan;
    private CityManager mCityMan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.bus_station_fragment,
                container, false);

        mCityMan = CityManager.getInstance();
        mLocMan = LocationManager.getInstance();
        mBusMan = BusManager.getInstance();
        // Clears first so a recreated view does not append the history a second time to the list
        // kept by the fragment instance.
        mBusStationRecords.clear();
        mBusStationRecords.addAll(mBusMan.getBusStationHistory());

        mSearchEdit = (EditText) content.findViewById(R.id.search_edit);
        mSearchEdit.setHint("我的位置");
        // 用于模拟输入框以进入完整输入页
        mSearchEdit.setFocusable(false);
        mSearchEdit.setOnClickListener(this);
        content.findViewById(R.id.search_map_btn).setOnClickListener(this);
        // Footer row that acts as the clear-history entry; it is inflated without a parent because
        // the ListView attaches it as a footer.
        mHistoryClearView = inflater.inflate(R.layout.search_record_clear, null);

        mBusStationHistoryView = (ListView) content
                .findViewById(R.id.bus_station_history_list);
        // The footer is attached before setAdapter and then removed below if there is no history,
        // so the clear row appears only under existing records.
        mBusStationHistoryView.addFooterView(mHistoryClearView);
        mAdapter = new BusStationAdapter(getActivity(), mBusStationRecords);
        mBusStationHistoryView.setAdapter(mAdapter);
        mBusStationHistoryView.setOnItemClickListener(this);

        if (mBusStationRecords.size() <= 0) {
            hideHistoryClearView();
        }
        content.findViewById(R.id.bus_nearby_station_map_btn)
                .setOnClickListener(this);
        content.findViewById(R.id.bus_station_search_btn).setOnClickListener(this);
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_edit:
            Intent intent = new Intent(getActivity(), PoiSearchActivity.class);
            intent.putExtra("tag", "请输入位置名称");
            // Request code 2: an OK return carries the chosen position, which onActivityResult
            // handles.
            startActivityForResult(intent, 2);
            break;
        case R.id.search_map_btn:

            searchNearbyBusStation();

            break;
        case R.id.bus_nearby_station_map_btn:
            try {
                intent = new Intent(getActivity(),
                        BusNearbyStationMapActivity.class);
                startActivity(intent);
            } catch (Exception e) {
            }
            break;
        case R.id.bus_station_search_btn:
            // Request code 3: its OK return reloads the history the search saved to.
            startActivityForResult(new Intent(getActivity(), BusStationSearchActivity.class), 3);
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions past the last record can only be the footer row, so a tap there clears the
        // history instead of opening a station.
        if (position >= mBusStationRecords.size()) {
            clearBusStationHistory();
            return;
        }
        BusStation station = mBusStationRecords.get(position);
        // Saves the tapped station to history again before opening its detail with request code 1,
        // whose return reloads the list in onActivityResult.
        mBusMan.saveBusStationToHistory(station);
        Intent intent = new Intent(getActivity(), BusStationDetailActivity.class);
        intent.putExtra("bus_station", station);
        startActivityForResult(intent, 1);
    }

    /**
     * 搜索附近公交站点
     */
    private void searchNearbyBusStation() {
        // Refuses with a toast when the city manager reports a fix but says the selected city is
        // not the current one; without a last known location it also stops, so
        // BusNearbyStationActivity only gets real coordinates.
        if (mCityMan.isLocated() && !mCityMan.isCurrentCity()) {
            Utils.showShort(R.string.toast_city_not_match);
            return;
        }
        BDLocation location = mLocMan.getLastKnownLocation();
        if (location == null) {
            Utils.showShort(R.string.toast_location_failed);
            return;
        }
        Intent intent = new Intent(getActivity(),
                BusNearbyStationActivity.class);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lng", location.getLongitude());
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK
                && requestCode == 2) {// 位置输入页返回
            // 获取周边公车点
            Intent intent = new Intent(getActivity(),
                    BusNearbyStationActivity.class);
            // The input page returns microdegree integers, so for example a latE6 of 39915000
            // becomes 39.915; a missing extra yields 0.0.
            intent.putExtra("lat", data.getIntExtra("latE6", 0) * 1.0 / 1e6);
            intent.putExtra("lng", data.getIntExtra("lngE6", 0) * 1.0 / 1e6);
            startActivityForResult(intent, 0);
        } else if (resultCode == Activity.RESULT_OK || requestCode > 0) {
            // bus station history update
            updateBusStationHistory();
        }
    }

    /**
     * 清除公交站点历史纪录
     */
    private void clearBusStationHistory() {
        // Clears the stored history, then empties the shared list so that both the adapter and the
        // footer logic see zero records.
        mBusMan.clearBusStationHistory();
        mBusStationRecords.clear();
        mAdapter.notifyDataSetChanged();
        hideHistoryClearView();
    }

    /**
     * 更新公交站点历史纪录
     */
    private void updateBusStationHistory() {
        mBusStationRecords.clear();
        mBusStationRecords.addAll(mBusMan.getBusStationHistory());
        mAdapter.notifyDataSetChanged();
        // Only ever shows the footer; an empty reload leaves the current footer state unchanged.
        if (mBusStationRecords.size() > 0) {
            showHistoryClearView();
        }
    }

    private void showHistoryClearView() {
        // The footer-count checks keep the single clear row from being added twice or removed when
        // it is absent.
        if (mBusStationHistoryView.getFooterViewsCount() <= 0) {
            mBusStationHistoryView.addFooterView(mHistoryClearView);
        }
    }

    private void hideHistoryClearView() {
        if (mBusStationHistoryView.getFooterViewsCount() > 0) {
            mBusStationHistoryView.removeFooterView(mHistoryClearView);
        }
    }
}

/*
 * Lists the stations of the selected bus line and marks the chosen get-on and get-off stations. It
 * shows a coming-bus count on each row, a nearby-bicycle button on the chosen stations, and a
 * complaint footer. Tapping a row edits BusManager's soi list (index 0 get-on, index 1 get-off)
 * and calls notifySoiChanged, and onSoiChanged reloads the marks. Bus monitor updates are counted
 * per position into mStationIntime. The adapter reads mBusLine, the two station fields and those
 * counts each time a row is bound, so a change to any of them shows only after
 * notifyDataSetChanged.
 */
package com.syvezo.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusMonitor;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

import java.util.List;

public class BusLineDetailStationFragment extends Fragment implements BusManager.OnSoiChangedListener,
        BusMonitor.BusMonitorInfoListener, AdapterView.OnItemClickListener, BusLineDetailActivity.BusLineRefresh {
    /**
     * Resolved with Class.forName only when the bicycle button is pressed; if the class can't be
     * loaded, the press does nothing.
     */
    private static final String BICYCLE_ACTIVITY_NAME = "com.syvezo.bicycle.activity.BicycleActivity";
    private int mGetOnStation = -1;
    private int mGetOffStation = -1;
    private BusManager mBusMan;
    private BusLine mBusLine;
    /**
     * Number of buses for each bus position number from the monitor; keys that are absent read as
     * 0.
     */
    private SparseIntArray mStationIntime = new SparseIntArray();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A line whose station list is null shows an empty list; getItem and getView index the
            // list without a null check.
            return mBusLine.getStations() == null ? 0 : mBusLine.getStations().size();
        }

        @Override
        public Object getItem(int position) {
            return mBusLine.getStations().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HandleView hv;
            // Rows are recycled, and a reused row already carries its HandleView in its tag, so
            // the findViewById lookups run only once per inflated row. A reused row keeps the
            // visibility left by the station it showed before unless that visibility is set again
            // below.
            if (convertView != null) {
                hv = (HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.bus_line_detail_station_item, null);
                hv = new HandleView();
                hv.ivStation = (ImageView) convertView.findViewById(R.id.station_img);
                hv.ivLine = (ImageView) convertView.findViewById(R.id.station_line);
                hv.ivComingBg = (ImageView) convertView.findViewById(R.id.station_coming_bg);
                hv.ivStart = (ImageView) convertView.findViewById(R.id.station_start_img);
                hv.ivEnd = (ImageView) convertView.findViewById(R.id.station_finish_img);
                hv.ivOn = (ImageView) convertView.findViewById(R.id.station_on_img);
                hv.ivOff = (ImageView) convertView.findViewById(R.id.station_off_img);
                hv.tvName = (TextView) convertView.findViewById(R.id.bus_line_detail_station_name);
                hv.tvInfo = (TextView) convertView.findViewById(R.id.bus_line_detail_station_intime);
                hv.btnBicycle = (Button) convertView.findViewById(R.id.bicycle_nearby_btn);
                convertView.setTag(hv);
            }

            // draw icon (start, end, middle ...)
            if (position == 0) {
                // The first row gets the start icon, the last row the finish icon, and the rows
                // between get the station dot and connecting line. With a single station, row 0
                // takes the start branch.
                hv.ivStart.setVisibility(View.VISIBLE);
                hv.ivEnd.setVisibility(View.GONE);
                hv.ivStation.setVisibility(View.GONE);
                hv.ivLine.setVisibility(View.GONE);
            } else if (position == getCount() - 1) {
                hv.ivStart.setVisibility(View.GONE);
                hv.ivEnd.setVisibility(View.VISIBLE);
                hv.ivStation.setVisibility(View.GONE);
                hv.ivLine.setVisibility(View.GONE);
            } else {
                hv.ivStart.setVisibility(View.GONE);
                hv.ivEnd.setVisibility(View.GONE);
                hv.ivStation.setVisibility(View.VISIBLE);
                hv.ivLine.setVisibility(View.VISIBLE);
            }
            // draw On off bicycle
            boolean bicycleSupported = mCityMan.checkFunction("bike");
            // If one index were both on and off, the on branch would win. onItemClick never
            // produces that case, because get-off is added only when it is greater than get-on.
            if (position == mGetOnStation) {
                hv.ivOn.setVisibility(View.VISIBLE);
                hv.ivOff.setVisibility(View.GONE);
                if (bicycleSupported) {
                    hv.btnBicycle.setVisibility(View.VISIBLE);
                }
            } else if (position == mGetOffStation) {
                hv.ivOn.setVisibility(View.GONE);
                hv.ivOff.setVisibility(View.VISIBLE);
                if (bicycleSupported) {
                    hv.btnBicycle.setVisibility(View.VISIBLE);
                }
            } else {
                hv.ivOn.setVisibility(View.GONE);
                hv.ivOff.setVisibility(View.GONE);
                hv.btnBicycle.setVisibility(View.GONE);
            }
            // station name
            final BusStation station = mBusLine.getStations().get(position);
            hv.tvName.setText(station.getStationName());
            // coming bus
            if (mStationIntime.get(position-1) > 0) {
                // The count for a row is read from key position-1, so buses reported at position
                // number 2 light the row at index 3. Example: buses at 2, 2 and 5 give {2:2, 5:1},
                // so row 3 shows 2 and row 6 shows 1. Row 0 reads key -1.
                hv.tvName.setTextColor(getResources().getColor(R.color.green_text));
                hv.tvInfo.setText(String.format(getString(R.string.bus_line_station_intime), mStationIntime.get(position-1)));
                if (position>0 && position<getCount()-1) {
                    // Only middle rows get the highlight strip; the first and last rows still get
                    // the green name and the count.
                    hv.ivComingBg.setVisibility(View.VISIBLE);
                } else {
                    hv.ivComingBg.setVisibility(View.GONE);
                }
            } else {
                hv.tvName.setTextColor(getResources().getColor(R.color.black_text));
                // A row with no coming bus still shows the text, formatted with 0.
                hv.tvInfo.setText(String.format(getString(R.string.bus_line_station_intime), 0));
                hv.ivComingBg.setVisibility(View.GONE);
            }
            // nearby bicycle button
            hv.btnBicycle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        // station is captured when the row is bound, so the click sends the
                        // coordinates of the station that row last showed, along with flag
                        // "bus_stop".
                        intent = new Intent(getActivity(), Class.forName(BICYCLE_ACTIVITY_NAME));
                        intent.putExtra("flag", "bus_stop");
                        intent.putExtra("lng", station.getLng());
                        intent.putExtra("lat", station.getLat());
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                    }
                }
            });
            return convertView;
        }

        // Holds a row's child views so a recycled row skips the lookups; it is stored as the row
        // view's tag.
        class HandleView {
            ImageView ivStation;
            ImageView ivLine;
            ImageView ivComingBg;
            ImageView ivStart;
            ImageView ivEnd;
            ImageView ivOn;
            ImageView ivOff;
            TextView tvName;
            TextView tvInfo;
            Button btnBicycle;
        }
    };
    /**
     * getView reads this only while binding, and the constructor sets it before any row exists,
     * even though it is declared after the adapter.
     */
    private CityManager mCityMan;


    /**
     * Both listeners are registered at construction and removed in onDestroy. mBusLine is captured
     * here and replaced only by refreshData.
     */
    public BusLineDetailStationFragment() {
        mCityMan = CityManager.getInstance();
        mBusMan = BusManager.getInstance();
        mBusMan.addOnSoiChangedListener(this);
        mBusMan.addBusMonitorInfoListener(this);
        mBusLine = mBusMan.getSelectedLine();
        List<Integer> soiList = mBusMan.getSoiList();
        if (soiList.size() > 0) {
            mGetOnStation = soiList.get(0);
        }
        if (soiList.size() > 1) {
            mGetOffStation = soiList.get(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.bus_line_detail_station, container, false);
        TextView tvOperationRange = (TextView) content.findViewById(R.id.bus_operation_range);
        // A null operation time or ticket price is shown as an empty string; the start and end
        // names are passed as they are.
        tvOperationRange.setText(String.format(getString(R.string.bus_operation_range),
                mBusLine.getStartStationName(), mBusLine.getEndStationName()));
        TextView tvOperationTime = (TextView) content.findViewById(R.id.bus_operation_time);
        tvOperationTime.setText(String.format(getString(R.string.bus_operation_time),
                mBusLine.getOperationTime() == null ? "" : mBusLine.getOperationTime()));
        TextView tvTicketPrice = (TextView) content.findViewById(R.id.bus_ticket_price);
        tvTicketPrice.setText(String.format(getString(R.string.bus_ticket_price),
                mBusLine.getTicketPrice() == null ? "" : mBusLine.getTicketPrice()));
        View busLineErrView = LayoutInflater.from(getActivity()).inflate(R.layout.bus_line_error,
                null);
        Button btnErrLine = (Button) busLineErrView.findViewById(R.id.bus_line_error_btn);
        btnErrLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A complaint is sent under the logged-in user's id.
                if (UserManager.getInstance().isLogin()) {
                    startActivity(new Intent(getActivity(), BusComplaintEditActivity.class));
                } else {
                    Utils.showShort(R.string.toast_bus_complaint_unlogin);
                }
            }
        });
        ListView listView = (ListView) content.findViewById(R.id.bus_line_detail_station_list);
        // The footer is added before setAdapter and is not selectable. With no header, item
        // positions equal station indexes, which onItemClick relies on.
        listView.addFooterView(busLineErrView, null, false);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return content;
    }

    /**
     * Uses the same pick rules as the graph view's station tap, taking the row position as the
     * station index. Example: with get-on 4 and no get-off, tapping 2 makes 2 the get-on station.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<Integer> soiList = mBusMan.getSoiList();
        if (mGetOnStation < 0) {
            soiList.add(position);
        } else if (mGetOffStation < 0) {
            if (position < mGetOnStation) {
                soiList.set(0, position);
            } else if (position > mGetOnStation) {
                soiList.add(position);
            } else {
                soiList.clear();
            }
        } else {
            if (position == mGetOffStation) {
                // remove(int) drops the entry at index 1, which is get-off, not a value equal to
                // 1.
                soiList.remove(1);
            } else if (position == mGetOnStation) {
                soiList.clear();
            } else {
                soiList.clear();
                soiList.add(position);
            }
        }
        // Called in every branch, including a clear; this method does not touch the fields.
        mBusMan.notifySoiChanged();
    }

    @Override
    public void onSoiChanged(List<Integer> soiList) {
        mGetOnStation = -1;
        mGetOffStation = -1;
        if (soiList.size() > 0) {
            mGetOnStation = soiList.get(0);
        }
        if (soiList.size() > 1) {
            mGetOffStation = soiList.get(1);
        }
        // Rows are rebound so the on/off icons and bicycle buttons follow the new choice.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBusMonitorInfoUpdated(List<BusInfo> buslist) {
        // The counts are rebuilt from scratch, so a bus that moved no longer counts at its old
        // position.
        mStationIntime.clear();
        for (BusInfo info : buslist) {
            // The position number is cast to int to use as the key. get returns 0 for a new key,
            // so the first bus at a position stores 1.
            int value = mStationIntime.get((int)info.getPositionNum()) + 1;
            mStationIntime.put((int) info.getPositionNum(), value);
        }
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void refreshData() {
        // The selected line is read again here; the constructor's copy is otherwise never
        // replaced.
        mBusLine = mBusMan.getSelectedLine();
        mGetOnStation = -1;
        mGetOffStation = -1;
        List<Integer> soiList = mBusMan.getSoiList();
        if (soiList.size() > 0) {
            mGetOnStation = soiList.get(0);
        }
        if (soiList.size() > 1) {
            mGetOffStation = soiList.get(1);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        mBusMan.removeOnSoiChangedListener(this);
        mBusMan.removeBusMonitorInfoListener(this);
        super.onDestroy();
    }
}

/*
 * Draws the selected bus line as a graph. Tapping stations picks where to get on and off, and
 * tapping a bus offers a one-item popup that starts tracking it. Station choices are kept in
 * BusManager's soi list, with index 0 as get-on and index 1 as get-off. Taps edit that list and
 * call notifySoiChanged, while onSoiChanged copies it into the fields and the graph. Bus monitor
 * updates redraw the buses, and refreshData reloads both the line and the stations.
 */
package com.syvezo.bus.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusMonitor;
import com.syvezo.bus.views.BusLineGraphView;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BusLineDetailGraphFragment extends Fragment implements BusManager.OnSoiChangedListener,
        BusLineGraphView.OnBusStationClickListener, BusLineGraphView.OnBusClickListener,
        BusMonitor.BusMonitorInfoListener, BusLineDetailActivity.BusLineRefresh,
        QuickAction.OnActionItemClickListener {
    
    /**
     * Station index for getting on, taken from soi list entry 0; -1 means none is chosen.
     */
    private int mGetOnStation = -1;
    /**
     * Station index for getting off, taken from soi list entry 1; -1 means none is chosen.
     */
    private int mGetOffStation = -1;
    private BusLineGraphView mBusLineGraph;
    private BusManager mBusMan;
    private QuickAction mQuickAction;
    /**
     * Bus whose popup was opened last; onItemClick reads it to choose the tracked bus.
     */
    private String mBusId;


    /**
     * Both listeners are registered as soon as the fragment is built and removed in onDestroy. The
     * starting stations come from the soi list as it stands now.
     */
    public BusLineDetailGraphFragment() {
        mBusMan = BusManager.getInstance();
        mBusMan.addOnSoiChangedListener(this);
        mBusMan.addBusMonitorInfoListener(this);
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
        View content = inflater.inflate(R.layout.bus_line_detail_graph, container, false);
        final View panel = content.findViewById(R.id.bus_info_header);
        // The header panel is made visible only when the selected city code equals 370100.
        if (CityManager.getInstance().getSelectedCityCode().intValue() == 370100) {
            panel.setVisibility(View.VISIBLE);
            panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Utils.setRepeatingBackground(getActivity(), panel, R.drawable.station_info_bg, Utils.RepeatBGMode.X);
                    // Unregistering makes the background setup run once, after the first layout
                    // pass, instead of on every later pass.
                    panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        mBusLineGraph = (BusLineGraphView) content.findViewById(R.id.bus_line_graph);
        mBusLineGraph.setBusLineAndOnOff(mBusMan.getSelectedLine(), mGetOnStation, mGetOffStation);
        mBusLineGraph.setOnBusStationClickListener(this);
        mBusLineGraph.setOnBusClickListener(this); 
 
        // The popup has a single item, so onItemClick ignores pos and actionId.
        mQuickAction =new QuickAction(getActivity(), 1);
        ActionItem takeBusItem      =   new ActionItem(getActivity(), 1, 0, getString(R.string.bus_to_take));
        takeBusItem.setTitleColor(getResources().getColor(R.color.green_text));
        takeBusItem.setTitleSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mQuickAction.addActionItem(takeBusItem);
        mQuickAction.setOnActionItemClickListener(this);
        return content;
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
        // Only the on/off marks are pushed to the graph here; the line stays the same.
        mBusLineGraph.setGetOnOffStations(mGetOnStation, mGetOffStation);
    }

    /**
     * Example with get-on 3 and no get-off: tapping 1 moves get-on to 1, tapping 5 adds 5 as
     * get-off, and tapping 3 clears both. With both set to 3 and 5: tapping 5 drops get-off,
     * tapping 3 clears both, and tapping 7 starts over with 7 as get-on. The fields are not
     * changed here; onSoiChanged sets them from the list.
     */
    @Override
    public void onBusStationClick(View view, int stationPos, int x, int y) {
        List<Integer> soiList = mBusMan.getSoiList();
        if (mGetOnStation < 0) {
            soiList.add(stationPos);
        } else if (mGetOffStation < 0) {
            if (stationPos < mGetOnStation) {
                soiList.set(0, stationPos);
            } else if (stationPos > mGetOnStation) {
                soiList.add(stationPos);
            } else {
                soiList.clear();
            }
        } else {
            if (stationPos == mGetOffStation) {
                soiList.remove(1);
            } else if (stationPos == mGetOnStation) {
                soiList.clear();
            } else {
                soiList.clear();
                soiList.add(stationPos);
            }
        }
        mBusMan.notifySoiChanged();
    }

    @Override
    public void refreshData() {
        mGetOnStation = -1;
        mGetOffStation = -1;
        List<Integer> soiList = mBusMan.getSoiList();
        if (soiList.size() > 0) {
            mGetOnStation = soiList.get(0);
        }
        if (soiList.size() > 1) {
            mGetOffStation = soiList.get(1);
        }
        mBusLineGraph.setBusLineAndOnOff(mBusMan.getSelectedLine(), mGetOnStation, mGetOffStation);
        // The line may have changed, so the graph is asked to lay out again as well as redraw.
        mBusLineGraph.requestLayout();
    }
    
    @Override
    public void onDestroy() {
        mBusMan.removeOnSoiChangedListener(this);
        mBusMan.removeBusMonitorInfoListener(this);
        super.onDestroy();
    }

    @Override
    public void onBusMonitorInfoUpdated(List<BusInfo> buslist) {
        // An open popup is closed on every update before the buses are redrawn.
        mQuickAction.dismiss();
        mBusLineGraph.updateBuses(buslist);
    }
    
    @Override
    public void onBusClick(View view, BusInfo bus, Rect rect) {
        // Buses with a null target never open the popup.
        if (bus.getTarget() != null) {
            mBusId = bus.getBusId();
            mQuickAction.show(view, rect, true);
        }
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // The tracked bus is set before BusTrackActivity starts, so that activity can find it in
        // BusManager.
        mBusMan.setTrackedBus(mBusId);
        startActivity(new Intent(getActivity(), BusTrackActivity.class));
    }

}

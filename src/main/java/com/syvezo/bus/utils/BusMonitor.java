/*
 * Polls the buses on a line in a repeating Handler loop and passes the processed results to
 * registered listeners. startWatch posts this Runnable, and each run starts a BusMonitorTask and
 * then reschedules itself. Polling therefore continues until stopWatch removes the pending
 * callback. In the background the task fetches bus info through BusManager, converts the GPS data
 * and works out the arrival station, position and station of interest for each bus. Listeners are
 * then notified on the main thread, but only if at least one bus came back.
 */
package com.syvezo.bus.utils;

import android.os.AsyncTask;
import android.os.Handler;

import com.syvezo.bus.model.BusInfo;
import com.syvezo.common.utils.AsyncCallbackHandler;

import java.util.ArrayList;
import java.util.List;

public class BusMonitor implements Runnable {

    private BusManager mBusMan;
    private Handler mHandler;
    private BusTrackAlarm mAlarm;
    /**
     * This flag gates startWatch, stopWatch and postMonitor, so repeated starts cannot queue a
     * second chain of runs.
     */
    private Boolean mWatching;

    private List<BusMonitorInfoListener> mObservers = new ArrayList<BusMonitorInfoListener>();

    public BusMonitor(BusManager busMan) {
        mBusMan = busMan;
        mHandler = new Handler();
        mAlarm = BusTrackAlarm.getInstance();
        
        mWatching = false;
    }

    public void startWatch() {
        if (!mWatching) {
            mWatching = true;
            mHandler.post(this);
        }
    }
    
    public void stopWatch() {
        if (mWatching) {
            mHandler.removeCallbacks(this);
            mWatching = false;
        }
    }
    
    public void postMonitor() {
        // Polls at once while watching; the pending cycle is dropped first, so the chain stays
        // single.
        if (mWatching) {
            mHandler.removeCallbacks(this);
            mHandler.post(this);
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        new BusMonitorTask().execute();

        // The delay is read from BusTrackAlarm on every cycle, so a change to the refresh rate
        // takes effect at the next reschedule.
        mHandler.postDelayed(this, mAlarm.getRefreshInterval());
    }


    class BusMonitorTask extends AsyncTask<String, Integer, List<BusInfo>> {
        private List<BusInfo> mBusList;
        private List<Integer> mSoiList;
        
        public BusMonitorTask() {
            mBusList = new ArrayList<BusInfo>();
            // The list is copied when the task is built, so the background work reads a snapshot
            // rather than BusManager's live list.
            mSoiList = new ArrayList<Integer>(mBusMan.getSoiList());
        }
        
        @Override
        protected List<BusInfo> doInBackground(String... params) {
            getAllBusInfoOnLine();

            mBusMan.transBusGPS(mBusList);
            procBusInfo();

            return mBusList;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(List<BusInfo> result) {
            super.onPostExecute(result);
            
            // When the fetch failed or returned nothing the list stays empty, and listeners are
            // not called.
            if (mBusList.size() > 0) {
                for (BusMonitorInfoListener observer : mObservers) {
                    observer.onBusMonitorInfoUpdated(mBusList);
                }            	
            }

        }
        
        private void getAllBusInfoOnLine() {
            // doInBackground uses mBusList right after this call returns. Only data that reaches
            // onSuccess before then is processed.
            mBusMan.getAllBusInfoOnLine(new AsyncCallbackHandler() {
    
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int requestCode, Object data) {
                    mBusList.addAll((List<BusInfo>) data);
                }
    
                @Override
                public void onFailure(int requestCode, String message) {
    
                }
            });
        }
    
        public void procBusInfo() {
            for (BusInfo info : mBusList) {
                mBusMan.procBusArrvStation(info);
                mBusMan.procBusPositionNum(info);
                
                procBusSoiInfo(info);
            }
        }
       
        /**
         * Picks the first entry in list order that is greater than the bus's arrived-station
         * number. For example, with [3, 7, 12], station 5 gives 7, while station 12 or higher
         * gives null, which is still passed to BusManager.
         */
        private void procBusSoiInfo(BusInfo info) {
            Integer soi = null;
            int index = info.getArrvStationNum();

            for (int i = 0; i < mSoiList.size(); i ++) {
                if (index < mSoiList.get(i)) {
                    soi = mSoiList.get(i);
                    break;
                }
            }
            mBusMan.procBusSoiInfo(info, soi);
        }
    
    }
    
    public void addBusMonitorInfoListener(BusMonitorInfoListener observer) {
        mObservers.add(observer);
    }

    public void removeBusMonitorInfoListener(BusMonitorInfoListener observer) {
        mObservers.remove(observer);
    }
    
    public interface BusMonitorInfoListener {
        void onBusMonitorInfoUpdated(List<BusInfo> busInfos);
    }

}

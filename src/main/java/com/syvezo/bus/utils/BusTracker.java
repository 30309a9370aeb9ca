/*
 * startTrack hands the current stations of interest to the shared alarm, registers for arrival
 * alarms and posts itself on the main-thread handler. Each run starts a BusTrackTask and schedules
 * the next run. The task fetches the tracked bus in the background and fills in its position,
 * arrived station and next station of interest; back on the main thread, it feeds the alarm and
 * then notifies the listeners. stopTrack cancels the next run and unregisters the alarm listener,
 * but a task already started still finishes and notifies.
 */
package com.syvezo.bus.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;

import com.syvezo.bus.model.BusInfo;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.utils.AsyncCallbackHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the tracked bus the way BusMonitor polls the whole line, at the alarm's refresh interval,
 * and feeds each result to the arrival alarm before telling the listeners.
 */
public class BusTracker implements Runnable, BusTrackAlarm.OnAlarmOccuredListener {

    private BusManager mBusMan;
    private Handler mHandler;
    private BusTrackAlarm mAlarm;
    private String mTrackedBusId;
    /**
     * Guards start and stop, so repeated calls neither post a second polling loop nor cancel one
     * that is not running.
     */
    private boolean mTracking;

    private List<BusTrackInfoListener> mObservers = new ArrayList<BusTrackInfoListener>();

    public BusTracker(BusManager busMan) {
        mBusMan = busMan;
        // Like BusMonitor, bound to the looper of the thread that builds it (the main thread).
        mHandler = new Handler();
        mAlarm = BusTrackAlarm.getInstance();
        mTracking = false;
    }

    /**
     * Takes effect on the next poll; a task that is already built keeps the id it copied.
     */
    public void setTrackedBus(String trackedBusId) {
        mTrackedBusId = trackedBusId;
    }

    public void startTrack() {
        if (!mTracking) {
            mTracking = true;
            // The alarm watches the stations chosen when tracking starts.
            mAlarm.setupStationOfAlarm(mBusMan.getSoiList());
            mAlarm.setOnAlarmOccuredListener(this);
            mHandler.post(this);
        }
    }

    public void stopTrack() {
        if (mTracking) {
            mHandler.removeCallbacks(this);
            mAlarm.setOnAlarmOccuredListener(null);
            mTracking = false;
        }
    }

    @Override
    public void run() {
        new BusTrackTask().execute();
        // The interval is read on each cycle, so a changed refresh setting applies from the next
        // poll; the next run is queued without waiting for this task to finish.
        mHandler.postDelayed(this, mAlarm.getRefreshInterval());
    }

    @Override
    public void onBusArrivedAlarmOccured(BusInfo busInfo) {
        // Vibrates for 1000 ms and plays the default notification sound, each only when the
        // alarm's settings enable it; the sound is skipped when no ringtone is available.
        Context context = WaybookApp.getInstance();
        if (mAlarm.isVibrate()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
        if (mAlarm.isVoicePlay()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    class BusTrackTask extends AsyncTask<String, Integer, List<BusInfo>> {
        /**
         * The bus id and stations are copied when the task is built on the main thread, so later
         * changes cannot reach a request already in progress.
         */
        private String mBusId = mTrackedBusId;
        private List<BusInfo> mBusList = new ArrayList<BusInfo>();
        private List<Integer> mSoiList = new ArrayList<Integer>(mBusMan.getSoiList());

        @Override
        protected List<BusInfo> doInBackground(String... params) {
            // Synchronous request: the callback has run when getBusInfo returns.
            mBusMan.getBusInfo(mBusId, new AsyncCallbackHandler() {

                @Override
                public void onSuccess(int requestCode, Object data) {
                    mBusList.add((BusInfo) data);
                }

                @Override
                public void onFailure(int requestCode, String message) {
                }
            });

            // After a failed request the list is empty, so this cycle runs no processing, feeds no
            // alarm and notifies no listener.
            mBusMan.transBusGPS(mBusList);
            for (BusInfo info : mBusList) {
                mBusMan.procBusArrvStation(info);
                mBusMan.procBusPositionNum(info);
                // The first station of interest beyond the arrived station, as BusMonitor picks it.
                Integer soi = null;
                // Takes the first entry past the arrived station: with stations [3, 8, 12],
                // arriving at 8 gives 12, and arriving at 12 or later gives null. This is the
                // nearest such station only if the list is in ascending order.
                for (Integer station : mSoiList) {
                    if (info.getArrvStationNum() < station) {
                        soi = station;
                        break;
                    }
                }
                mBusMan.procBusSoiInfo(info, soi);
            }
            return mBusList;
        }

        @Override
        protected void onPostExecute(List<BusInfo> result) {
            super.onPostExecute(result);

            // The alarm sees every result before the listeners do, and both run on the main
            // thread.
            for (BusInfo info : mBusList) {
                mAlarm.process(info);
            }
            // Listeners read element 0, so they are told only when the bus was found.
            if (mBusList.size() > 0) {
                for (BusTrackInfoListener observer : mObservers) {
                    observer.onBusTrackInfoUpdated(mBusList);
                }
            }
        }
    }

    public void addBusTrackInfoListener(BusTrackInfoListener observer) {
        mObservers.add(observer);
    }

    public void removeBusTrackInfoListener(BusTrackInfoListener observer) {
        mObservers.remove(observer);
    }

    public interface BusTrackInfoListener {
        void onBusTrackInfoUpdated(List<BusInfo> trackInfo);
    }
}

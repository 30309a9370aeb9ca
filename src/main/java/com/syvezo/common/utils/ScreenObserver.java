/*
 * Shares one screen on/off broadcast receiver among any number of listeners. The receiver is
 * registered on the application context when the first listener arrives and unregistered when the
 * last one leaves. Every broadcast is forwarded to all listeners. All state is static, so it spans
 * the whole process.
 */
package com.syvezo.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvezo.common.WaybookApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕开关监听：有监听者时注册屏幕开/关广播，转发给所有监听者
 */
public class ScreenObserver {
	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	private static List<ScreenStateListener> mListeners = new ArrayList<ScreenStateListener>();

	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			// Iterates over a copy, so a listener can add or remove itself inside its callback
			// without a ConcurrentModificationException.
			for (ScreenStateListener listener : new ArrayList<ScreenStateListener>(mListeners)) {
				if (on) {
					listener.onScreenOn();
				} else {
					listener.onScreenOff();
				}
			}
		}
	};

	public static void requestScreenStateUpdate(ScreenStateListener listener) {
		// The emptiness check comes before the add, so only the first listener registers the
		// receiver. A duplicate listener is not added twice.
		if (mListeners.isEmpty()) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			WaybookApp.getInstance().registerReceiver(mReceiver, filter);
		}
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public static void removeScreenStateUpdate(ScreenStateListener listener) {
		// Unregisters only when this call really removed a listener and the list became empty, so
		// removing an unknown listener never unregisters.
		if (mListeners.remove(listener) && mListeners.isEmpty()) {
			WaybookApp.getInstance().unregisterReceiver(mReceiver);
		}
	}
}

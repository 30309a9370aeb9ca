/*
 * Turns NFC tag reading on and off around an Activity's resume and pause, and does nothing on a
 * device without NFC. onResume enables reader mode when given a callback and foreground dispatch
 * otherwise. onPause chooses what to disable from the API level alone.
 */
package com.midario.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * 打开/关闭界面的NFC读卡：API 19起用读卡器模式(ReaderCallback)，更早的系统用前台分发(标签以Intent送到onNewIntent)。
 * 没有NFC的设备上什么也不做。
 */
@SuppressLint("NewApi")
public class NFCAdapter {

	/** 设备没有NFC时为null */
	public static NfcAdapter from(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			return null;
		}
		return NfcAdapter.getDefaultAdapter(context);
	}

	/** 系统不支持读卡器模式时为true */
	public static boolean getIsOldNfc() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	}

	public static void onResume(Activity activity, NfcAdapter.ReaderCallback callback) {
		NfcAdapter adapter = from(activity);
		if (adapter == null) {
			return;
		}
		if (callback != null) {
			// Polls only NFC-A and NFC-B and skips the NDEF check, so the tag reaches the callback
			// without the system probing it first.
			adapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A
					| NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		} else {
			Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// From Android 12 a PendingIntent must declare its mutability; mutable lets the system
			// add the tag extras.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
			adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null);
		}
	}

	public static void onPause(Activity activity) {
		NfcAdapter adapter = from(activity);
		if (adapter == null) {
			return;
		}
		if (getIsOldNfc()) {
			adapter.disableForegroundDispatch(activity);
		} else {
			adapter.disableReaderMode(activity);
		}
	}
}

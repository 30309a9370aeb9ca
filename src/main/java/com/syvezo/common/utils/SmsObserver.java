/*
 * Observes SMS storage. On any change it queries the inbox body column newest first and posts the
 * top body to the handler as message what 0, with an SmsInfo as obj. The same handler is passed to
 * the superclass, so onChange runs on that handler's thread.
 */
package com.syvezo.common.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syvezo.common.model.SmsInfo;

/**
 * 短信变化监听：有变化时读取收件箱中最新的一条短信，作为Message.obj(SmsInfo)发给handler
 */
public class SmsObserver extends ContentObserver {
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private ContentResolver mResolver;
	private Handler mHandler;

	public SmsObserver(ContentResolver resolver, Handler handler) {
		super(handler);
		mResolver = resolver;
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = mResolver.query(SMS_INBOX, new String[] { "body" }, null, null, "date desc");
		// query may return null, for example when the provider is unavailable; then nothing is
		// posted.
		if (cursor == null) {
			return;
		}
		try {
			// With an empty inbox no message is sent.
			if (cursor.moveToFirst()) {
				SmsInfo info = new SmsInfo();
				info.smsBody = cursor.getString(0);
				Message.obtain(mHandler, 0, info).sendToTarget();
			}
		} finally {
			cursor.close();
		}
	}
}

/*
 * Wraps android.util.Log so output can be switched off. Each method logs only when the DEBUG flag
 * read from the NFC config is set, and returns 0 otherwise. Lines go out under one fixed tag, with
 * the caller's tag prefixed as "tag:msg". vFrameDebugState instead checks its own flag and logs
 * with the caller's tag.
 */
package com.midario.framework;

import android.util.Log;

import com.midario.nfcatm.config.NFCConfig;

/**
 * Log的代理自己可以控制开关
 */
public final class HPLog
{
	
	/**
	 * Every method except vFrameDebugState logs under this tag, so the caller's tag appears only
	 * inside the message.
	 */
	private static final String TAG = "shuai";

	/**
	 * 是否输出Log的开关
	 */
	private static final boolean DEBUG   = NFCConfig.ENV.ISPRINTLOG;
	
	/**
	 * Separate switch read only by vFrameDebugState; it starts false and nothing in this class
	 * changes it.
	 */
	private static boolean FrameDebugState = false;
	
	static public int vFrameDebugState(String Tag,String msg){
		if(FrameDebugState)
			return Log.v(Tag, msg);
		else
			return 0;

	}
	
	static public int v(String tag, String msg)
	{
		if( DEBUG )
			return Log.v(TAG, (tag+":"+msg) );
		else
			return 0;
	}

	static public int v(String tag, String msg, Throwable tr)
	{
		if( DEBUG )
			return Log.v(TAG, (tag+":"+msg), tr);
		else
			return 0;
	}

	static public int d(String tag, String msg)
	{
		if( DEBUG )
			return Log.d(TAG, (tag+":"+msg));
		else
			return 0;
	}

	static public int d(String tag, String msg, Throwable tr)
	{
		if( DEBUG )
			return Log.d(TAG, (tag+":"+msg), tr);
		else
			return 0;
	}

	static public int i(String tag, String msg)
	{
		if( DEBUG )
			return Log.i(TAG, (tag+":"+msg));
		else
			return 0;
	}

	static public int i(String tag, Object msg)
	{
		// msg.toString() runs only when logging is on, so a null msg throws only then.
		if( DEBUG )
			return Log.i(TAG, (tag+":"+msg.toString()));
		else
			return 0;
	}
	
	static public int i(String tag, String msg, Throwable tr)
	{
		if( DEBUG )
			return Log.i(TAG, (tag+":"+msg), tr);
		else
			return 0;
	}

	static public int w(String tag, String msg)
	{
		if( DEBUG )
			return Log.w(TAG, (tag+":"+msg));
		else
			return 0;
	}

	static public int w(String tag, String msg, Throwable tr)
	{
		if( DEBUG )
			return Log.w(TAG, (tag+":"+msg), tr);
		else
			return 0;
	}

	/**
	 * The tag argument is not used; only the throwable is logged, under the fixed tag.
	 */
	static public int w(String tag, Throwable tr)
	{
		if( DEBUG )
			return Log.w(TAG, tr);
		else
			return 0;
	}

	static public int e(String tag, String msg)
	{
		if( DEBUG )
			return Log.e(TAG, (tag+":"+msg));
		else
			return 0;
	}

	static public int e(String tag, String msg, Throwable tr)
	{
		if( DEBUG )
			return Log.e(TAG, (tag+":"+msg), tr);
		else
			return 0;
	}
}

/*
 * Holds per-session state for subclasses: a lifecycle state from the nested enum, a volatile
 * cancel flag, a stored SpeechError and a parameter object. Every state change goes through the
 * synchronized setter, which stamps the change time in f. The static check throws a SpeechError
 * once the time since a start stamp exceeds the timeout.
 */
package com.iflytek.msc.c;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.msc.a.h;
import com.iflytek.speech.SpeechError;

public class c {
	public static enum a {
		idle, init, start, recording, stoprecord, waitresult, exiting
	}

	protected int a_3 = 30 * 1000;
	protected boolean b_3 = true;

	protected Context c_3 = null;

	public static void a(long startTime, int timeout)
			throws SpeechError {
		if ((SystemClock.elapsedRealtime() - startTime) > timeout)
			throw new SpeechError(2, 30 * 1000);
	}

	public c(Context context) {
		this.c_3 = context;
		this.d_2 = false;
	}

	private com.iflytek.b.b i_2 = new com.iflytek.b.b();

	protected void a() throws Exception {
	}

	protected void a(com.iflytek.b.b params) {
		this.i_2 = params.clone();
	}

	protected volatile boolean d_2 = false;

	protected volatile a e_2 = a.idle;
	protected long f = 0;

	/**
	 * Once exiting is set, only idle is accepted. Example: from exiting, a request for recording
	 * is ignored and f keeps its old value, while a request for idle is applied.
	 */
	protected synchronized void a(a state) {
		if (this.e_2 != a.exiting
				|| state == a.idle) {
			this.e_2 = state;
			f = SystemClock.elapsedRealtime();
		}
	}

	protected int g = 20000;

	protected void a(String key) {
		i_2.a(key, com.iflytek.b.c.a);
	}

	protected SpeechError h_2 = null;

	protected void b() {
		a(a.idle);
	}

	public void c() {
		d_2 = true;
		d();
	}

	protected synchronized void d() {
		h.a(h() + " exit called");
		a(a.exiting);
	}

	public com.iflytek.b.b e() {
		return i_2;
	}

	protected void f() {
		a(a.init);
		if (i_2.a("crt", true)) {
			new Thread(j).start();
		} else {
			j.run();
		}
	}

	protected void g() {
		g = i_2.a("timeout", g);
		b_3 = i_2.a("plr", false);
	}

	private Runnable j = new b(this);

	protected String h() {
		return getClass().toString();
	}
}

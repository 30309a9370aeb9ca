// Stand-in for the iFlytek MSC SDK's internal session runner com.iflytek.msc.c.b (not the real SDK):
// runs the session body of its com.iflytek.msc.c.c and then puts the session back to idle.
package com.iflytek.msc.c;

import com.iflytek.msc.a.h;

class b implements Runnable {
	private c mSession;

	b(c session) {
		mSession = session;
	}

	@Override
	public void run() {
		try {
			mSession.a();
		} catch (Exception e) {
			h.a(mSession.h() + " " + e);
		}
		mSession.b();
	}
}

// Stand-in for the Umeng feedback SDK's FeedbackAgent (not the real SDK; the feedback service is not
// rebuilt): sync fetches nothing and startFeedbackActivity opens nothing.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}

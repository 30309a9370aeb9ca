// Stand-in for the customised londatiga QuickAction library's ActionItem (net.londatiga.android;
// not the real library): one entry of a QuickAction, an action id with an optional icon and a title.
package net.londatiga.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class ActionItem {
	private int mActionId;
	private TextView mView;

	/** icon 0 means no icon. */
	public ActionItem(Context context, int actionId, int icon, String title) {
		mActionId = actionId;
		mView = new TextView(context);
		mView.setText(title);
		mView.setGravity(Gravity.CENTER);
		mView.setPadding(24, 16, 24, 16);
		if (icon != 0) {
			mView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}
	}

	public void setTitleColor(int color) {
		mView.setTextColor(color);
	}

	public void setTitleSize(int unit, float size) {
		mView.setTextSize(unit, size);
	}

	int getActionId() {
		return mActionId;
	}

	TextView getView() {
		return mView;
	}
}

// Stand-in for the customised londatiga QuickAction library's QuickAction (net.londatiga.android;
// not the real library): a popup with its items in a row or a column (orientation as LinearLayout's:
// 0 a row, 1 a column). Clicking an item tells the listener its position and action id and closes
// the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction extends PopupWindow {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private LinearLayout mTrack;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		super(context);
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		mTrack.setBackgroundColor(Color.WHITE);
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		final int pos = mTrack.getChildCount();
		item.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(item.getView());
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the popup centred on rect (screen coordinates), above it when above is true, else below.
	 */
	public void show(View anchor, Rect rect, boolean above) {
		mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int x = rect.centerX() - mTrack.getMeasuredWidth() / 2;
		int y = above ? rect.top - mTrack.getMeasuredHeight() : rect.bottom;
		showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
	}
}

// Stand-in for the kankan android-wheel library's AbstractWheelTextAdapter (not the real library):
// builds a TextView per row, or inflates the given item layout and writes the text into its text view.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/** No item layout (a TextView is built) or no text view id (the row itself is the text view). */
	public static final int NO_RESOURCE = 0;

	private Context mCtx;
	private int mItemResource;
	private int mItemTextResource;
	private int mTextSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, NO_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mCtx = context;
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	/** Text size in sp of the rows this adapter builds itself. */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			// Here an item layout of NO_RESOURCE builds a TextView. In the library, NO_RESOURCE
			// gives no view, and the built TextView comes from TEXT_VIEW_ITEM_RESOURCE (-1), which
			// its one-argument constructor uses.
			if (mItemResource == NO_RESOURCE) {
				TextView text = new TextView(mCtx);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.BLACK);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
				text.setPadding(0, 6, 0, 6);
				text.setSingleLine(true);
				view = text;
			} else {
				view = LayoutInflater.from(mCtx).inflate(mItemResource, parent, false);
			}
		}
		View textView = mItemTextResource == NO_RESOURCE ? view : view.findViewById(mItemTextResource);
		if (textView instanceof TextView) {
			CharSequence text = getItemText(index);
			((TextView) textView).setText(text == null ? "" : text);
		}
		return view;
	}
}

// Stand-in for the kankan android-wheel library's NumericWheelAdapter (not the real library):
// rows min..max, each number written with the given String.format pattern.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int mMin;
	private int mMax;
	private String mFormat;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		mMin = minValue;
		mMax = maxValue;
		mFormat = format;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Any index gives a number here; the library gives null outside 0..count-1.
		int value = mMin + index;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}

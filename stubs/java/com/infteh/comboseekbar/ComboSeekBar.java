// Stand-in for the ComboSeekBar library's ComboSeekBar (com.infteh.comboseekbar; not the real
// library): a SeekBar with one discrete step per label, the labels written under the track. When the
// user lets go of the thumb (or moves it with the keys), the item click listener gets the step's
// position.
package com.infteh.comboseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {
	private List<String> mLabels = new ArrayList<String>();
	private AdapterView.OnItemClickListener mListener;
	private Paint mTextPaint;
	private boolean mTracking;

	public ComboSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Room under the track for the labels.
		int labelHeight = (int) Math.ceil(mTextPaint.getFontSpacing());
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + labelHeight);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && !mTracking) {
					selected();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mTracking = false;
				selected();
			}
		});
	}

	public void setAdapter(List<String> labels) {
		mLabels = new ArrayList<String>(labels);
		setMax(Math.max(0, mLabels.size() - 1));
		invalidate();
	}

	public void setSelection(int position) {
		setProgress(position);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	private void selected() {
		if (mListener != null) {
			int position = getProgress();
			mListener.onItemClick(null, this, position, position);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = mLabels.size();
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		float y = getHeight() - mTextPaint.descent();
		for (int i = 0; i < n; i++) {
			float x = n == 1 ? left : left + width * i / (float) (n - 1);
			mTextPaint.setColor(i == getProgress() ? Color.BLACK : Color.GRAY);
			canvas.drawText(mLabels.get(i), x, y, mTextPaint);
		}
	}
}

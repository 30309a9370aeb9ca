/*
 * Row of dot images, one per page. init rebuilds the dots and selects the first one; showIndex
 * repaints every dot so that only the chosen one uses the "on" image.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 页面指示器：每页一个圆点，当前页用选中图标
 */
public class PageIndicator extends LinearLayout {
	private int mOnRes;
	private int mOffRes;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int count, int onDrawableRes, int offDrawableRes) {
		// Both resources are stored before the dots are built, because showIndex(0) at the end
		// reads them.
		mOnRes = onDrawableRes;
		mOffRes = offDrawableRes;
		removeAllViews();
		for (int i = 0; i < count; i++) {
			addView(new ImageView(getContext()));
		}
		showIndex(0);
	}

	/**
	 * An index outside 0..count-1 leaves every dot showing the "off" image.
	 */
	public void showIndex(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index ? mOnRes : mOffRes);
		}
	}
}

/*
 * RadioGroup subclass with only the two-argument constructor, so it can be inflated from layout
 * XML but not built in code from a Context alone.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 分段选择按钮组（横向排列的单选按钮）
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

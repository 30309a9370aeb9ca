/*
 * Frame layout that feeds every touch event to a pinch detector and scales all children together
 * around their top-left corner. The events still reach the children unchanged.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可双指缩放的容器：按手势把内容放大到 1～3 倍（以左上角为基点），触摸事件照常交给内容。
 */
public class ZoomView extends FrameLayout {

	private float mScale = 1f;
	private ScaleGestureDetector mDetector;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale builds up across gestures and is clamped to 1..3. For example, at 2.5
				// a factor of 1.5 would give 3.75, so it stops at 3.
				mScale = Math.max(1f, Math.min(3f, mScale * detector.getScaleFactor()));
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.setPivotX(0);
					child.setPivotY(0);
					child.setScaleX(mScale);
					child.setScaleY(mScale);
				}
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only observes, and its return value is ignored, so children keep receiving
		// every event, even during a pinch.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}

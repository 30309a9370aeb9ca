// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib; not the
// real library): a small working side menu. The menu layer lies behind the content layer; showing
// the menu makes it visible and moves the content right by (width - behind offset), with the shadow
// drawn at the content's left edge. A swipe to the right from the left margin opens the menu and a
// tap on the visible part of the content closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private FrameLayout mMenuLayer;
	private FrameLayout mContentLayer;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private Drawable mShadow;
	private int mBehindOffset;
	private float mFadeDegree;
	private boolean mMenuShowing;

	private int mTouchSlop;
	private int mMargin;
	private float mDownX;
	private boolean mFromMargin;

	public SlidingMenu(Context context) {
		super(context);
		mMenuLayer = new FrameLayout(context);
		mMenuLayer.setVisibility(View.GONE);
		addView(mMenuLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContentLayer = new FrameLayout(context);
		addView(mContentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (24 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/**
	 * Only a left menu is laid out here, whatever mode is given; the library also places RIGHT and
	 * LEFT_RIGHT menus.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** The menu leaves this much of the content in sight on its right. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mMenuLayer.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mMenuLayer.setLayoutParams(lp);
		placeContent();
	}

	/** How far the menu is darkened while only part of it is out; the menu here is either in or out. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** SLIDING_CONTENT: the activity's content view moves into this menu's content layer. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is not read, so the library's SLIDING_WINDOW, which slides the whole window
		// with its title bar, acts here like SLIDING_CONTENT.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			mContentLayer.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		mMenuLayer.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenuLayer, true);
	}

	public void showMenu(boolean animate) {
		// animate is ignored and the content jumps into place; the library slides it when animate
		// is true.
		mMenuShowing = true;
		placeContent();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showContent() {
		mMenuShowing = false;
		placeContent();
	}

	private void placeContent() {
		mMenuLayer.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		mContentLayer.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeContent();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null && mShadowWidth > 0) {
			int left = (int) mContentLayer.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMenuShowing) {
			// Touches on the content part still in sight are taken to close the menu.
			return ev.getX() >= mContentLayer.getTranslationX();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			// Only TOUCHMODE_MARGIN opens the menu by swipe here; the library's
			// TOUCHMODE_FULLSCREEN would open it from anywhere on the content.
			mFromMargin = mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMargin;
			return false;
		case MotionEvent.ACTION_MOVE:
			return mFromMargin && ev.getX() - mDownX > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (mMenuShowing) {
			if (action == MotionEvent.ACTION_UP && event.getX() >= mContentLayer.getTranslationX()) {
				showContent();
			}
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mFromMargin = mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMargin;
			return mFromMargin;
		}
		if (action == MotionEvent.ACTION_MOVE && mFromMargin && event.getX() - mDownX > mTouchSlop) {
			mFromMargin = false;
			showMenu(true);
		}
		return true;
	}
}

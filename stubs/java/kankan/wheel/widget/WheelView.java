// Stand-in for the kankan android-wheel library's WheelView (not the real library): a small
// working wheel. It shows visibleItems rows around the current item, built from the adapter; a
// vertical drag or fling moves the current item row by row, a tap on a row above or below moves
// to that row, and a cyclic wheel wraps around at both ends.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Built on LinearLayout, with one child view per visible row; the library's WheelView is a View
 * that draws its items itself.
 */
public class WheelView extends LinearLayout {
	private WheelViewAdapter mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private int mTouchSlop;
	private int mMinFlingVelocity;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;
	private VelocityTracker mVelocity;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		buildRows();
	}

	public WheelViewAdapter getViewAdapter() {
		return mAdapter;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		buildRows();
	}

	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		buildRows();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Moves to the item at once (there is no animation) and tells the changing listeners. Out of
	 * range, a cyclic wheel wraps around and another one stops at its first or last item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (mCyclic) {
			index = ((index % count) + count) % count;
		} else {
			// The library's wheel ignores an out-of-range index on a non-cyclic wheel and keeps
			// its current item, where this one clamps.
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		buildRows();
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	/** One row per visible slot; a slot past either end of a non-cyclic wheel stays blank. */
	private void buildRows() {
		removeAllViews();
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		int first = mCurrentItem - mVisibleItems / 2;
		for (int i = first; i < first + mVisibleItems; i++) {
			int index = mCyclic ? ((i % count) + count) % count : i;
			View row;
			if (index >= 0 && index < count) {
				row = mAdapter.getItem(index, null, this);
				row.setAlpha(i == mCurrentItem ? 1f : 0.45f);
			} else {
				row = mAdapter.getItem(0, null, this);
				row.setVisibility(View.INVISIBLE);
			}
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private int rowHeight() {
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			return getChildAt(0).getHeight();
		}
		return Math.max(1, (int) (40 * getResources().getDisplayMetrics().density));
	}

	/** Slot under y, 0 being the top row. */
	private int rowAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getHeight() > 0 && y >= child.getTop() && y < child.getBottom()) {
				return i;
			}
		}
		return (int) (y / rowHeight());
	}

	private void scrollingStarted() {
		for (OnWheelScrollListener listener : mScrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	private void scrollingFinished() {
		for (OnWheelScrollListener listener : mScrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (itemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			mLastY = y;
			mDragging = false;
			mVelocity = VelocityTracker.obtain();
			mVelocity.addMovement(event);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mVelocity != null) {
				mVelocity.addMovement(event);
			}
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
				mDragging = true;
				scrollingStarted();
			}
			if (mDragging) {
				// A finger moving down brings earlier items to the middle.
				int h = rowHeight();
				// The item moves only in whole rows, each time the finger passes another row
				// height; the library's wheel scrolls smoothly by pixels and then settles on the
				// nearest item.
				int steps = (int) ((y - mLastY) / h);
				if (steps != 0) {
					mLastY += steps * h;
					setCurrentItem(mCurrentItem - steps);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mVelocity != null) {
					mVelocity.addMovement(event);
					mVelocity.computeCurrentVelocity(1000);
					float vy = mVelocity.getYVelocity();
					if (Math.abs(vy) > mMinFlingVelocity) {
						// A fling runs on for about a quarter of a second.
						setCurrentItem(mCurrentItem - (int) (vy / 4 / rowHeight()));
					}
				}
				mDragging = false;
				scrollingFinished();
			} else {
				int offset = rowAt(y) - mVisibleItems / 2;
				if (offset != 0) {
					scrollingStarted();
					setCurrentItem(mCurrentItem + offset);
					scrollingFinished();
				}
			}
			recycleVelocity();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				scrollingFinished();
			}
			recycleVelocity();
			break;
		}
		return true;
	}

	private void recycleVelocity() {
		if (mVelocity != null) {
			mVelocity.recycle();
			mVelocity = null;
		}
	}
}

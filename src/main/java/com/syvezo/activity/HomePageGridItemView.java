/*
 * Home-page grid tile that inflates its own layout and has two shapes. Large tiles stack icon and
 * content vertically and are square; small tiles lay them out horizontally and are about half as
 * tall as they are wide. Until setGridType sets a positive type, measuring falls back to normal
 * LinearLayout behaviour.
 */
package com.syvezo.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvezo.xiangtan.R;

public class HomePageGridItemView extends LinearLayout {
	public static final int HOME_PAGE_GRID_ITEM_LARGE = 1;
	public static final int HOME_PAGE_GRID_ITEM_SMALL = 2;

	private ImageView mImageView;
	private LinearLayout mPanelLayout;

	private int mType;
	private int mMargin;
	private int mLargeIconSize;
	private int mSmallIconSize;

	public HomePageGridItemView(Context context) {
		this(context, null);
	}

	public HomePageGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public void setup() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.main_page_grid_item, this, true);
		mPanelLayout = (LinearLayout) findViewById(R.id.panel_content);
		mImageView = (ImageView) findViewById(R.id.icon);
		mMargin = getResources().getDimensionPixelSize(
				R.dimen.home_page_grid_item_margin);
		mLargeIconSize = getResources().getDimensionPixelSize(
				R.dimen.home_page_grid_large_icon_size);
		mSmallIconSize = getResources().getDimensionPixelSize(
				R.dimen.home_page_grid_small_icon_size);
	}

	public void setGridType(int gridType) {
		this.mType = gridType;
		switch (mType) {
		case HOME_PAGE_GRID_ITEM_LARGE:
			mPanelLayout.setOrientation(LinearLayout.VERTICAL);
			mImageView.setMaxHeight(mLargeIconSize);
			mImageView.setMaxWidth(mLargeIconSize);
			break;
		case HOME_PAGE_GRID_ITEM_SMALL:
			mPanelLayout.setOrientation(LinearLayout.HORIZONTAL);
			mImageView.setMaxHeight(mSmallIconSize);
			mImageView.setMaxWidth(mSmallIconSize);
			break;
		// Any other value leaves the layout unchanged; if it is positive, onMeasure still uses the
		// given width and the incoming height size.
		default:
			break;
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mType > 0) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			switch (mType) {
			case HOME_PAGE_GRID_ITEM_LARGE:
				heightSize = widthSize;
				break;
			case HOME_PAGE_GRID_ITEM_SMALL:
				// Example: width 300 and margin 10 give height 145, so two stacked small tiles
				// plus the margin between them match one large tile's 300.
				heightSize = (widthSize - mMargin) / 2;
				break;
			}
			setMeasuredDimension(widthSize, heightSize);
			// Children are measured against the forced height, not the parent's original height
			// spec, so they fill the tile.
			measureChildren(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

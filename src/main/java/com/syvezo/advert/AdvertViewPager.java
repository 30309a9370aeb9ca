/*
 * Compound view that shows advert pages in a ViewPager with a page indicator. It tells the current
 * page when it becomes shown or hidden, through page changes, window visibility and screen on/off
 * events. mCurPosition holds the page last switched on and starts at 0. Until setAdapter is
 * called, those handlers do nothing. On detach, the statistics collected by every page are merged
 * and uploaded.
 */
package com.syvezo.advert;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvezo.advert.model.AdvertBrowseInfo;
import com.syvezo.advert.model.AdvertClickInfo;
import com.syvezo.common.utils.ScreenObserver;
import com.syvezo.common.views.PageIndicator;

public class AdvertViewPager extends LinearLayout implements
        ViewPager.OnPageChangeListener, ScreenObserver.ScreenStateListener {
    private ViewPager mPicPager;
    private AdvertPagerAdapter mAdapter;
    private int mCurPosition;

    private PageIndicator mPageIndicator;

    public AdvertViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.advert_pager_layout,
                this, true);

        mPicPager = (ViewPager) findViewById(R.id.advert_pic_pager);
        mPicPager.setOnPageChangeListener(this);
        mPageIndicator = (PageIndicator) findViewById(R.id.advert_page_indicator);
    }

    public AdvertViewPager(Context context) {
        this(context, null);
    }

    public void setAdapter(AdvertPagerAdapter adapter) {
        this.mAdapter = adapter;
        mPicPager.setAdapter(adapter);
        // The indicator is sized from the adapter's page count; it is moved only in
        // onPageSelected.
        mPageIndicator.init(adapter.getCount(), R.drawable.page_indicator_on,
                R.drawable.page_indicator_off);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Switches the old page off before switching the new one on. Moving from page 0 to 1 turns
     * page 0 off, highlights indicator 1, turns page 1 on and sets mCurPosition to 1. mCurPosition
     * is updated even without an adapter.
     */
    @Override
    public void onPageSelected(int position) {
        if (mAdapter != null) {
            AdvertImageBase imageBase = (AdvertImageBase) mAdapter
                    .getItem(mCurPosition);
            imageBase.onAdvertOff();

            mPageIndicator.showIndex(position);
            imageBase = (AdvertImageBase) mAdapter.getItem(position);
            imageBase.onAdvertOn();
        }
        mCurPosition = position;
    }

    public void setCurrentPage(int item) {
        mPicPager.setCurrentItem(item);
    }

    public int getCurrentPage() {
        return mPicPager.getCurrentItem();
    }

    public int getPageCount() {
        // Throws NullPointerException before setAdapter has been called.
        return mAdapter.getCount();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for screen events only while attached; onDetachedFromWindow removes the
        // listener.
        ScreenObserver.requestScreenStateUpdate(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ScreenObserver.removeScreenStateUpdate(this);
        if (mAdapter == null) {
            return;
        }

        // collect the statistics of all pages and upload them
        AdvertBrowseInfo browseInfo = new AdvertBrowseInfo();
        AdvertClickInfo clickInfo = new AdvertClickInfo();
        // getItem creates any page not built yet, so every page contributes. Each page's three
        // lists are appended together, so the merged lists keep the same order relative to one
        // another.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AdvertImageBase advertBase = (AdvertImageBase) mAdapter.getItem(i);
            browseInfo.ads.addAll(advertBase.mBrowseInfo.ads);
            browseInfo.statTimes.addAll(advertBase.mBrowseInfo.statTimes);
            browseInfo.durations.addAll(advertBase.mBrowseInfo.durations);

            clickInfo.ads.addAll(advertBase.mClickInfo.ads);
            clickInfo.statTimes.addAll(advertBase.mClickInfo.statTimes);
            clickInfo.nums.addAll(advertBase.mClickInfo.nums);
        }
        // Uploads only non-empty statistics, asynchronously and with no callback, so the results
        // are ignored.
        if (clickInfo.ads.size() > 0) {
            AdvertManager.uploadAdvertClickStats(clickInfo, null);
        }
        if (browseInfo.ads.size() > 0) {
            AdvertManager.uploadAdvertBrowseStats(browseInfo, null);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (mAdapter != null) {
            AdvertImageBase imageBase = (AdvertImageBase) mAdapter
                    .getItem(mCurPosition);
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, switches the current
            // page off.
            if (visibility == View.VISIBLE) {
                imageBase.onAdvertOn();
            } else {
                imageBase.onAdvertOff();
            }
        }
    }

    @Override
    public void onScreenOn() {
        // Checks the window's visibility so that turning the screen on does not restart an advert
        // whose window is hidden.
        if (mAdapter != null && getWindowVisibility() == View.VISIBLE) {
            AdvertImageBase imageBase = (AdvertImageBase) mAdapter
                    .getItem(mCurPosition);
            imageBase.onAdvertOn();
        }

    }

    @Override
    public void onScreenOff() {
        if (mAdapter != null && getWindowVisibility() == View.VISIBLE) {
            AdvertImageBase imageBase = (AdvertImageBase) mAdapter
                    .getItem(mCurPosition);
            imageBase.onAdvertOff();
        }
    }
}

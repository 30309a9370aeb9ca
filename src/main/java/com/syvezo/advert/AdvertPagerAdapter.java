/*
 * Supplies a ViewPager with a fixed number of advert pages. Each page is an AdvertImageBase built
 * from a caller-supplied image resource and, where one is available, an advert picked at random
 * from the database for the given position. Pages are created lazily and cached by index, so every
 * later request for an index returns the same view.
 */
package com.syvezo.advert;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.syvezo.advert.model.AdvertInfo;

import java.util.List;

public class AdvertPagerAdapter extends PagerAdapter {
    private SparseArray<View> mViews = new SparseArray<View>();
    private Context mContext;
    private int mPageCount;
    private String mPosition;
    private List<AdvertInfo> mAdvertList;
    private int[] mImages;

    public AdvertPagerAdapter(Context context, String position, int pages,
            int[] images) {
        this.mContext = context;
        this.mPosition = position;
        this.mPageCount = pages;
        this.mImages = images;

        // The database query runs once, on the constructing thread, and may return fewer adverts
        // than pages.
        mAdvertList = AdvertManager.queryAdvertRandom(mPosition, pages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = getItem(position);
        ((ViewPager) container).addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is removed from the container but stays in the cache, so instantiateItem adds
        // the same instance back later.
        container.removeView(mViews.get(position));
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * mImages needs at least getCount() entries. Pages beyond the advert list get a null advert:
     * with 4 pages and 2 adverts, pages 2 and 3 have none.
     */
    public View getItem(int position) {
        View cur = null;
        if (mViews.indexOfKey(position) > -1) {
            cur = mViews.get(position);
        } else {
            AdvertInfo advertInfo = null;
            if(position < mAdvertList.size()) {
                advertInfo = mAdvertList.get(position);
            }
            cur = new AdvertImageBase(this.mContext,
                    mImages[position], advertInfo);
            mViews.put(position, cur);
        }
        return cur;
    }
}

/*
 * Shows one carousel advert and keeps its own browse and click statistics in mBrowseInfo and
 * mClickInfo. Each onAdvertOn/onAdvertOff pair adds one browse entry. Without an advert nothing is
 * recorded.
 */
package com.syvezo.advert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syvezo.advert.model.AdvertBrowseInfo;
import com.syvezo.advert.model.AdvertClickInfo;
import com.syvezo.advert.model.AdvertInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 轮播中的一页广告：有广告时显示广告图片并记录浏览（开始时间、时长）和点击（次数），
 * 点击打开广告链接；没有广告时只显示本地图片，不做记录。
 */
public class AdvertImageBase extends ImageView implements View.OnClickListener {
	AdvertBrowseInfo mBrowseInfo = new AdvertBrowseInfo();
	AdvertClickInfo mClickInfo = new AdvertClickInfo();

	private AdvertInfo mAdvert;
	/** 本次显示的开始时间，0表示未显示 */
	private long mShowTime = 0;

	public AdvertImageBase(Context context, int imageResId, AdvertInfo info) {
		super(context);
		mAdvert = info;
		setScaleType(ScaleType.FIT_XY);
		// The local image shows first and stays as the loader's stub until the remote image
		// arrives.
		setImageResource(imageResId);
		if (info != null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(imageResId).cacheInMemory().cacheOnDisc().build();
			ImageLoader.getInstance().displayImage(info.getImageUrl(), this, options);
			// The view reacts to clicks only when an advert is present.
			setOnClickListener(this);
		}
	}

	public void onAdvertOn() {
		if (mAdvert != null && mShowTime == 0) {
			mShowTime = System.currentTimeMillis();
		}
	}

	public void onAdvertOff() {
		if (mShowTime != 0) {
			mBrowseInfo.ads.add(mAdvert.getId());
			mBrowseInfo.statTimes.add(mShowTime);
			// e.g. shown at 1000 ms and hidden at 4500 ms records a 3500 ms duration.
			mBrowseInfo.durations.add(System.currentTimeMillis() - mShowTime);
			mShowTime = 0;
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are kept as one entry: the first adds id, time and count 1, and later ones only
		// raise the count, so three clicks give nums [3] with the first click's time.
		if (mClickInfo.ads.isEmpty()) {
			mClickInfo.ads.add(mAdvert.getId());
			mClickInfo.statTimes.add(System.currentTimeMillis());
			mClickInfo.nums.add(1);
		} else {
			mClickInfo.nums.set(0, mClickInfo.nums.get(0) + 1);
		}
		if (!TextUtils.isEmpty(mAdvert.getLinkUrl())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdvert.getLinkUrl()));
			// Needed to start an activity from a context that may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}
}

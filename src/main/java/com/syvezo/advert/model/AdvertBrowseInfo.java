/*
 * Groups a device id, taken from Utils at construction, with lists of advert ids, browse start
 * times and browse durations, each starting empty.
 */
package com.syvezo.advert.model;

import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdvertBrowseInfo {
	public String udid;
	/** 广告id列表 */
	public List<String> ads;
	/** 开始浏览时间列表 */
	public List<Long> statTimes;
	/** 浏览时长列表 */
	public List<Long> durations;
	
	public AdvertBrowseInfo() {
		udid = Utils.getDeviceId();
		ads = new ArrayList<String>();
		statTimes = new ArrayList<Long>();
		durations = new ArrayList<Long>();
	}
}

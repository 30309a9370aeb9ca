/*
 * Groups a device id, read from Utils at construction, with lists of advert ids, click times and
 * click counts, all starting empty.
 */
package com.syvezo.advert.model;

import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdvertClickInfo {
	public String udid;
	/** 广告id列表 */
	public List<String> ads;
	/** 点击时间列表 */
	public List<Long> statTimes;
	/** 点击次数列表 */
	public List<Integer> nums;
	
	public AdvertClickInfo() {
		udid = Utils.getDeviceId();
		ads = new ArrayList<String>();
		statTimes = new ArrayList<Long>();
		nums = new ArrayList<Integer>();
	}
}

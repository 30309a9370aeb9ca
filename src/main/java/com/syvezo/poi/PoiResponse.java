/*
 * All fields are public and unchecked, and results can be shorter than total because total counts
 * matches across all pages.
 */
package com.syvezo.poi;

import java.util.List;

/**
 * 百度地点检索(place/v2/search)的应答：status 为 0 表示成功，total 为符合条件的地点总数，results 为本页地点。
 */
public class PoiResponse {
	public int status;
	public String message;
	public int total;
	public List<PoiInfo> results;
}

/*
 * Paging metadata. totalNum counts records across all pages, not just the current page.
 */
package com.syvezo.common.net.http.model;

/**
 * 分页信息
 */
public class PageParam {

	/** 记录总数 */
	private long totalNum;

	public long getTotalNum() {
		return totalNum;
	}
}

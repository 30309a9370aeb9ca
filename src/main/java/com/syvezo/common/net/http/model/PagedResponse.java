/*
 * Paged reply pairing the current page's records with its PageParam; the overall total comes from
 * getPageParam, not from result.size().
 */
package com.syvezo.common.net.http.model;

import java.util.List;

/**
 * 分页应答：本页记录和分页信息
 */
public class PagedResponse<T> {

	private List<T> result;

	private PageParam pageParam;

	public List<T> getResult() {
		return result;
	}

	public PageParam getPageParam() {
		return pageParam;
	}
}

/*
 * Wraps the list of nearby taxis. The list is null, not empty, if it is never set.
 */
package com.syvezo.taxi.passenger.protocol;

import com.syvezo.taxi.passenger.domain.TaxiStateInfo;

import java.util.List;

/**
 * 附近空车查询结果
 */
public class SearchTaxiResponse {
	private List<TaxiStateInfo> list;

	public List<TaxiStateInfo> getList() {
		return list;
	}
}

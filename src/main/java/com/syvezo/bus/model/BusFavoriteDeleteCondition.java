/*
 * Carries the favorite ids for one batch delete; the given list is kept as is, not copied.
 */
package com.syvezo.bus.model;

import java.util.List;

/**
 * 批量删除收藏的条件
 */
public class BusFavoriteDeleteCondition {
	private List<String> favoriteIds;

	public BusFavoriteDeleteCondition(List<String> favoriteIds) {
		this.favoriteIds = favoriteIds;
	}
}

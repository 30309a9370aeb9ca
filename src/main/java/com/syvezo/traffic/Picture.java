/*
 * Holds only a picture id, boxed so that a missing id reads null.
 */
package com.syvezo.traffic;

/**
 * 路况爆料图片（上传应答与爆料的图片列表项）
 */
public class Picture {

	private Integer id;

	public Integer getId() {
		return id;
	}
}

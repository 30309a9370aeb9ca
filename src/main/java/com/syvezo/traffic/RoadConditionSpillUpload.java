/*
 * A write-only body: a caller sets the area, title, text, publisher and the ids of pictures
 * uploaded beforehand, and nothing here reads them back. Boxed types leave unset values null.
 */
package com.syvezo.traffic;

import java.util.List;

/**
 * 提交路况爆料的请求体
 */
public class RoadConditionSpillUpload {

	/** 城市区域Id **/
	private Integer area;

	private String title;

	private String content;

	private String publisher;

	/** 已上传图片的id **/
	private List<Integer> picsIds;

	public void setArea(Integer area) {
		this.area = area;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setPicsIds(List<Integer> picsIds) {
		this.picsIds = picsIds;
	}
}

/*
 * A complaint to send, holding the user, city area, position, line, bus and text, all given to the
 * constructor; it has no getters.
 */
package com.syvezo.bus.model;

/**
 * 公交投诉（线路数据有误等）
 */
public class BusComplaint {
	private String userId;
	private Integer area;
	private double lng;
	private double lat;
	private String buslineId;
	private String busId;
	private String content;

	public BusComplaint(String userId, Integer area, double lng, double lat,
			String buslineId, String busId, String content) {
		this.userId = userId;
		this.area = area;
		this.lng = lng;
		this.lat = lat;
		this.buslineId = buslineId;
		this.busId = busId;
		this.content = content;
	}
}

/*
 * A fixed serialVersionUID keeps saved or passed copies readable while the fields stay compatible.
 * Name and code can be read back; pinyin and short name can only be set.
 */
package com.syvezo.train;

import java.io.Serializable;

/**
 * 火车站：名称、电报码（如 BJP）、拼音与简拼，取自车站名表的一项。
 */
public class TrainStation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stationName;
	private String stationCode;
	private String pinyin;
	private String shortName;

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationCode() {
		return stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
}

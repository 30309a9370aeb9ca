/*
 * Serializable so FlightTicketActivity can receive it as an intent extra. id is the code sent to
 * the flight query and name is shown in the route title. airport has a setter but no getter.
 */
package com.syvezo.flight;

import java.io.Serializable;

/**
 * 机票城市：城市代码（查询航班时发送）、名称、拼音与机场代码，取自 R.xml.city。
 */
public class FlightCity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String pinyin;
	private String airport;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setAirport(String airport) {
		this.airport = airport;
	}
}

/*
 * Copies the vehicle number, driver name and phone from a call result when built; the status and
 * position are dropped. The fixed serialVersionUID keeps saved records readable as long as the
 * fields stay compatible.
 */
package com.syvezo.taxi.passenger.domain;

import java.io.Serializable;

/**
 * 出租车信息（应答的车辆和司机），随叫车记录序列化保存。
 */
public class TaxiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vehNo;
	private String driverName;
	private String phone;

	public TaxiInfo(CallTaxiResult result) {
		this.vehNo = result.getVehNo();
		this.driverName = result.getDriverName();
		this.phone = result.getPhone();
	}

	public String getVehNo() {
		return vehNo;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getPhone() {
		return phone;
	}
}

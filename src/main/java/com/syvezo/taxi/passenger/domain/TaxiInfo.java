package com.syvezo.taxi.passenger.domain;

import java.io.Serializable;

/**
 * 出租车信息（应答的车辆和司机），随叫车记录序列化保存。
 * 叫车界面所用的构造方法和字段由出租车模块补全。
 */
public class TaxiInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}

package com.syvezo.advert.model;

/**
 * 上传给广告服务器的设备信息
 */
public class DeviceInfo {
	/** 城市区号 */
	public Integer area;
	/** 设备id */
	public String udid;
	/** 厂商 */
	public String vendor;
	/** 型号 */
	public String model;
	/** 系统类型，2为android */
	public int os;
	/** 系统软件版本 */
	public String version;
	/** 运营商 */
	public String isp;
}

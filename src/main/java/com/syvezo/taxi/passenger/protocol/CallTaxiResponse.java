/*
 * Read-only result of placing a call. An unset success reads false and an unset order id reads 0.
 */
package com.syvezo.taxi.passenger.protocol;

/**
 * 叫车结果：是否成功、失败原因、订单号
 */
public class CallTaxiResponse {
	private boolean success;
	private String msg;
	private long orderId;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public long getOrderId() {
		return orderId;
	}
}

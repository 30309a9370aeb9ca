/*
 * Holds one flag, which reads false if it is never written.
 */
package com.syvezo.taxi.passenger.protocol;

/**
 * 取消订单结果
 */
public class CancelTaxiResponse {
	private boolean result;

	public boolean getResult() {
		return result;
	}
}

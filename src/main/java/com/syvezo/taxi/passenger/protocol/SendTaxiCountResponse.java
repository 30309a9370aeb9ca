/*
 * Holds one count, which reads 0 when it is never set.
 */
package com.syvezo.taxi.passenger.protocol;

/**
 * 订单已派发的车辆数
 */
public class SendTaxiCountResponse {
	private int count;

	public int getCount() {
		return count;
	}
}

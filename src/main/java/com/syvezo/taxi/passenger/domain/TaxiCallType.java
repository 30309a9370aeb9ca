package com.syvezo.taxi.passenger.domain;

/**
 * Byte codes for an immediate call (0) and a booked call (1).
 */
public class TaxiCallType {
	public static final byte IMMEDIATELY_CALL = (byte) 0;
	public static final byte APPOINMENT_CALL = (byte) 1;
}

/*
 * Byte codes for the two call types: immediate 0, appointment 1.
 */
package com.syvezo.taxi.passenger.domain;

public class TaxiCallType {
	public static final byte IMMEDIATELY_CALL = 0;
	public static final byte APPOINTMENT_CALL = 1;
}

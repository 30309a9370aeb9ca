/*
 * Shared constants for the NFC app: names of backend request actions, transaction-type strings and
 * service codes, keys for location data, a post-server code, and two mutable static fields that
 * act as process-wide state.
 */
package com.midario.nfc.common;

import android.nfc.NfcAdapter;

public class Constants {
	/**
	 * Server action names ending in .do, transaction-type labels and the service codes for
	 * transfer and repayment.
	 */
	public class RE{
		public static final String Do_NfcPayment = "nfcPayment.do";
		public static final String Do_NfcLoadResult = "nfcLoadResult.do";
		public static final String Do_GetBINInfo = "getBINInfo20.do";
		public static final String Do_SubatmQueryFee = "subatmQueryFee20.do";
		
		public static final String TransType_Load = "Load.APReq";
		public static final String TransType_BalanceEnquiry = "BalanceEnquiry.APReq";
		public static final String TransType_PurchaseAdvice = "PurchaseAdvice.APReq";
		public static final String TransType_Purchase = "Purchase";
		
		//转账
		public static final String ServiceInfo_Transfer = "PAZZ01";
		//还款
		public static final String ServiceInfo_Repayment = "PA08000";
	}
	
	public class GPS{
		public static final String KEY_LATITUDE = "latitude";
		public static final String KEY_LONGTITUDE = "longtitude";
		public static final String KEY_ADDRESS = "address";
		public static final String KEY_LOCATION = "location";
	}
	
	/**
	 * Same byte value, 0x1E, as POSTSERVER.NFC.
	 */
	public static final byte MPOST = (byte)30;
	public static final String MSERVER = "";
	
	/**
	 * A mutable global that stays null until some code assigns it, so readers must handle null.
	 */
	public static NfcAdapter NFCAdapter = null;
	
	/**
	 * A mutable flag that starts false.
	 */
	public static boolean IsTest = false;
}

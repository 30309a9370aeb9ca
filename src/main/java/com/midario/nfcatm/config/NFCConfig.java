/*
 * Holds the process-wide connection settings for the NFC payment client as mutable static fields.
 * Two of them, the server host and the public key, can be overridden through system properties.
 * TestEnv bundles a server, port, version and channel for each target environment, and ENV selects
 * PRODUCT.
 */
package com.midario.nfcatm.config;

import com.midario.nfc.common.Constants;

public class NFCConfig {
	public static final String DESKEY = "DES_KEY_PLACEHOLDER";
	/**
	 * Falls back to the built-in host only when the system property waybook.nfc_server is not set
	 * at startup.
	 */
	public static String APPSERVER = System.getProperty("waybook.nfc_server", "pay-app.example");
	public static String APPPAYSERVER = "http://203.0.113.10:80/hpSft/";
	public static String APPPAYSERVER_RESULT = "http://pay-result.example/pgw/";
	public static String CHANNEL = "PPK.C";
	public static String HPVIRSION = "3.5";
	public static String testerCsn = "";
	/**
	 * Declared after APPSERVER, CHANNEL and HPVIRSION so that PRODUCT, built during this class's
	 * own initialization, reads their assigned values.
	 */
	public static TestEnv ENV = TestEnv.PRODUCT;
	public static String PUBLICKEY = System.getProperty("waybook.nfc_public_key", "9411bb0a7ad5cf33dbd9ba51a5feedabca6e9874042bac5b2273173c6f2e914e97df6b2c19f91abe2ef767c8ca3204caa29831e9c7c2dc0a0f35c31c9cce37fe8d3fb2ac9c4296e14104b27cef1a47db218bb213b880617f8e449d0f0310dc89627e695114fb197184afa415903be9e92a3b39b553ae078dc42946c81ab06105");
	public static String PUBLICEXP = "10001";

	public static enum TestEnv {
		/**
		 * Integer.getInteger returns the default 443 when waybook.nfc_port is absent or not a
		 * valid integer, so the port is never null here.
		 */
		PRODUCT(APPSERVER, Integer.getInteger("waybook.nfc_port", 443), HPVIRSION, CHANNEL, "", false, true),
		
		PRE_PRODUCT("10.48.192.19", 80, HPVIRSION, CHANNEL, "", false, true), 
		TEST_PRODUCT( "10.48.171.117", 8080, HPVIRSION, CHANNEL, "", false, true), 
		SAFE_PRODUCT("10.48.171.234", 8080, HPVIRSION, CHANNEL, "", false,true), 
		OTHER_PRODUCT("10.48.171.106", 8080, HPVIRSION, CHANNEL, "", false,true);

		/**
		 * The initializer is overwritten in the constructor with Constants.IsTest, so each
		 * constant logs exactly when the test flag is on.
		 */
		public boolean ISPRINTLOG = false;
		public String SERVER;
		public int PORT;
		public String HPV;
		public String CHAN;
		public String CSN;
		public boolean CANSET;
		public boolean SWIPERCSN;
		public boolean BALANCE_ENQUIRE_UP;

		TestEnv(String server, int port, String hpversion, String channel,
				String csn, boolean canSet, boolean useSwiperCsn) {
			this.SERVER = server;
			this.PORT = port;
			this.HPV = hpversion;
			this.CHAN = channel;
			this.CSN = csn;
			this.CANSET = canSet;
			this.SWIPERCSN = useSwiperCsn;
			this.BALANCE_ENQUIRE_UP = false;
			this.ISPRINTLOG = Constants.IsTest;
		}
	}
}

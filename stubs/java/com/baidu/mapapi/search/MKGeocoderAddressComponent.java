package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu Map SDK 2.x MKGeocoderAddressComponent (not the real SDK): the parts of
 * a reverse-geocoded address.
 */
public class MKGeocoderAddressComponent {
	public String province;
	public String city;
	public String district;
	public String street;
	public String streetNumber;
}

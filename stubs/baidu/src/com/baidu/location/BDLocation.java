// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.location;

/** 一次定位结果 */
public class BDLocation {
	private double latitude, longitude;
	private String addrStr, city;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}
}

// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.platform.comapi.basestruct;

/** 经纬度(乘以 1E6 的整数) */
public class GeoPoint {
	private final int latE6, lonE6;

	public GeoPoint(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lonE6;
	}
}

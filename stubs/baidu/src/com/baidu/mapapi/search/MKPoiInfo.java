// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

public class MKPoiInfo {
	public String name, address, city;
}

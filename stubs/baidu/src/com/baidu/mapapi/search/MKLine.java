// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

/** 公交方案中的一段线路 */
public class MKLine {
	private String title;
	private int numViaStops;
	private MKPoiInfo getOnStop, getOffStop;

	public String getTitle() {
		return title;
	}

	public int getNumViaStops() {
		return numViaStops;
	}

	public MKPoiInfo getGetOnStop() {
		return getOnStop;
	}

	public MKPoiInfo getGetOffStop() {
		return getOffStop;
	}
}

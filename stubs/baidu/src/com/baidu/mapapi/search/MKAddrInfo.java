// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

/** (反)地理编码结果 */
public class MKAddrInfo {
	public static final int MK_GEOCODE = 0, MK_REVERSEGEOCODE = 1;
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public ArrayList<MKPoiInfo> poiList;
}

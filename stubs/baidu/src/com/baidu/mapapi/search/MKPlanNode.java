// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** 路线起点/终点 */
public class MKPlanNode {
	public GeoPoint pt;
}

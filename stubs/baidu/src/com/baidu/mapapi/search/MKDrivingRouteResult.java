// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKDrivingRouteResult {
	private final ArrayList<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int i) {
		return plans.get(i);
	}
}

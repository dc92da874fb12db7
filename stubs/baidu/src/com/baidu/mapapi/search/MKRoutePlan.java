// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import java.util.ArrayList;

/** 驾车/步行方案 */
public class MKRoutePlan {
	private final ArrayList<MKRoute> routes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int i) {
		return routes.get(i);
	}
}

// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import java.util.ArrayList;

/** 一个公交方案: 若干条线路与总距离(米) */
public class MKTransitRoutePlan {
	private final ArrayList<MKLine> lines = new ArrayList<MKLine>();
	private int distance;

	public int getNumLines() {
		return lines.size();
	}

	public MKLine getLine(int i) {
		return lines.get(i);
	}

	public int getDistance() {
		return distance;
	}
}

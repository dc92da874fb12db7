// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi;

import android.content.Context;

/** 地图引擎; 替身无需密钥与引擎, 各方法不做事 */
public class BMapManager {
	public BMapManager(Context context) {
	}

	public void init(String key, Object generalListener) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}

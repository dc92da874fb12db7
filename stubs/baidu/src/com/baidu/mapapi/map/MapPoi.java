// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.map;

public class MapPoi {
}

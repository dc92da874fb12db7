// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检索: 地址即坐标文字 "纬度,经度"; (反)地理编码由坐标直接算出, 路线检索一律回报无结果.
 * 结果像真 SDK 一样在主线程异步回调.
 */
public class MKSearch {
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final Pattern COORDS = Pattern.compile("(-?\\d+(?:\\.\\d+)?)[^\\d-]+(-?\\d+(?:\\.\\d+)?)");
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	public void reverseGeocode(GeoPoint pt) {
		MKAddrInfo info = new MKAddrInfo();
		info.type = MKAddrInfo.MK_REVERSEGEOCODE;
		info.geoPt = pt;
		info.strAddr = String.format(Locale.US, "%.6f,%.6f", pt.getLatitudeE6() / 1E6, pt.getLongitudeE6() / 1E6);
		handler.post(() -> listener.onGetAddrResult(info, 0));
	}

	public void geocode(String address, String city) {
		Matcher m = COORDS.matcher(address);
		if (!m.find()) {
			handler.post(() -> listener.onGetAddrResult(null, ERROR_RESULT_NOT_FOUND));
			return;
		}
		MKAddrInfo info = new MKAddrInfo();
		info.type = MKAddrInfo.MK_GEOCODE;
		info.geoPt = new GeoPoint((int) (Double.parseDouble(m.group(1)) * 1E6), (int) (Double.parseDouble(m.group(2)) * 1E6));
		info.strAddr = address;
		handler.post(() -> listener.onGetAddrResult(info, 0));
	}

	public void setTransitPolicy(int policy) {
	}

	public void transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		handler.post(() -> listener.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND));
	}

	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(() -> listener.onGetDrivingRouteResult(null, ERROR_RESULT_NOT_FOUND));
	}

	public void walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(() -> listener.onGetWalkingRouteResult(null, ERROR_RESULT_NOT_FOUND));
	}

	/** 取消未回调的结果 */
	public void destory() {
		handler.removeCallbacksAndMessages(null);
	}
}

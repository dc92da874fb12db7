// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** 改变 MapView 的中心与缩放; animateTo 移到新位置后通知 onMapMoveFinish */
public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint pt) {
		view.center = pt;
	}

	public void setZoom(int zoom) {
		view.zoom = Math.max(3, Math.min(view.getMaxZoomLevel(), zoom));
	}

	public void animateTo(GeoPoint pt) {
		if (pt.getLatitudeE6() == view.center.getLatitudeE6() && pt.getLongitudeE6() == view.center.getLongitudeE6())
			return;
		view.center = pt;
		if (view.listener != null)
			view.post(() -> view.listener.onMapMoveFinish());
	}
}

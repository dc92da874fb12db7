// Stand-in for the Baidu map SDK, used by LocationMapActivity.
package com.baidu.location;

/** 定位客户端; LocationMapActivity 从不创建它, 只会注销监听 */
public class LocationClient {
	public void unRegisterLocationListener(BDLocationListener listener) {
	}
}

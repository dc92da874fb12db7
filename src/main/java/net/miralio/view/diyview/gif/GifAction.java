package net.miralio.view.diyview.gif;

/**
 * GIF 解析回调
 */

public interface GifAction {
	/**
	 * 普通的解析GIF 
	 * @param parseStatus 是否解析成功
	 * @param frameIndex 第几帧
	 */
	public void parseOk(boolean parseStatus, int frameIndex);
	
}

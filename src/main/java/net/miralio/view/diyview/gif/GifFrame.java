/*
 * Holds one decoded GIF frame, its delay and a link to the following frame.
 */
package net.miralio.view.diyview.gif;

import android.graphics.Bitmap;

public class GifFrame {
	public int delay; // 延时播放时间
	public Bitmap image; // 帧对应的图片	
	public GifFrame nextFrame = null;	
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}
}

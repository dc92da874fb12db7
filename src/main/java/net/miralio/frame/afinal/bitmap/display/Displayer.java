/*
 * Contract for putting a bitmap into an ImageView, with display settings after a load succeeds or
 * directly after it fails.
 */
package net.miralio.frame.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

import net.miralio.frame.afinal.bitmap.core.BitmapDisplayConfig;

public interface Displayer {

	/**
	 * 加载完图片后显示
	 */
	public void loadCompletedisplay(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config);

	/**
	 * 加载失败后显示
	 */
	public void loadFailDisplay(ImageView imageView, Bitmap bitmap);
}

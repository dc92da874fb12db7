package net.miralio.frame.afinal.bitmap.core;

import android.graphics.Bitmap;
import android.view.animation.Animation;

/**
 * 显示配置: 占位图、失败图与显示动画
 */
public class BitmapDisplayConfig {

	/** 0: 播放 getAnimation(); 1: 从加载图渐变; 2: 直接显示 */
	private int animationType = 2;
	private Animation animation;
	private Bitmap loadingBitmap;
	private Bitmap loadfailBitmap;

	public int getAnimationType() {
		return animationType;
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public Animation getAnimation() {
		return animation;
	}

	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}

	public void setLoadingBitmap(Bitmap loadingBitmap) {
		this.loadingBitmap = loadingBitmap;
	}

	public Bitmap getLoadfailBitmap() {
		return loadfailBitmap;
	}

	public void setLoadfailBitmap(Bitmap loadfailBitmap) {
		this.loadfailBitmap = loadfailBitmap;
	}
}

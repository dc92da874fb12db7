/*
 * Shows a loaded bitmap in an ImageView in a way chosen by the config's animation type, and shows
 * a failure bitmap directly; each private helper sets the image itself.
 */
package net.miralio.frame.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.miralio.frame.afinal.bitmap.core.BitmapDisplayConfig;

public class SimpleDisplayer implements Displayer {
	@Override
	public void loadCompletedisplay(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config) {
		// Type 0 plays the config's Animation, 1 cross-fades from the loading bitmap, and 2 sets
		// the image plainly; any other value returns without touching the ImageView.
		switch (config.getAnimationType()) {
		case 0:
			animationDisplay(imageView, bitmap, config.getAnimation());
			break;
		case 1:
			fadeInDisplay(imageView, bitmap, config);
			break;
		case 2:
			nomalDisplay(imageView, bitmap);
			break;
		default:
			break;
		}
	}

	@Override
	public void loadFailDisplay(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	private void fadeInDisplay(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config) {
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new BitmapDrawable(imageView.getResources(), config.getLoadingBitmap()),
				new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(td);
		// Fades over 500 milliseconds from the loading-bitmap layer to the loaded one.
		td.startTransition(500);
	}

	private void animationDisplay(ImageView imageView, Bitmap bitmap, Animation animation) {
		// Resetting the start time to now makes a reused Animation play from its beginning.
		animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
		imageView.setImageBitmap(bitmap);
		imageView.startAnimation(animation);
	}

	private void nomalDisplay(ImageView imageView, Bitmap bitmap) {
		imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
	}

}

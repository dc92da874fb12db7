/*
 * Shows one image full screen, picked by the "path" intent extra. Paths ending in ".gif" play in a
 * GifView; any other file is decoded on a worker thread at screen size and then handed to
 * ImageControl, which takes the touch gestures forwarded from onTouchEvent. A drawable left in
 * mApp.tempDrawable is shown at once while decoding runs, and it is cleared in onDestroy.
 * ImageControl ends the screen through the AfterListener installed in loadImage.
 */
package net.miralio.view.info;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.miralio.R;
import net.miralio.frame.afinal.bitmap.core.BitmapDecoder;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.ImageControl;
import net.miralio.view.diyview.gif.GifView;

public class InfoLookPhotoActivity extends BaseActivity {

	private ImageControl imageView;
	private ImageView failView;
	private ProgressBar loadingBar;
	private GifView gifView;
	
	private String path;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_look_photo_layout);
		
		//初始化布局
		imageView = (ImageControl)findViewById(R.id.look_photo_layout_image);
		failView = (ImageView)findViewById(R.id.look_photo_layout_failView);
		loadingBar = (ProgressBar)findViewById(R.id.look_photo_layout_loadding);
		gifView = (GifView)findViewById(R.id.look_photo_layout_gifimage);
		
		// Shows the shared drawable straight away, so the screen is not blank while the full file
		// decodes.
		if(mApp.tempDrawable != null){
			imageView.setImageDrawable(mApp.tempDrawable);
		}
		
		path = getIntent().getStringExtra("path"); 
		
		// The match is case-sensitive, so "a.GIF" is not played as a GIF and goes through
		// loadImage instead.
		if(path.endsWith(".gif")){
			imageView.setVisibility(View.GONE);
			gifView.setVisibility(View.VISIBLE);
			gifView.setGifImage(path);
			gifView.setGifImageType(GifView.GifImageType.SYNC_DECODER);
		}else{
			loadImage();
		}
	}
	
	private void loadImage(){
		// The listener is set before decoding starts, so it is already in place whatever
		// ImageControl does once it has an image.
		imageView.listener = new ImageControl.AfterListener() {
			@Override
			public void doAfter() {
				finish();
				//退出动画结束后关闭Activity，设置默认退出动画
				overridePendingTransition(R.anim.activity_start,R.anim.small_to_big);
			}
		};
		
		if(path!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread so reading the file does not block the UI, and
					// passes the screen width and height from mApp as the target size.
					final Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFile(path, mApp.screenW, mApp.screenH);
					// View calls must run on the UI thread, so the result is posted back before it
					// touches imageView or failView.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A null bitmap means decoding failed, and failView is shown in place
							// of the image.
							if(bitmap != null){
								imageView.setImageBitmap(bitmap);
								init();
							}else{
								failView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Called only after setImageBitmap, so when the drawing cache is null the drawable is the
	 * BitmapDrawable just set, and the cast holds. The viewport is the screen minus the status
	 * bar: a 1080x1920 screen with a 72-pixel bar gives 1080x1848.
	 */
	private void init(){
		Bitmap bmp = null;
		if (imageView.getDrawingCache() != null) {// 获取当前的图片
			bmp = Bitmap.createBitmap(imageView.getDrawingCache());
		} else {
			bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		}
		int statusHeight = ViewUtil.getStatusHeight(this);
		int imageWidth = getWindowManager().getDefaultDisplay().getWidth();// 取屏幕宽度
		int imageHeight = getWindowManager().getDefaultDisplay().getHeight() - statusHeight;// 取屏幕高度
		if (bmp != null) {
			// The callback is empty, so the isNormalStatus value that ImageControl reports is
			// ignored.
			imageView.imageInit(bmp, imageWidth, imageHeight, statusHeight,new ImageControl.ICustomMethod() {
				@Override
				public void customMethod(Boolean isNormalStatus) {
				}
			});
		} else {
			Toast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!path.endsWith(".gif")){
			// Masking removes the pointer-index bits, so a second finger's down event (0x0105 &
			// 0xff = 5) matches ACTION_POINTER_DOWN.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				imageView.mouseDown(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				imageView.mousePointDown(event);
				break;
			case MotionEvent.ACTION_UP:
				imageView.mouseUp();
				break;
			case MotionEvent.ACTION_MOVE:
				imageView.mouseMove(event);
				break;

			}
		}else{
			// For a GIF no gestures apply, and any finger lift closes the screen.
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				this.finish();
		}
		return super.onTouchEvent(event);
	};
	
	@Override
	protected void onDestroy() {
		// Clears the shared drawable so the next viewer does not start with this image.
		if(mApp != null)
			mApp.tempDrawable = null;
		gifView.free();// 释放GifView对象
		super.onDestroy();
	}
	

}

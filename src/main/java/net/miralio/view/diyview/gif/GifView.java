package net.miralio.view.diyview.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放本地 GIF 图片的控件(用 android.graphics.Movie 解码), 按视图大小居中等比缩放
 */
public class GifView extends View {

	/** 解码方式: SYNC_DECODER 为边解码边显示 */
	public enum GifImageType {
		SYNC_DECODER
	}

	private Movie movie;
	private long startTime;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifImage(String localPath) {
		movie = Movie.decodeFile(localPath);
		startTime = 0;
		invalidate();
	}

	/** Movie 一次解码完成后即逐帧播放, 各解码方式效果相同 */
	public void setGifImageType(GifImageType type) {
	}

	/** 停止播放并释放 */
	public void free() {
		movie = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null || movie.width() == 0 || movie.height() == 0)
			return;
		long now = SystemClock.uptimeMillis();
		if (startTime == 0)
			startTime = now;
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		invalidate();
	}
}

package net.miralio.frame.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.miralio.R;

/**
 * 覆盖在相机预览上的取景框: 框外半透明遮罩, 四角标记与上下移动的扫描线
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor;
	private int laserOffset;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight(), size = Math.min(w, h) * 3 / 5;
		int left = (w - size) / 2, top = (h - size) / 2, right = left + size, bottom = top + size;
		paint.setColor(maskColor);
		canvas.drawRect(0, 0, w, top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, w, bottom, paint);
		canvas.drawRect(0, bottom, w, h, paint);

		paint.setColor(Color.GREEN);
		int len = size / 10, th = 6;
		canvas.drawRect(left, top, left + len, top + th, paint);
		canvas.drawRect(left, top, left + th, top + len, paint);
		canvas.drawRect(right - len, top, right, top + th, paint);
		canvas.drawRect(right - th, top, right, top + len, paint);
		canvas.drawRect(left, bottom - th, left + len, bottom, paint);
		canvas.drawRect(left, bottom - len, left + th, bottom, paint);
		canvas.drawRect(right - len, bottom - th, right, bottom, paint);
		canvas.drawRect(right - th, bottom - len, right, bottom, paint);

		laserOffset = size > 0 ? (laserOffset + 5) % size : 0;
		canvas.drawRect(left + th, top + laserOffset, right - th, top + laserOffset + 2, paint);
		postInvalidateDelayed(20, left, top, right, bottom);
	}
}

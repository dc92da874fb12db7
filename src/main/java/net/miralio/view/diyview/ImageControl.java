package net.miralio.view.diyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片; 单击时播放退出动画后回调 listener
 * 触摸事件由 Activity 的 onTouchEvent 传入
 */
public class ImageControl extends ImageView {

	public interface AfterListener {
		void doAfter();
	}

	public interface ICustomMethod {
		void customMethod(Boolean isNormalStatus);
	}

	public AfterListener listener;

	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private int mode = NONE;
	private boolean moved;
	private Matrix matrix = new Matrix(), savedMatrix = new Matrix();
	private PointF start = new PointF(), mid = new PointF();
	private float oldDist, minScale = 1f;
	private int statusBarH;
	private ICustomMethod custom;

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 按视图大小居中适配图片 */
	public void imageInit(Bitmap bmp, int viewW, int viewH, int statusBarH, ICustomMethod custom) {
		this.statusBarH = statusBarH;
		this.custom = custom;
		setImageBitmap(bmp);
		minScale = Math.min((float) viewW / bmp.getWidth(), (float) viewH / bmp.getHeight());
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((viewW - bmp.getWidth() * minScale) / 2, (viewH - bmp.getHeight() * minScale) / 2);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	public void mouseDown(MotionEvent event) {
		savedMatrix.set(matrix);
		start.set(event.getX(), event.getY());
		mode = DRAG;
		moved = false;
	}

	public void mousePointDown(MotionEvent event) {
		oldDist = spacing(event);
		if (oldDist > 10f) {
			savedMatrix.set(matrix);
			mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2 - statusBarH);
			mode = ZOOM;
			moved = true;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == DRAG) {
			float dx = event.getX() - start.x, dy = event.getY() - start.y;
			if (!moved && Math.abs(dx) < 10 && Math.abs(dy) < 10)
				return;
			moved = true;
			matrix.set(savedMatrix);
			matrix.postTranslate(dx, dy);
		} else if (mode == ZOOM && event.getPointerCount() > 1) {
			float scale = spacing(event) / oldDist;
			matrix.set(savedMatrix);
			matrix.postScale(scale, scale, mid.x, mid.y);
		}
		setImageMatrix(matrix);
	}

	public void mouseUp() {
		if (mode == DRAG && !moved) {
			exit();
		} else {
			float[] v = new float[9];
			matrix.getValues(v);
			boolean normal = v[Matrix.MSCALE_X] <= minScale;
			if (normal && getDrawable() != null) {
				// 缩小到原始大小以下时恢复居中显示
				float w = getDrawable().getIntrinsicWidth() * minScale, h = getDrawable().getIntrinsicHeight() * minScale;
				matrix.setScale(minScale, minScale);
				matrix.postTranslate((getWidth() - w) / 2, (getHeight() - h) / 2);
				setImageMatrix(matrix);
			}
			if (custom != null)
				custom.customMethod(normal);
		}
		mode = NONE;
	}

	private void exit() {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(300);
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null)
					listener.doAfter();
			}
		});
		startAnimation(set);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}

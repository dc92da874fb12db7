package net.miralio.view.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import net.miralio.R;
import net.miralio.frame.afinal.bitmap.core.BitmapDecoder;
import net.miralio.utils.FileUtil;
import net.miralio.view.BaseActivity;

/**
 * 裁剪/旋转图片:读 path,把裁剪结果写到 save_path,返回 RESULT_OK。
 * where 为 "send"(聊天图片)时裁剪框自由,否则(头像)为正方形。
 */
public class InfoCutImageActivity extends BaseActivity implements View.OnClickListener {

	private CutView cut_view;
	private String save_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_cut_image_layout);
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText("裁剪图片");
		findViewById(R.id.cutlayout).setOnClickListener(this);
		findViewById(R.id.cutlayout1).setOnClickListener(this);

		save_path = getIntent().getStringExtra("save_path");
		Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFile(getIntent().getStringExtra("path"), mApp.screenW,
				mApp.screenH);
		if (bitmap == null) {
			Toast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		cut_view = new CutView(this, bitmap, !"send".equals(getIntent().getStringExtra("where")));
		((FrameLayout) findViewById(R.id.cutimage_layout)).addView(cut_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.cutlayout:// 逆时针
			cut_view.rotate(-90);
			break;
		case R.id.cutlayout1:// 顺时针
			cut_view.rotate(90);
			break;
		case R.id.common_title_imageBtn:
			try {
				FileUtil.createDirectory(save_path);
				FileOutputStream out = new FileOutputStream(save_path);
				cut_view.getCutBitmap().compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 显示图片和裁剪框:拖动框内移动,拖动右下角改变大小
	 */
	static class CutView extends View {
		private static final int CORNER = 60;
		private Bitmap bitmap;
		private boolean square;
		private RectF image_rect = new RectF();
		private RectF cut_rect = new RectF();
		private Paint paint = new Paint();
		private float last_x, last_y;
		private boolean resize;

		CutView(Context context, Bitmap bitmap, boolean square) {
			super(context);
			this.bitmap = bitmap;
			this.square = square;
		}

		void rotate(int degrees) {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			initRect(getWidth(), getHeight());
			invalidate();
		}

		/** 图片居中适应,裁剪框取中间 4/5 */
		private void initRect(int w, int h) {
			float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
			image_rect.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
			float cw = bw * 0.8f, ch = bh * 0.8f;
			if (square) {
				cw = ch = Math.min(cw, ch);
			}
			cut_rect.set(image_rect.centerX() - cw / 2, image_rect.centerY() - ch / 2, image_rect.centerX() + cw / 2,
					image_rect.centerY() + ch / 2);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			initRect(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, null, image_rect, null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x88000000);
			canvas.drawRect(image_rect.left, image_rect.top, image_rect.right, cut_rect.top, paint);
			canvas.drawRect(image_rect.left, cut_rect.bottom, image_rect.right, image_rect.bottom, paint);
			canvas.drawRect(image_rect.left, cut_rect.top, cut_rect.left, cut_rect.bottom, paint);
			canvas.drawRect(cut_rect.right, cut_rect.top, image_rect.right, cut_rect.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
			canvas.drawRect(cut_rect, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resize = Math.abs(x - cut_rect.right) < CORNER && Math.abs(y - cut_rect.bottom) < CORNER;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - last_x, dy = y - last_y;
				if (resize) {
					float right = Math.max(cut_rect.left + CORNER, Math.min(image_rect.right, cut_rect.right + dx));
					float bottom = Math.max(cut_rect.top + CORNER, Math.min(image_rect.bottom, cut_rect.bottom + dy));
					if (square) {
						float side = Math.min(right - cut_rect.left, bottom - cut_rect.top);
						right = cut_rect.left + side;
						bottom = cut_rect.top + side;
					}
					cut_rect.right = right;
					cut_rect.bottom = bottom;
				} else {
					dx = Math.max(image_rect.left - cut_rect.left, Math.min(image_rect.right - cut_rect.right, dx));
					dy = Math.max(image_rect.top - cut_rect.top, Math.min(image_rect.bottom - cut_rect.bottom, dy));
					cut_rect.offset(dx, dy);
				}
				invalidate();
				break;
			}
			last_x = x;
			last_y = y;
			return true;
		}

		/** 裁剪框对应的原图部分 */
		Bitmap getCutBitmap() {
			float scale = bitmap.getWidth() / image_rect.width();
			int x = (int) ((cut_rect.left - image_rect.left) * scale);
			int y = (int) ((cut_rect.top - image_rect.top) * scale);
			int w = Math.min(bitmap.getWidth() - x, (int) (cut_rect.width() * scale));
			int h = Math.min(bitmap.getHeight() - y, (int) (cut_rect.height() * scale));
			return Bitmap.createBitmap(bitmap, x, y, w, h);
		}
	}
}

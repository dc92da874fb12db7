/*
 * Scans barcodes through the camera preview and sends each decoded text to one of three screens by
 * its prefix. It also runs a three-tab bottom bar with a sliding cursor and a torch toggle.
 * onResume waits for the preview surface, then initCamera opens the CameraManager driver and
 * creates a CaptureActivityHandler, which calls handleDecode with each result. onPause stops that
 * handler and closes the driver, so every resume starts a fresh decode loop. hasSurface keeps the
 * camera from being opened twice, and isOpen records the torch state that open() flips.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import net.miralio.R;
import net.miralio.frame.zxing.camera.CameraManager;
import net.miralio.frame.zxing.decoding.CaptureActivityHandler;
import net.miralio.frame.zxing.decoding.InactivityTimer;
import net.miralio.frame.zxing.view.ViewfinderView;
import net.miralio.utils.StringUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.more.CardInfoActivity;

public class QRCodeActivity extends BaseActivity implements SurfaceHolder.Callback,
		View.OnClickListener {

	private ImageView fake_img, code_img, open_img, cursor_img;
	private LinearLayout fake_layout, code_layout, open_layout;
	private ViewfinderView viewfinderView;
	/**
	 * True while the preview surface exists; set in surfaceCreated and cleared in
	 * surfaceDestroyed, so onResume knows whether it can open the camera at once.
	 */
	private boolean hasSurface;
	private boolean playBeep;
	private boolean vibrate;
	private String characterSet;
	private CaptureActivityHandler handler;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;
	private Vector<BarcodeFormat> decodeFormats;

	/**
	 * Torch flag read and flipped by open(): true means the next open() call turns the torch on.
	 */
	private boolean isOpen = true;

	/**
	 * Index of the selected bottom tab (0 code, 1 fake, 2 open), used to pick the start point of
	 * the cursor animation.
	 */
	private int currIndex = 0;
	private int bmpW;
	/**
	 * offset centres the cursor in the first third of the screen; one and two are the x shifts
	 * that move it to the second and third tabs.
	 */
	private int offset;
	private int one, two, three;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_qrcode_layout);
		// 初始化摄像头类
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.qrcode_viewfinder_view);

		code_layout = (LinearLayout) findViewById(R.id.qrcode_bottom_code);
		fake_layout = (LinearLayout) findViewById(R.id.qrcode_bottom_fake);
		open_layout = (LinearLayout) findViewById(R.id.qrcode_bottom_open);

		code_img = (ImageView) findViewById(R.id.qrcode_bottom_code_img);
		fake_img = (ImageView) findViewById(R.id.qrcode_bottom_fake_img);
		open_img = (ImageView) findViewById(R.id.qrcode_bottom_open_img);

		code_layout.setOnClickListener(this);
		fake_layout.setOnClickListener(this);
		open_layout.setOnClickListener(this);

		// The code tab starts selected, which matches currIndex 0.
		code_img.setSelected(true);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		initTitle();
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		title_txt.setText("二维码");
		InitCursor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.qrcode_preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// 如果SurfaceView已经渲染完毕，会回调surfaceCreated，在surfaceCreated中调用initCamera()
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// 重置callback，等待surfaceCreated()来初始化摄像头
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Both are passed to the CaptureActivityHandler that initCamera creates.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is only played in normal ringer mode; silent and vibrate modes suppress it, but
		// vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	private void InitCursor() {
		cursor_img = (ImageView) findViewById(R.id.qrcode_cursor_img);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_cursor).getWidth();// 获取图片宽度
		// Example: a 1080 px wide screen and a 60 px cursor give (360 - 60) / 2 = 150, so one =
		// 150 * 2 + 60 = 360 and two = 720.
		offset = (ViewUtil.getScreenWidth(this) / 3 - bmpW) / 2;// 计算偏移量

		one = offset * 2 + bmpW;// 移动一页的偏移量,比如1->2,或者2->3
		two = one * 2;
		Matrix matrix = new Matrix();
		// Places the cursor under the first tab before any animation runs.
		matrix.postTranslate(offset, 0);
		cursor_img.setImageMatrix(matrix);// 设置动画初始位置
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the decode handler before closing the driver keeps it from working on a camera
		// that has been released. Nulling it lets initCamera build a new one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by the decode handler for each scanned code. It resets the inactivity timer, gives
	 * beep and vibration feedback, then routes the text. An empty text only shows a toast; text
	 * with the first fixed prefix opens the card screen; the second or third prefix opens the
	 * agency screen; any other text goes to the generic detail screen.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = result.getText();

		if (resultString.equals("")) {
			Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
		} else {
			if (resultString.startsWith("http://codes.vendor.example/u")) {
				// getRQCodeString parses the scanned URL into a map; its "value" entry is the id
				// forwarded to the next screen.
				Map<String, String> map = StringUtil.getRQCodeString(resultString);
				String uid = map.get("value");
				// Navigation is skipped only when the parsed value equals the empty string.
				if (!"".equals(uid)) {
					Intent intent = new Intent();
					intent.setClass(QRCodeActivity.this,
							CardInfoActivity.class);
					intent.putExtra("uid", uid);
					intent.putExtra("data_type", "get");
					startActivity(intent);
				}
			} else if (resultString.startsWith("http://codes.vendor.example/q") || resultString.startsWith("http://codes.vendor.example/p")) {
				Map<String, String> map = StringUtil.getRQCodeString(resultString);
				String qid = map.get("value");
				String type = map.get("type");
				if (!"".equals(qid)) {
					Intent intent = new Intent();
					intent.setClass(QRCodeActivity.this, QRCodeAgencyActivity.class);
					intent.putExtra("qid", qid);
					intent.putExtra("type", type);
					// The agency screen loads this URL as given, with "&c" appended to the scanned
					// text.
					intent.putExtra("url", resultString+"&c");
					startActivity(intent);
				}
			} else {
				Intent resultIntent = new Intent();
				resultIntent.setClass(QRCodeActivity.this, QRCodeDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("str_result", resultString);
				// The scanned bitmap travels as a Parcelable in the extras so the detail screen
				// can show it.
				bundle.putParcelable("result_bm", barcode);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
			}
		}
	}

	/**
	 * Initialize the camera.
	 * 
	 * @param surfaceHolder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Toast.makeText(this, "相机打开失败!", Toast.LENGTH_SHORT).show();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, "相机打开失败!", Toast.LENGTH_SHORT).show();
			return;
		}
		// If opening fails, the method returns before this point, so no handler exists and no
		// decoding runs until a later resume succeeds.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a repeated callback from opening the driver a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void initBeepSound() {
		// Built once per activity: later resumes reuse the prepared player, and it is only built
		// while beeping is allowed.
		if (playBeep && mediaPlayer == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves mediaPlayer null, and playBeepSoundAndVibrate then plays no
				// sound.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding after each play lets the next scan call start() from the beginning without
			// preparing the player again.
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			this.finish();
			break;
		case R.id.common_title_imageBtn:
			Intent intent = new Intent();
			intent.setClass(QRCodeActivity.this, MyQRCodeActivity.class);
			this.startActivity(intent);
			break;
		// Choosing the code or fake tab clears isOpen before open(), so open() always switches the
		// torch off and sets isOpen back to true.
		case R.id.qrcode_bottom_code:
			code_img.setSelected(true);
			fake_img.setSelected(false);
			open_img.setSelected(false);
			isOpen = false;
			open();
			Animation animation = null;
			// Each animation moves the cursor from the current tab's shift to the target's over
			// 300 ms. No animation runs and currIndex stays the same when that tab is already
			// selected.
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			}
			if (animation != null) {
				currIndex = 0;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursor_img.startAnimation(animation);
			}
			break;
		case R.id.qrcode_bottom_fake:
			MobclickAgent.onEvent(this, "kqtwo_dimensional_code");
			code_img.setSelected(false);
			fake_img.setSelected(true);
			open_img.setSelected(false);
			isOpen = false;
			open();
			Animation animation2 = null;
			if (currIndex == 0) {
				animation2 = new TranslateAnimation(offset, one, 0, 0);
			} else if (currIndex == 2) {
				animation2 = new TranslateAnimation(two, one, 0, 0);
			}
			if (animation2 != null) {
				currIndex = 1;
				animation2.setFillAfter(true);// True:图片停在动画结束位置
				animation2.setDuration(300);
				cursor_img.startAnimation(animation2);
			}
			break;
		case R.id.qrcode_bottom_open:
			code_img.setSelected(false);
			fake_img.setSelected(false);
			open_img.setSelected(true);
			// isOpen is not reset here, so repeated taps on this tab turn the torch on and off in
			// turn.
			open();
			
			Animation animation3 = null;
			if (currIndex == 0) {
				animation3 = new TranslateAnimation(offset, two, 0, 0);
			} else if (currIndex == 1) {
				animation3 = new TranslateAnimation(one, two, 0, 0);
			}
			if (animation3 != null) {
				currIndex = 2;
				animation3.setFillAfter(true);// True:图片停在动画结束位置
				animation3.setDuration(300);
				cursor_img.startAnimation(animation3);
			}
			break;
		default:
			break;
		}
	}

	private void open() {
		// Reads and writes the parameters of the camera that CameraManager opened. The torch mode
		// follows isOpen, and isOpen is then flipped for the next call.
		Camera camera = CameraManager.getCamera();
		Camera.Parameters parameter = camera.getParameters();
		if (isOpen) {
			parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameter);
			isOpen = false;// 状态置否
		} else {
			parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameter);
			isOpen = true;
		}
	}
}

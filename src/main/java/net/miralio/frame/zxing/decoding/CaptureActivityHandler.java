package net.miralio.frame.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import net.miralio.R;
import net.miralio.frame.zxing.camera.CameraManager;
import net.miralio.view.main.QRCodeActivity;

/**
 * 扫描流程: 开启预览, 逐帧交给解码线程, 解码成功后把结果交给 QRCodeActivity.handleDecode
 */
public final class CaptureActivityHandler extends Handler {

	private final QRCodeActivity activity;
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public CaptureActivityHandler(QRCodeActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null)
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode)
					decode((byte[]) message.obj, message.arg1, message.arg2);
			}
		};
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			if (running)
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		} else if (message.what == R.id.decode_failed) {
			if (running)
				CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		} else if (message.what == R.id.decode_succeeded) {
			running = false;
			activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
		}
	}

	/** 在解码线程中识别一帧 YUV 预览数据 */
	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
		} finally {
			reader.reset();
		}
		if (result == null) {
			sendEmptyMessage(R.id.decode_failed);
			return;
		}
		int w = source.getThumbnailWidth(), h = source.getThumbnailHeight();
		Bundle bundle = new Bundle();
		bundle.putParcelable("barcode_bitmap",
				Bitmap.createBitmap(source.renderThumbnail(), 0, w, w, h, Bitmap.Config.ARGB_8888));
		Message message = obtainMessage(R.id.decode_succeeded, result);
		message.setData(bundle);
		message.sendToTarget();
	}

	/** 停止预览与解码线程, 丢弃未处理的结果 */
	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}
}

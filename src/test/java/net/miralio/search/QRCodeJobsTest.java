package net.miralio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.frame.zxing.camera.CameraManager;
import net.miralio.utils.FileUtil;
import net.miralio.view.main.AgencyListActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.MyQRCodeActivity;
import net.miralio.view.main.QRCodeActivity;
import net.miralio.view.main.QRCodeAgencyActivity;
import net.miralio.view.main.QRCodeDetailActivity;
import net.miralio.view.main.ReportActivity;
import net.miralio.view.more.CardInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 77-81: the QR scanner (the camera hands over a preview frame showing the code) and my QR code. */
public class QRCodeJobsTest extends JobTest {

	/** The phone is on silent: no beep (Robolectric's MediaPlayer cannot take a raw resource's file descriptor on Java 17). */
	@Before
	public void silent() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/** Logs a new user in and opens the scanner from the home tile, its preview surface ready. */
	private QRCodeActivity scanner() {
		MainActivity main = signIn("扫码者");
		click(main, R.id.main_fragment_code_layout);
		QRCodeActivity qr = next(QRCodeActivity.class);
		qr.surfaceCreated(((SurfaceView) qr.findViewById(R.id.qrcode_preview_view)).getHolder());
		return qr;
	}

	/** The camera's next preview frame shows a QR code of text (its Y plane; the decoder reads only that). */
	private void scan(String text) throws Exception {
		Camera camera = CameraManager.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		Arrays.fill(yuv, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				yuv[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(yuv);
	}


	// 77. a member's QR → that member's card
	@Test
	public void scanMemberCode() throws Exception {
		Map<String, String> other = register(newPhone(), "被扫者", "123456");
		QRCodeActivity qr = scanner();
		scan("http://codes.vendor.example/u?id=" + other.get("uid"));
		waitFor("card screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		CardInfoActivity card = next(CardInfoActivity.class);
		assertEquals(other.get("uid"), card.getIntent().getStringExtra("uid"));
		assertEquals("get", card.getIntent().getStringExtra("data_type"));
		TextView desc = (TextView) card.findViewById(R.id.card_info_describe);
		waitFor("card loaded", () -> "暂无描述信息".equals(desc.getText().toString()));
	}

	// 78. an agency/product QR → its page; share; agency list → an agent's card; report
	@Test
	public void scanAgencyCode() throws Exception {
		Map<String, String> agent = register(newPhone(), "代理人", "123456");
		String qid = String.valueOf(System.nanoTime() % 100000);
		post("http://api.cardservice.example/debug/trade", "tid", "q/" + qid, "uids", agent.get("uid"));
		QRCodeActivity qr = scanner();
		String code = "http://codes.vendor.example/q?id=" + qid;
		scan(code);
		waitFor("agency page", () -> shadowOf(app).peekNextStartedActivity() != null);
		QRCodeAgencyActivity page = next(QRCodeAgencyActivity.class);
		assertEquals(code + "&c", shadowOf((WebView) page.findViewById(R.id.qrcode_detail_webview)).getLastLoadedUrl());

		click(page, R.id.common_title_imageBtn);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(code + "&c"));

		click(page, R.id.qrcode_detail_agency_layout);
		AgencyListActivity agencies = next(AgencyListActivity.class);
		ListView lv = (ListView) agencies.findViewById(R.id.agency_list_listview);
		waitFor("agents", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		TextView name = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.recommend_listitem_name);
		assertEquals("代理人", name.getText().toString());
		httpDown(() -> {
			lv.performItemClick(null, 0, 0);
			CardInfoActivity card = next(CardInfoActivity.class);
			assertEquals(agent.get("uid"), card.getIntent().getStringExtra("uid"));
			waitFor("card with no network", () -> "暂无描述信息".equals(text(card, R.id.card_info_describe)));
		});

		click(page, R.id.qrcode_detail_report_layout);
		ReportActivity report = next(ReportActivity.class);
		assertEquals(qid, report.getIntent().getStringExtra("uid"));
		assertEquals("q", report.getIntent().getStringExtra("type"));
	}

	// 79. any other code → result screen → "是否打开…?" → browser
	@Test
	public void scanOtherCode() throws Exception {
		QRCodeActivity qr = scanner();
		String url = "http://www.example.org/a";
		scan(url);
		waitFor("result screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		QRCodeDetailActivity detail = next(QRCodeDetailActivity.class);
		assertEquals(url, ((TextView) detail.findViewById(R.id.qrcode_detail_result_txt)).getText().toString());
		click(detail, R.id.qrcode_detail_result_txt);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否打开" + url + "?", ((TextView) ask.findViewById(R.id.register_dialog_phone_no)).getText().toString());
		ask.findViewById(R.id.register_dialog_sure).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	// 80. the "open" tab toggles the flashlight, the other tabs turn it off
	@Test
	public void toggleFlashlight() {
		QRCodeActivity qr = scanner();
		Camera camera = CameraManager.getCamera();
		click(qr, R.id.qrcode_bottom_open);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		click(qr, R.id.qrcode_bottom_open);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		click(qr, R.id.qrcode_bottom_open);
		click(qr, R.id.qrcode_bottom_code);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	// 81. my QR from the scanner's title: name shown; share the image; save it to the SD card
	@Test
	public void showAndSaveMyCode() {
		QRCodeActivity qr = scanner();
		click(qr, R.id.common_title_imageBtn);
		MyQRCodeActivity mine = next(MyQRCodeActivity.class);
		assertEquals("扫码者", ((TextView) mine.findViewById(R.id.mycode_name_txt)).getText().toString());

		click(mine, R.id.common_title_imageBtn);
		clickInDialog(R.id.mycode_dialog_share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		File saved = new File(FileUtil.getRQCardImgSaveDirPath() + "扫码者.png");
		waitFor("code downloaded", () -> new File(FileUtil.getRQCardImgDirPath(app.userinfo.getUid()) + "original").list() != null
				&& new File(FileUtil.getRQCardImgDirPath(app.userinfo.getUid()) + "original").list().length > 0);
		click(mine, R.id.common_title_imageBtn);
		clickInDialog(R.id.mycode_dialog_save);
		waitForLoading("复制成功!");
		assertTrue(saved.length() > 0);
	}

	// 81, no SD card → "无SD卡，不能复制!"
	@Test
	public void saveMyCodeWithoutSdCard() {
		QRCodeActivity qr = scanner();
		click(qr, R.id.common_title_imageBtn);
		MyQRCodeActivity mine = next(MyQRCodeActivity.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(mine, R.id.common_title_imageBtn);
		clickInDialog(R.id.mycode_dialog_save);
		assertEquals("无SD卡，不能复制!", ShadowToast.getTextOfLatestToast());
	}
}

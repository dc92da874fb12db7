/*
 * Compares a server version string with the installed app's version and, when the server's is
 * newer, shows an update dialog. Confirming starts a thread that reads the download's content
 * length and posts message 2. The handler then installs a complete file that is already on disk,
 * or downloads it again. During a download, the download thread posts message 0 for progress and 1
 * on completion. Install only goes ahead when the APK's signatures match the installed app's.
 * setUrl and setMsg must be called before checkVersion, since the dialog and the download read
 * those fields.
 */
package net.miralio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import net.miralio.R;
import net.miralio.base.MApplication;

public class VersionUtil {
	/**
	 * Text for the dialog body; set it through setMsg before the dialog is built.
	 */
	private String str_msg = "";
	private String str_download;
	private Activity activity;
	private LayoutInflater inflater;
	private Dialog dialog;
	private boolean isShowing;
	private int dialog_width;

	/**
	 * Filled by getServerVerCode and getCurrentVerCode, then compared part by part in isUpdate.
	 */
	private int serVersionCodeOne = 0;
	private int serVersionCodeTwo = 0;
	private int serVersionCodeThree = 0;

	private String serVersionCode = ""; // begin:1.0.2
	private int curVersionCodeOne = 0;
	private int curVersionCodeTwo = 0;
	private int curVersionCodeThree = 0;

	private String apk_name = ".apk"; // begin:card_v1.0.2.apk
	/**
	 * Derived in checkVersion; both the download and the install use this path.
	 */
	private String apk_path = ""; // /mnt/sdcard/card7/apks/card_v1.0.2.apk

	private Button load_btn;
	private LinearLayout middle_layout;

	/**
	 * Written by the download and size threads, read by the handler to compute the percentage.
	 */
	private long downloadSize;
	private long filesize;

	private String url;// 下载地址

	public VersionUtil(Activity activity) {
		// Empty until setUrl is called; the size check and the download both use it.
		this.url = "";
		this.activity = activity;
		str_download = activity.getResources().getString(R.string.version_dialog_download);
	}

	// 比较检测更新
	public boolean checkVersion(MApplication mApp, String serCode) {
		boolean isdownload = false;
		this.serVersionCode = serCode;
		// Each server version gets its own file name, so apkhandle can reuse a file already
		// downloaded for the same version.
		this.apk_name = "card_v" + serVersionCode + ".apk";
		this.apk_path = FileUtil.getApkDirPath() + apk_name; // Card7/apks目录下的apk文件
		// For example, a screenW of 1080 gives a dialog 864 pixels wide.
		dialog_width = (int) (mApp.screenW * 0.8); // 设置Dialog宽度
		// A server string without three numeric parts throws from here, and the exception reaches
		// the caller.
		if (isUpdate(serCode)) { //如果需要更新
			showUpdateDialog();
			isdownload = true;
		}
		return isdownload;
	}

	public void showUpdateDialog() {
		isShowing = true;
		dialog = new Dialog(activity, R.style.BaseDialog);
		inflater = activity.getLayoutInflater();
		View view_login = inflater.inflate(R.layout.version_dialog_layout, null);
		Button update_btn = (Button) view_login.findViewById(R.id.version_dialog_update_btn); // 确定
		Button cancel_btn = (Button) view_login.findViewById(R.id.version_dialog_cancel_btn); // 取消
		load_btn = (Button) view_login.findViewById(R.id.version_dialog_load_btn);
		TextView code_txt = (TextView) view_login.findViewById(R.id.version_dialog_code_txt);

		TextView msg_txt = (TextView) view_login.findViewById(R.id.version_dialog_update_msg_txt);
		middle_layout = (LinearLayout) view_login.findViewById(R.id.version_dialog_middle_layout);
		msg_txt.setText(str_msg);
		code_txt.setText(serVersionCode);
		// Starts at 0%; handler message 0 updates it as bytes arrive.
		load_btn.setText(str_download + "(0%)");
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialog_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Back can't close the dialog; only the cancel button or a finished download dismisses it.
		dialog.setCancelable(false);
		dialog.addContentView(view_login, params);
		dialog.show();
		update_btn.setOnClickListener(new UpdateBtnOnListener());
		cancel_btn.setOnClickListener(new CancelBtnOnListener());
	}

	// 取消更新
	class CancelBtnOnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (dialog != null && dialog.isShowing()) {
				// Cleared together with the dismiss so isDialogShowing matches what is on screen.
				isShowing = false;
				dialog.dismiss();
			}

		}

	}

	// 点击更新
	class UpdateBtnOnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Without an SD card, only a toast is shown and the dialog stays open.
			if (!FileUtil.isHasSDCard())
				Toast.makeText(activity, "无SD卡，不能升级!", Toast.LENGTH_SHORT).show();
			else
				getFileSize(url); // 获取下载文件的总大小
		}

	}

	// 比较版本 true需要更新。false服务端版本低
	public boolean isUpdate(String serCode) {
		// Compares the parts in order. Installed 1.2.9 against server 1.3.0: the first parts
		// match, 2 >= 3 is false, so the result is true. Installed 2.0.0 against 1.9.9 gives
		// false, and equal versions give false.
		boolean isUpdate = true;
		// Parse failures here are swallowed, so any part not parsed keeps its previous value,
		// which starts at zero.
		getCurrentVerCode();
		getServerVerCode(serCode);
		if (curVersionCodeOne == serVersionCodeOne) { // ?.*.*
			if (curVersionCodeTwo == serVersionCodeTwo) { // *.?.*
				if (curVersionCodeThree >= serVersionCodeThree) { // *.*.?
					isUpdate = false;
				}
			} else if (curVersionCodeTwo >= serVersionCodeTwo)
				isUpdate = false;
		} else if (curVersionCodeOne >= serVersionCodeOne)
			isUpdate = false;

		return isUpdate;
	}

	private void getCurrentVerCode() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo("net.miralio", 0);
			// Dots become underscores because split takes a regular expression, where a plain "."
			// would match every character; parts after the third are ignored.
			String curVersionCode = info.versionName.replace(".", "_");
			String[] version = curVersionCode.split("_");
			curVersionCodeOne = Integer.parseInt(version[0]);
			curVersionCodeTwo = Integer.parseInt(version[1]);
			curVersionCodeThree = Integer.parseInt(version[2]);
		} catch (Exception e) {
		}
	}

	public String getCurVersionCode() {
		String version = "";
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo("net.miralio", 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	private void getServerVerCode(String serCode) {
		String version = serCode.replace(".", "_");
		String[] ser = version.split("_");
		// For "1.0.2" this sets 1, 0 and 2.
		serVersionCodeOne = Integer.parseInt(ser[0]);
		serVersionCodeTwo = Integer.parseInt(ser[1]);
		serVersionCodeThree = Integer.parseInt(ser[2]);
	}

	public void downFile() {
		new Thread() {

			public void run() {

				Log.i("xmf", "url =" + url);

				FileOutputStream outStream = null;
				InputStream inStream = null;
				try {
					File file = new File(apk_path);
					// Opening the file truncates any partial download, so each download starts
					// from byte zero.
					outStream = new FileOutputStream(file);
					inStream = FileUtil.getStreamByUrl(url);
					byte[] buffer = new byte[11024];
					downloadSize = 0;
					while (true) {
						int len = inStream.read(buffer);
						if (len == -1) {
							// Message 1 is sent only at end of stream; if an exception occurs
							// first, the dialog stays open at the last percentage.
							handler.sendEmptyMessage(1);
							outStream.close();
							inStream.close();
							break;
						}
						outStream.write(buffer, 0, len);
						downloadSize += len;
						// Sends one progress message for each chunk read, so the button text
						// updates with every chunk.
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtil.closeQuietly(outStream);
					FileUtil.closeQuietly(inStream);
				}
				super.run();
			}
		}.start();

	}

	/**
	 * 
	 * 安装下载的apk
	 */
	private void installAPK() {
		try {
			File file = new File(apk_path);
			if (file.exists()) {
				// A file whose signatures don't match is deleted, and nothing is installed or
				// shown to the user.
				if (!hasSameSignatures(file)) {
					file.delete();
					return;
				}
				Intent intent = new Intent("android.intent.action.VIEW");
				// Asks the system package installer to open the file through its file URI.
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				activity.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	private boolean hasSameSignatures(File file) throws PackageManager.NameNotFoundException {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects archives that can't be parsed, carry no signatures, or declare a different
		// package name.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !"net.miralio".equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo("net.miralio", PackageManager.GET_SIGNATURES);
		if (installed.signatures == null) {
			return false;
		}
		// Compared as sets, so order and duplicates don't matter, but both must hold exactly the
		// same signatures.
		return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	}

	private void getFileSize(final String urlstr) {
		new Thread() {

			public void run() {
				try {
					URL url = new URL(urlstr);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// Only the content length is read; if the connection fails, no message 2 is
					// posted and the update stops without notice.
					con.setConnectTimeout(5000);
					con.setRequestMethod("GET");

					// -1 when the server sends no length.
					filesize = con.getContentLength();

					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}

		}.start();
	}

	/**
	 * A Handler built this way is bound to the creating thread's looper, so VersionUtil must be
	 * constructed on a looper thread, normally the UI thread, for these view updates to be
	 * allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				// For example, 512000 of 1024000 bytes gives 50.
				int per = (int) (downloadSize / (filesize * 1.0) * 100);
				load_btn.setText(str_download + "(" + per + "%" + ")");

				break;

			case 1:
				if (dialog != null && dialog.isShowing()) {
					isShowing = false;
					dialog.dismiss();
				}
				// The dialog is dismissed first, then the signature-checked install is started.
				installAPK();
				break;

			case 2:

				apkhandle();
				break;
			}

			super.handleMessage(msg);
		}

	};

	private void apkhandle() {

		if (FileUtil.existFile(apk_path)) {

			long cursize = FileUtil.getFileSizes(apk_path);

			// An unknown length (-1) or a file smaller than the reported size is downloaded again
			// in full. For example, a reported 1000 bytes against 400 on disk starts a fresh
			// download, and a file of 1000 or more goes straight to install.
			if (filesize < 0 || filesize > cursize) {
				load_btn.setVisibility(View.VISIBLE);
				middle_layout.setVisibility(View.GONE);
				downFile();
			} else {
				installAPK();
			}

		} else {
			load_btn.setVisibility(View.VISIBLE);
			middle_layout.setVisibility(View.GONE);
			downFile();
		}
	}

	/**
	 * Set only when showUpdateDialog runs and cleared only by this class's own dismiss paths.
	 */
	public boolean isDialogShowing() {
		return isShowing;
	}

	public void setMsg(String msg) {
		this.str_msg = msg;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}

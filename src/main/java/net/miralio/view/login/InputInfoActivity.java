/*
 * Runs the sign-up step that collects a display name, a password and an optional avatar, then
 * registers them with the phone number passed in as the "phone" extra. Tapping the avatar opens a
 * bottom dialog offering camera or gallery. Either source is sent to a square crop, and
 * setPicToView saves the cropped bitmap as a JPEG whose path is kept in newPath. The finish button
 * validates the inputs and calls uservices.regedit with register_cb. That callback stores the
 * returned user in mApp and on disk, and reports through load_dialog. When the dialog reports
 * completion, dialogResult refreshes MainActivity and closes the earlier login screens.
 */
package net.miralio.view.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.MainActivity;

/**
 * Serves as the click listener for its own views and for the avatar dialog's buttons, and as the
 * loading dialog's result listener, so all user actions go through onClick and dialogResult.
 */
public class InputInfoActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {

	private ImageView head_img, head_bg_img;
	private EditText name_edit, pw_edit;
	private LoadingDialog load_dialog;
	private TextView warn_txt;

	private MApplication mApp;
	private UserServices uservices;

	private LayoutInflater inflater;
	private Dialog more_dialog;

	private String str_phone;

	/**
	 * Holds the camera temp path while a capture is pending, then the saved avatar path once a
	 * crop has been stored. The finish button reads it only when is_update is true.
	 */
	private String newPath = "";
	/**
	 * Set true only when the crop activity returns data, and reset to false if saving the cropped
	 * image throws.
	 */
	private boolean is_update = false;
	/**
	 * Request codes that onActivityResult switches on for the capture, gallery and crop results.
	 */
	private static final int RESULT_PTACK = 100;
	private static final int RESULT_PHOTO = 101;
	private static final int RESULT_CORP = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_info_layout);

		initView();

	}

	private void initView() {

		initTitle();

		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();

		uservices = new UserServicesImpl(mApp);

		// 从上一个界面取得手机号
		str_phone = getIntent().getStringExtra("phone");

		head_img = (ImageView) findViewById(R.id.input_info_head_img);
		head_bg_img = (ImageView) findViewById(R.id.input_info_head_bg_img);
		name_edit = (EditText) findViewById(R.id.input_info_account_edit);
		pw_edit = (EditText) findViewById(R.id.input_info_pw_edit);
		warn_txt = (TextView) findViewById(R.id.input_info_warn_txt);

		head_img.setOnClickListener(this);

		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);

		// The avatar is a square 1.5 times the password field's measured height, truncated to int;
		// for example, a height of 41 gives 61.5, so the side is 61 px. Both the image and its
		// background get the same params.
		ViewUtil.measureView(pw_edit);
		int height = pw_edit.getMeasuredHeight();
		int head_width = (int) (height * 3 / 2.0);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(head_width, head_width);
		head_img.setLayoutParams(params);
		head_bg_img.setLayoutParams(params);

	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		handle_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);

		title_txt.setText(getResources().getString(R.string.input_info_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:

			// 完成
			String str_name = name_edit.getText().toString();
			String str_pw = pw_edit.getText().toString();

			// 判断信息是否填写完整
			if ("".equals(str_name)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("姓名不能为空");
				break;
			}

			if ("".equals(str_pw)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("密码不能为空");
				break;
			}

			if (str_pw.length() < 6) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("密码不能少于6位");
				break;
			}

			warn_txt.setVisibility(View.GONE);

			// With no avatar chosen, file stays null and registration is sent without an image.
			File file = null;
			if (is_update) {
				file = new File(newPath);
			}

			// 显示加载dialog
			load_dialog.show();
			load_dialog.setText("正在保存");

			// 注册操作
			uservices.regedit(mApp, file, str_name, str_pw, str_phone,
					register_cb);

			break;
		case R.id.input_info_dialog_ptack:
			// 拍照

			String str_path = "";
			// The temp path sits in the user's head-image directory once a user is loaded,
			// otherwise in the app directory; setPicToView builds the same path later to delete
			// it.
			if (mApp.userinfo != null) {
				str_path = FileUtil.getHeadImgDirPath(mApp.userinfo.getUid())
						+ "user_0000.temp.jpg";
			} else {
				str_path = FileUtil.getApkDirPath() + "user_0000.temp.jpg";
			}

			newPath = str_path;
			Intent intent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its photo to newPath, so the RESULT_PTACK branch reads it from
			// that file rather than from the returned intent.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(newPath)));
			startActivityForResult(intent, RESULT_PTACK);

			if (more_dialog != null && more_dialog.isShowing()) {
				more_dialog.dismiss();
			}

			break;
		case R.id.input_info_dialog_photo:
			// 相册
			Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT);
			photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
			photo_intent.setType("image/*");
			startActivityForResult(Intent.createChooser(photo_intent, "选择图片"),
					RESULT_PHOTO);

			if (more_dialog != null && more_dialog.isShowing()) {
				more_dialog.dismiss();
			}

			break;
		case R.id.input_info_dialog_cancel:
			// 取消
			if (more_dialog != null && more_dialog.isShowing()) {
				more_dialog.dismiss();
			}
			break;
		case R.id.input_info_head_img:
			// 上传头像
			showAddDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so a pending newPath or an earlier avatar stays
		// as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_PTACK:
				try {
					File f = new File(newPath);
					// Creates the file if the camera left none, so the crop request always points
					// at an existing file.
					if (!f.exists()) {
						f.createNewFile();
					}
					startPhotoZoom(Uri.fromFile(f));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				break;
			case RESULT_PHOTO:
				// The gallery's content Uri goes straight to the crop without being copied first.
				startPhotoZoom(data.getData());
				break;
			case RESULT_CORP:
				// is_update is set before saving; setPicToView clears it again if writing the file
				// fails.
				if (data != null) {
					is_update = true;
					setPicToView(data);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统裁剪
	 * */

	private void startPhotoZoom(Uri uri) {
		// Asks the system crop for a 1:1 area scaled to 200x200, with return-data true so the
		// bitmap comes back in the result's "data" extra rather than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_CORP);
	}

	/**
	 * 保存裁剪后的照片
	 * */

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {

			Bitmap photo = (Bitmap) extras.getParcelable("data");

			// The preview is updated before the file is written, so it shows the crop even if
			// saving then fails.
			head_img.setImageBitmap(photo);

			try {
				String str_path = "";
				if (mApp.userinfo != null) {// userinfo不为空
					str_path = FileUtil.getHeadImgDirPath(mApp.userinfo
							.getUid())
							+ "user_0000.jpg";
				} else {
					str_path = FileUtil.getApkDirPath() + "user_0000.jpg";
				}
				newPath = str_path;

				File f = new File(newPath);
				if (!f.exists()) {
					f.createNewFile();
				}

				// The finally block closes the stream even when compress throws, at JPEG quality
				// 80.
				FileOutputStream outStream = new FileOutputStream(f);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				} finally {
					outStream.close();
				}

				String temp_path = "";
				if (mApp.userinfo != null) {// userinfo不为空
					temp_path = FileUtil.getHeadImgDirPath(mApp.userinfo
							.getUid())
							+ "user_0000.temp.jpg";
				} else {
					temp_path = FileUtil.getApkDirPath() + "user_0000.temp.jpg";
				}

				// Once the crop is saved, the camera's temp capture is no longer needed, so it is
				// removed from the matching directory.
				File tempFile = new File(temp_path);
				if (tempFile.exists()) {
					tempFile.delete();
				}

			} catch (Exception e) {
				// Clearing the flag keeps the finish button from sending a file that may be
				// missing or partly written.
				is_update = false;
				e.printStackTrace();
			}

		}
	}

	/**
	 * 上传头像Dialog
	 * */

	private void showAddDialog() {
		// A new dialog is built on each avatar tap; onClick dismisses it for all three of its
		// buttons.
		more_dialog = new Dialog(this, R.style.BaseDialog);
		View view = inflater.inflate(R.layout.input_info_dialog_layout, null);

		Button ptack_btn = (Button) view
				.findViewById(R.id.input_info_dialog_ptack);
		Button photo_btn = (Button) view
				.findViewById(R.id.input_info_dialog_photo);
		Button cancel_btn = (Button) view
				.findViewById(R.id.input_info_dialog_cancel);

		ptack_btn.setOnClickListener(this);
		photo_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);

		// The content spans the full screen width, and the window is pinned to the bottom with an
		// animation style.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewUtil.getScreenWidth(InputInfoActivity.this),
				ViewGroup.LayoutParams.FILL_PARENT);

		more_dialog.setContentView(view, params);

		Window dialogWindow = more_dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		more_dialog.getWindow().setAttributes(lp);

		more_dialog.show();
	}

	/**
	 * Handles the registration response. doData prepares the result and, as its existing comment
	 * says, hands it back to the UI thread, where onSuccess or onFailure updates load_dialog.
	 */
	private AjaxCallBack<ListUserInfo> register_cb = new AjaxCallBack<ListUserInfo>(
			ListUserInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);

			// UnknownHostException is read as no network; every other failure shows the generic
			// save-failed message.
			if (t instanceof UnknownHostException) {// 无网络
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("保存失败!");
			}

		}

		@Override
		public ListUserInfo doData(ListUserInfo listuserinfo) {
			// Stores the user only when the list is non-null, non-empty and its first entry is
			// non-null; otherwise the server's result passes through unchanged.
			if (listuserinfo.getData() != null
					&& listuserinfo.getData().size() > 0
					&& listuserinfo.getData().get(0) != null) {


				UserInfo user = listuserinfo.getData().get(0);

				mApp.userinfo = user;
				user.setLasttime(System.currentTimeMillis() + "");

				// The saved login name here is the account, and the last-login time is stored as a
				// millisecond string.
				mApp.sp.edit()
						.putString("login_name", mApp.userinfo.getAccount())
						.commit();

				boolean is_save_success = uservices.saveUserInfo(mApp, user,
						true);
				// A failed local save forces the result to 0, so onSuccess reports failure even if
				// the server accepted the registration.
				if (!is_save_success) {// 存入本地失败>=服务器返回结果失败
					listuserinfo.setResult(0);
					listuserinfo.setMsg("存储本地失败!");
				}
			}

			// 子线程给UI线程返回数据
			return super.doData(listuserinfo);
		}

		@Override
		public void onSuccess(ListUserInfo listuserinfo) {

			// 注册成功
			if (listuserinfo.getResult() == 1) {
				mApp.is_login = true;
				load_dialog.setFinishSuccess("保存成功!");

			} else {// 注册失败
				load_dialog.setFinishFailure("保存失败!");
			}

		}

	};

	@Override
	public void dialogResult(int tag, int state) {

		// Only state 1 closes anything; for other states the screen stays open so the user can
		// edit and retry.
		if (state == 1) {// 完成结束

			// If MainActivity exists but is not yet initialised it is fully initialised; if it
			// exists and is initialised, only its left layout is refreshed.
			if (MainActivity.self != null && !MainActivity.mApp_init) {
				MainActivity.self.initMain();
			} else if (MainActivity.self != null) {
				MainActivity.self.initLeftLayout();
			}

			closeActivity();
			// 当前界面关闭
			finish();

		}

	}

	// 关闭使用过的所有activity
	private void closeActivity() {

		// Each earlier screen is finished through its static self reference, and null references
		// are skipped.
		if (RegisterActivity.self != null) {
			RegisterActivity.self.finish();
		}

		if (FirstActivity.self != null) {
			FirstActivity.self.finish();
		}

		if (LoginOldActivity.self != null) {
			LoginOldActivity.self.finish();
		}

	}
}

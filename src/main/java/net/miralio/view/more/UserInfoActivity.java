package net.miralio.view.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoCutImageActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.MyQRCodeActivity;

/**
 * 我的信息:头像,我的名片,我的账号,二维码,修改密码
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {
	private static final int RESULT_PTACK = 1;
	private static final int RESULT_PHOTO = 2;
	private static final int RESULT_CUT = 3;

	private ImageView head_img;
	private TextView warn_txt;
	private Dialog more_dialog;
	private LoadingDialog load_dialog;
	private FinalBitmap head_fb;
	private UserServices uservices;
	/** 拍照临时文件, 裁剪后的头像文件 */
	private String temp_path, head_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_userinfo_layout);
		initTitle();
		uservices = new UserServicesImpl(mApp);
		head_img = (ImageView) findViewById(R.id.user_info_head_img);
		warn_txt = (TextView) findViewById(R.id.user_info_warn_txt);
		findViewById(R.id.user_info_head_layout).setOnClickListener(this);
		findViewById(R.id.user_info_mycard_layout).setOnClickListener(this);
		findViewById(R.id.user_info_myaccount_layout).setOnClickListener(this);
		findViewById(R.id.user_info_rqcode_layout).setOnClickListener(this);
		findViewById(R.id.user_info_update_pw_layout).setOnClickListener(this);

		String head_dir = FileUtil.getHeadImgDirPath(mApp.userinfo.getUid());
		temp_path = head_dir + "user_0000.temp.jpg";
		head_path = head_dir + "user_0000.jpg";
		head_fb = FinalBitmap.createSmallFB(mApp, head_dir);
		head_fb.configLoadfailImage(R.drawable.default_head);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		showHead();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 未创建名片时提示
		warn_txt.setVisibility("0".equals(mApp.userinfo.getIscreatecard()) ? View.VISIBLE : View.GONE);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.user_info_title));
	}

	private void showHead() {
		String str_url = "http://file.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") + "s_user_"
				+ mApp.userinfo.getUid() + ".jpg?v=" + mApp.userinfo.getVersion();
		head_fb.display(head_img, str_url, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.user_info_head_layout:
			showHeadDialog();
			break;
		case R.id.user_info_mycard_layout:
			Intent card_intent = new Intent();
			if ("0".equals(mApp.userinfo.getIscreatecard())) {
				card_intent.setClass(this, CardEditActivity.class);
			} else {
				card_intent.setClass(this, MyCardInfoActivity.class);
			}
			startActivity(card_intent);
			break;
		case R.id.user_info_myaccount_layout:
			startActivity(new Intent(this, AccountActivity.class));
			break;
		case R.id.user_info_rqcode_layout:
			startActivity(new Intent(this, MyQRCodeActivity.class));
			break;
		case R.id.user_info_update_pw_layout:
			showPasswordDialog();
			break;
		case R.id.input_info_dialog_ptack:
			more_dialog.dismiss();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(temp_path)));
			startActivityForResult(intent, RESULT_PTACK);
			break;
		case R.id.input_info_dialog_photo:
			more_dialog.dismiss();
			Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT);
			photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
			photo_intent.setType("image/*");
			startActivityForResult(Intent.createChooser(photo_intent, "选择图片"), RESULT_PHOTO);
			break;
		case R.id.input_info_dialog_cancel:
			more_dialog.dismiss();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case RESULT_PTACK:
			startCut(temp_path);
			break;
		case RESULT_PHOTO:
			Uri uri = data.getData();
			Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			String path = uri.getPath();
			if (c != null) {
				if (c.moveToFirst()) {
					path = c.getString(0);
				}
				c.close();
			}
			startCut(path);
			break;
		case RESULT_CUT:
			load_dialog.show();
			load_dialog.setText("正在上传");
			uservices.changeAvatar(mApp, new File(head_path), avatar_cb);
			break;
		}
	}

	/** 裁剪头像 */
	private void startCut(String path) {
		Intent intent = new Intent(this, InfoCutImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("userid", mApp.userinfo.getUid());
		intent.putExtra("save_path", head_path);
		intent.putExtra("where", "head");
		startActivityForResult(intent, RESULT_CUT);
	}

	/** 上传头像Dialog:拍照/相册/取消 */
	private void showHeadDialog() {
		more_dialog = new Dialog(this, R.style.BaseDialog);
		View view = getLayoutInflater().inflate(R.layout.input_info_dialog_layout, null);
		view.findViewById(R.id.input_info_dialog_ptack).setOnClickListener(this);
		view.findViewById(R.id.input_info_dialog_photo).setOnClickListener(this);
		view.findViewById(R.id.input_info_dialog_cancel).setOnClickListener(this);
		more_dialog.setContentView(view, new ViewGroup.LayoutParams(ViewUtil.getScreenWidth(this),
				ViewGroup.LayoutParams.FILL_PARENT));
		Window dialogWindow = more_dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		more_dialog.show();
	}

	/** 修改密码Dialog */
	private void showPasswordDialog() {
		View view = getLayoutInflater().inflate(R.layout.more_update_pw_layout, null);
		final EditText old_edit = (EditText) view.findViewById(R.id.update_pw_old_edit);
		final EditText new_edit = (EditText) view.findViewById(R.id.update_pw_new_edit);
		final EditText rnew_edit = (EditText) view.findViewById(R.id.update_pw_rnew_edit);
		final TextView warn_txt1 = (TextView) view.findViewById(R.id.update_pw_warn_txt1);
		final TextView warn_txt2 = (TextView) view.findViewById(R.id.update_pw_warn_txt2);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.update_pw_title).setView(view)
				.setPositiveButton(R.string.update_pw_update_btn, null)
				.setNegativeButton(R.string.common_title_cancel, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String str_old = old_edit.getText().toString();
						final String str_new = new_edit.getText().toString();
						warn_txt1.setVisibility(View.GONE);
						warn_txt2.setVisibility(View.GONE);
						if ("".equals(str_old)) {
							warn_txt1.setVisibility(View.VISIBLE);
							warn_txt1.setText("原密码不能为空");
							return;
						} else if (str_new.length() < 6) {
							warn_txt2.setVisibility(View.VISIBLE);
							warn_txt2.setText("密码不能少于6位");
							return;
						} else if (!str_new.equals(rnew_edit.getText().toString())) {
							warn_txt2.setVisibility(View.VISIBLE);
							warn_txt2.setText("两次输入的密码不一致");
							return;
						}
						dialog.dismiss();
						load_dialog.show();
						load_dialog.setText("正在修改");
						uservices.changePassword(mApp, str_old, str_new, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
							@Override
							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								load_dialog.setFinishFailure(t instanceof UnknownHostException ? getResources().getString(
										R.string.common_nonet) : "修改失败!");
							}

							@Override
							public BaseInfo doData(BaseInfo t) {
								if (t != null && t.getResult() == 1) {
									mApp.userinfo.setPassword(str_new);
									uservices.saveUserInfo(mApp, mApp.userinfo, true);
								}
								return super.doData(t);
							}

							@Override
							public void onSuccess(BaseInfo data) {
								if (data.getResult() == 1) {
									load_dialog.setFinishSuccess("修改成功!");
								} else {
									load_dialog.setFinishFailure(data.getMsg());
								}
							}
						});
					}
				});
			}
		});
		dialog.show();
	}

	/** 上传头像的回调 */
	AjaxCallBack<ListUserInfo> avatar_cb = new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			load_dialog.setFinishFailure(t instanceof UnknownHostException ? getResources().getString(
					R.string.common_nonet) : "上传失败!");
		}

		@Override
		public ListUserInfo doData(ListUserInfo data) {
			if (data != null && data.getResult() == 1) {
				UserInfo user = data.getData().get(0);
				user.setKey(mApp.userinfo.getKey());
				user.setPassword(mApp.userinfo.getPassword());
				user.setLasttime(String.valueOf(System.currentTimeMillis()));
				mApp.userinfo = user;
				uservices.saveUserInfo(mApp, user, true);
			}
			return super.doData(data);
		}

		@Override
		public void onSuccess(ListUserInfo data) {
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("上传成功!");
				showHead();
				if (MainActivity.self != null) {
					MainActivity.self.refreshHeadImgAndName();
				}
			} else {
				load_dialog.setFinishFailure(data.getMsg());
			}
		}
	};

	@Override
	public void dialogResult(int tag, int state) {
	}
}

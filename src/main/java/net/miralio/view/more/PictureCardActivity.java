/*
 * Lets the user capture the front and back of a business card, either with the camera or by
 * picking an existing image, and crops each picture to a 5:3 card shape before showing it. The
 * selected tab index decides which side each step works on: it picks the camera target file, the
 * request code, the crop output file and the image view filled afterwards. Camera and gallery
 * results go through onActivityResult to startPhotoCrop, whose result comes back to setPicToView,
 * which marks that side done. The title finish button returns RESULT_OK only once both sides are
 * done, while leaving with any side done first asks for confirmation.
 */
package net.miralio.view.more;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;

public class PictureCardActivity extends BaseActivity implements
		OnClickListener {
	private ImageButton tack_ibtn;
	private TextView txt1, txt2;
	private MApplication mApp;
	private LayoutInflater inflater;
	private ImageView image1, image2;
	/**
	 * Request codes routed in onActivityResult: BG and BBG for camera shots of the front and back,
	 * SELECT_BG and SELECT_BBG for gallery picks, and CROP for the crop step that both paths end
	 * in.
	 */
	private final int RESULT_BG = 100, RESULT_BBG = 101, SELECT_BG = 103,
			SELECT_BBG = 104, RESULT_CROP = 102;
	/**
	 * 0 means the front side (image1, temp_path) and 1 the back side (image2, temp_b_path); only
	 * the two tabs change it.
	 */
	private int select_index = 0;
	/**
	 * At setup temp_b_path and bbg_path hold the same file name, and temp_path already names the
	 * final front file, so a front crop needs no copy while a back crop is copied to its final
	 * name.
	 */
	private String bg_path = "", bbg_path = "", temp_b_path, temp_path;
	private Drawable select_da, noselect_da;
	/**
	 * Set true only in setPicToView after a crop succeeds; both are needed to finish, and either
	 * one makes leaving ask first.
	 */
	private boolean is_bg, is_bbg;
	// 1:只能拍照,2:只能有本地选择
	private int select_int = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_picture_layout);
		initView();
		initData();
	}

	private void initView() {
		initTitle();
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		// Any value other than 1 switches the capture button to gallery picking.
		select_int = getIntent().getIntExtra("type", 1);
		txt1 = (TextView) findViewById(R.id.picture_card_txt1);
		txt2 = (TextView) findViewById(R.id.picture_card_txt2);
		image1 = (ImageView) findViewById(R.id.picture_card_img);
		image2 = (ImageView) findViewById(R.id.picture_card_bg_img);
		tack_ibtn = (ImageButton) findViewById(R.id.picture_card_tack_ibtn);
		txt1.setOnClickListener(this);
		txt2.setOnClickListener(this);
		tack_ibtn.setOnClickListener(this);
		// All four paths share the per-user card directory; the .temp.card names are working
		// copies and the .card names the kept results.
		bg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
				+ "/card_0000_bg.temp.card";
		bbg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
				+ "/card_0000_bbg.temp.card";
		// 压缩后的图片路径
		temp_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
				+ "/card_0000_bg.card";
		// 压缩后的反面图片路径
		temp_b_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
				+ "/card_0000_bbg.temp.card";

		select_da = getResources()
				.getDrawable(R.drawable.picture_card_bottom_select_bg);
		noselect_da = getResources().getDrawable(
				R.drawable.picture_card_bottom_unselect_bg);

		// 读取已存在的图片
		image1.setImageBitmap(FileUtil.lessenUriImage(temp_path, -1, -1));
		if (select_int == 1) {
			tack_ibtn.setBackgroundResource(R.drawable.card_picture_tack_icon_bg);
		} else
			tack_ibtn
					.setBackgroundResource(R.drawable.card_picture_default_icon);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources()
				.getString(R.string.picture_card_title));
	}

	private void initData() {
		// The card view is 3/5 of the screen width, matching the 5:3 crop; on a 720 px wide screen
		// it is 432 px high.
		int card_height = (int) (mApp.screenW * 3 / 5.0);
		int head_height = (int) (card_height / 3.0);
		int tien_height = (int) (head_height / 2.0);
		int i = card_height + tien_height;
		LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(
				mApp.screenW, card_height);
		ViewUtil.measureView(txt1);
		int bottom_height = txt1.getMeasuredHeight();
		// The capture button is a square twice the tab height, and each tab takes half the screen
		// width.
		int btn_height = bottom_height * 2;
		FrameLayout.LayoutParams btn_params = new FrameLayout.LayoutParams(
				btn_height, btn_height);
		btn_params.gravity = Gravity.CENTER;
		tack_ibtn.setLayoutParams(btn_params);
		LinearLayout.LayoutParams txt_params = new LinearLayout.LayoutParams(
				mApp.screenW / 2, bottom_height);
		image1.setLayoutParams(card_params);
		image2.setLayoutParams(card_params);
		txt1.setLayoutParams(txt_params);
		txt2.setLayoutParams(txt_params);
		select_index = 0;
		//进入界面时，删除已经存在得裁剪过得图片
		FileUtil.deleteFile(bbg_path);
		FileUtil.deleteFile(bg_path);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			// Mirrors onKeyDown so the title back button and the hardware back key behave alike.
			if (is_bg || is_bbg)
				showWarnDialog();
			else
				finish();
			break;
		case R.id.common_title_imageBtn:
			// Finishing with RESULT_OK tells the caller both card images are in place; otherwise
			// the user stays here.
			if (is_bg && is_bbg) {
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(this, "请拍摄完整名片正反面!", Toast.LENGTH_SHORT).show();
			break;
		case R.id.picture_card_txt1:
			select_index = 0;
			txt1.setBackgroundDrawable(select_da);
			txt2.setBackgroundDrawable(noselect_da);
			image1.setVisibility(View.VISIBLE);
			image2.setVisibility(View.GONE);
			break;
		case R.id.picture_card_txt2:
			select_index = 1;
			txt2.setBackgroundDrawable(select_da);
			txt1.setBackgroundDrawable(noselect_da);
			image1.setVisibility(View.GONE);
			image2.setVisibility(View.VISIBLE);
			break;
		case R.id.picture_card_tack_ibtn:
			if (select_int == 1) {
				// The camera writes the full photo into the chosen side's file through
				// EXTRA_OUTPUT, so the result intent carries no image and the crop reads that
				// file.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				if (select_index == 0) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(temp_path)));
					startActivityForResult(intent, RESULT_BG);
				} else {
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(temp_b_path)));
					startActivityForResult(intent, RESULT_BBG);
				}
			} else {
				// Gallery picking returns a content URI in the result intent, which is handed to
				// the crop step unchanged.
				Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT);
				// 从所有图片中进行选择
				photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
				photo_intent.setType("image/*");
				if (select_index == 0) {
					startActivityForResult(
							// 使用系统自带 的图库程序 去选择图片
							Intent.createChooser(photo_intent, "选择图片"),
							SELECT_BG);
				} else {
					startActivityForResult(
							// 使用系统自带 的图库程序 去选择图片
							Intent.createChooser(photo_intent, "选择图片"),
							SELECT_BBG);
				}
			}
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled or failed capture, pick or crop leaves the files and done flags as they
		// were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_BG:
				try {
					if ("".equals(temp_path))
						temp_path = FileUtil
								.getCardImgDirPath(mApp.userinfo.getUid())
								+ "/card_0000_bg.temp.card";
					File temp = new File(temp_path);
					// Makes sure the directory and file exist before handing the file URI to the
					// crop activity; any I/O error is only printed and no crop starts.
					FileUtil.createDirectory(temp_path);
					if (!temp.exists()) {
						temp.createNewFile();
					}
					startPhotoCrop(Uri.fromFile(temp));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case RESULT_BBG:
				try {
					if ("".equals(bbg_path))
						bbg_path = FileUtil
								.getCardImgDirPath(mApp.userinfo.getUid())
								+ "/card_0000_bbg.temp.card";
					File bg_temp = new File(temp_b_path);
					FileUtil.createDirectory(temp_b_path);
					if (!bg_temp.exists()) {
						bg_temp.createNewFile();
					}
					startPhotoCrop(Uri.fromFile(bg_temp));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SELECT_BG:
				// data.getData() is the URI of the picked image; select_index, not the request
				// code, decides which side the crop writes to.
				startPhotoCrop(data.getData());
				break;
			case SELECT_BBG:
				startPhotoCrop(data.getData());
				break;
			case RESULT_CROP:
				// The cropped image has already been written to the side's file, so only that file
				// needs reading.
				setPicToView();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhotoCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/jpeg");
		intent.putExtra("crop", "true");
		// A 5:3 aspect and 500 by 300 output match the card view height of 3/5 of the width set in
		// initData.
		intent.putExtra("aspectX", 5);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 300);
		intent.putExtra("onFaceDetection", true);
		// With return-data false the crop returns no bitmap in the intent and writes the JPEG to
		// the EXTRA_OUTPUT file chosen below.
		intent.putExtra("return-data", false);
		File file ;
		if(select_index==0){
			file = new File(temp_path);
		}else{
			file = new File(temp_b_path);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, RESULT_CROP);
	}

	// 将照片显示指定的图片
	private void setPicToView() {
		// Only the back branch fills b_path, so only the back side's working file is removed,
		// after its picture is loaded and copied to card_0000_bbg.card.
		String b_path = "";
		Bitmap photo = null;
		if (select_index == 0) {
			photo = FileUtil.lessenUriImage(temp_path, -1, -1);
			image1.setVisibility(View.VISIBLE);
			image1.setImageBitmap(photo);
			bg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
					+ "/card_0000_bg.card";
			is_bg = true;
		} else {
			photo = FileUtil.lessenUriImage(temp_b_path, -1, -1);
			image2.setVisibility(View.VISIBLE);
			image2.setImageBitmap(photo);
			bbg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
					+ "/card_0000_bbg.card";
			is_bbg = true;
			b_path = temp_b_path;
			FileUtil.copyFile(temp_b_path, bbg_path);
		}
		File tempFile = new File(b_path);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Reuses the shared dialog layout with its input field hidden, sized to 2/3 of the screen
	 * width, 480 px on a 720 px screen.
	 */
	private void showWarnDialog() {
		final Dialog dialog = new Dialog(this, R.style.BaseDialog);
		View view = inflater.inflate(R.layout.common_dialog_layout, null);

		EditText no_edit = (EditText) view
				.findViewById(R.id.common_dialog_edit);
		TextView msg_txt = (TextView) view
				.findViewById(R.id.common_dialog_txt_tv);
		TextView title_txt = (TextView) view
				.findViewById(R.id.common_dialog_title_tv);
		Button sure_btn = (Button) view
				.findViewById(R.id.common_dialog_sure_btn);
		Button cancel_btn = (Button) view
				.findViewById(R.id.common_dialog_cancel_btn);
		msg_txt.setText("确定放弃本次拍摄?");
		title_txt.setText("提示");
		no_edit.setVisibility(View.GONE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (mApp.screenW * 2 / 3.0), LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);

		sure_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Leaves without calling setResult, so the caller sees the default cancelled
				// result.
				finish();
			}
		});

		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 对返回键进行响应
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same choice as the title back button: confirm if any side is done, else close.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (is_bg || is_bbg)
				showWarnDialog();
			else
				finish();
			// handled here so the default back action does not close the dialog's activity
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the signed-in user's account number, phone and email from MApplication.userinfo and routes
 * taps to screens for changing the number, binding a phone or email, and switching or registering
 * an account. One onClick switch serves the back button, the three rows, the add button and the
 * buttons of the bottom dialog. Changing the number is started for a result under request code
 * RESULT_NO, and the returned "new_kq" replaces the shown number. A static self points at the
 * instance from initView until onDestroy, and public setters let code holding it update the phone
 * and email labels.
 */
package net.miralio.view.more;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.login.RegisterActivity;

/**
 * 我的账号
 * 
 * 
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds the latest instance that ran initView; onDestroy sets it back to null.
	 */
	public static AccountActivity self = null;
	/**
	 * Request code passed when opening UpdateKqNoActivity and matched again in onActivityResult.
	 */
	private final int RESULT_NO = 100;
	private final int RESULT_PHONE = 101;
	private final int RESULT_EMAIL = 102;
	/** RelativeLayout,圈乎号,手机号,邮箱布局 */
	private RelativeLayout kq_layout, phone_layout, email_layout;
	/** TextView,圈乎号,手机号,邮箱,用来显示相关信息 */
	private TextView account_txt, phone_txt, email_txt;
	/** Button,添加账号 */
	private Button add_btn;
	/** 对话框 */
	private Dialog add_dialog;
	private LayoutInflater inflater;
	private MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_account_layout);
		initView();
	}

	private void initView() {
		initTitle();
		self = this;
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();

		add_btn = (Button) findViewById(R.id.account_add_btn);
		kq_layout = (RelativeLayout) findViewById(R.id.account_kq_layout);
		phone_layout = (RelativeLayout) findViewById(R.id.account_phone_layout);
		email_layout = (RelativeLayout) findViewById(R.id.account_email_layout);
		account_txt = (TextView) findViewById(R.id.account_account_tag_txt);
		phone_txt = (TextView) findViewById(R.id.account_phone_tag_txt);
		email_txt = (TextView) findViewById(R.id.account_email_tag_txt);

		add_btn.setOnClickListener(this);
		kq_layout.setOnClickListener(this);
		phone_layout.setOnClickListener(this);
		email_layout.setOnClickListener(this);
		

		// The account number is always shown; phone and email show their value only when the
		// matching checked flag equals the string "1", otherwise the account_tag2 string. toString
		// is called on these getters, so they must not return null.
		account_txt.setText(mApp.userinfo.getAccount().toString());
		if ("1".equals(mApp.userinfo.getPhonechecked())) {
			phone_txt.setText(mApp.userinfo.getCellphone().toString());
		} else {
			phone_txt.setText(getResources()
					.getString(R.string.account_tag2));
		}
		if ("1".equals(mApp.userinfo.getEmailchecked())) {
			email_txt.setText(mApp.userinfo.getEmail().toString());
		} else {
			email_txt.setText(getResources()
					.getString(R.string.account_tag2));
		}

	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.account_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.account_kq_layout:
			Intent kq_intent = new Intent();
			kq_intent.setClass(AccountActivity.this, UpdateKqNoActivity.class);
			// Only this row waits for a result; the phone and email rows start the same
			// BindAccountActivity with "type" set to "phone" or "email" and expect nothing back.
			startActivityForResult(kq_intent, RESULT_NO);
			break;
		case R.id.account_phone_layout:
			Intent phone_intent = new Intent();
			phone_intent.setClass(AccountActivity.this,
					BindAccountActivity.class);
			phone_intent.putExtra("type", "phone");
			startActivity(phone_intent);
			break;
		case R.id.account_email_layout:
			Intent email_intent = new Intent();
			email_intent.setClass(AccountActivity.this,
					BindAccountActivity.class);
			email_intent.putExtra("type", "email");
			startActivity(email_intent);
			break;
		case R.id.account_add_btn:
			showAddDialog();
			break;
		// The three dialog buttons share this listener with the screen. Each one first dismisses
		// the dialog if it is showing, and change and register then open the login or register
		// screen.
		case R.id.account_dialog_change:
			if (null != add_dialog && add_dialog.isShowing()) {
				add_dialog.dismiss();
			}
			Intent change_intent = new Intent();
			change_intent.setClass(AccountActivity.this, LoginNewActivity.class);
			startActivity(change_intent);
			break;
		case R.id.account_dialog_register:
			if (null != add_dialog && add_dialog.isShowing()) {
				add_dialog.dismiss();
			}
			Intent register_intent = new Intent();
			register_intent.setClass(AccountActivity.this,
					RegisterActivity.class);
			startActivity(register_intent);
			break;
		case R.id.account_dialog_cancel:
			if (null != add_dialog && add_dialog.isShowing()) {
				add_dialog.dismiss();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, and data is read without a null check, so a successful result
		// intent must carry "new_kq".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_NO:
				account_txt.setText(data.getStringExtra("new_kq"));
				break;
			}
		}
	}

	/**
	 * 设置邮箱显示文本
	 * 
	 * @param str_email
	 */
	public void setEmailTxt(String str_email) {
		email_txt.setText(str_email);
	}

	/**
	 * 设置手机号码显示文本
	 * 
	 * @param str_phone
	 */
	public void setPhoneTxt(String str_phone) {
		phone_txt.setText(str_phone);
	}

	/**
	 * 显示对话框
	 */
	private void showAddDialog() {
		// A new Dialog is built on every tap of the add button and replaces the reference held in
		// add_dialog.
		add_dialog = new Dialog(this, R.style.BaseDialog);
		View view = inflater.inflate(R.layout.account_dialog_layout, null);
		Button change_btn = (Button) view
				.findViewById(R.id.account_dialog_change);
		Button register_btn = (Button) view
				.findViewById(R.id.account_dialog_register);
		Button cancel_btn = (Button) view
				.findViewById(R.id.account_dialog_cancel);

		change_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);

		// Content is as wide as the screen, and the window is placed at the bottom centre with the
		// CommonDialogWindow animation.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewUtil.getScreenWidth(this),
				ViewGroup.LayoutParams.FILL_PARENT);
		add_dialog.setContentView(view, params);

		Window dialogWindow = add_dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow); // 添加动画
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		add_dialog.getWindow().setAttributes(lp);

		add_dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Clearing self stops the static field from pointing at a destroyed activity.
		if (null != self) {
			self = null;
		}
		super.onDestroy();
	}
}

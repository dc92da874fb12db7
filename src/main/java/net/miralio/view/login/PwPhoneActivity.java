/*
 * Starts password recovery by phone: the user enters a number, it is checked, and a verification
 * code is requested through UserServices while a LoadingDialog shows progress.
 * code_util.isNativePhone chooses between two send calls, and each has its own callback that ends
 * the dialog in success or failure. When the dialog reports state 1, IdentifyActivity opens with
 * the number and this screen finishes. The static self lets PwUpdateActivity close this screen
 * after a reset; it is set in onCreate and cleared in onDestroy.
 */
package net.miralio.view.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.CodeUtil;
import net.miralio.utils.StringUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class PwPhoneActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {

	private Button next_btn;
	private TextView desc_txt, no_txt;
	private RelativeLayout zone_layout;
	private TextView email_txt, warn_txt;
	private EditText phone_edit;
	private String str_phone;
	private LoadingDialog load_dialog;
	private UserServices uservices;
	private CodeUtil code_util;
	private MApplication mApp;
	/**
	 * Holds the live instance so another screen can finish it; null once this activity is
	 * destroyed.
	 */
	public static PwPhoneActivity self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_phone_layout);
		initTitle();
		self=this;
		mApp = (MApplication) getApplication();
		uservices = new UserServicesImpl(mApp);
		code_util = new CodeUtil(PwPhoneActivity.this);

		next_btn = (Button) findViewById(R.id.pw_phone_next_btn);
		desc_txt = (TextView) findViewById(R.id.pw_hone_zone_desc_txt);
		no_txt = (TextView) findViewById(R.id.pw_hone_zone_no_txt);
		zone_layout = (RelativeLayout) findViewById(R.id.pw_hone_zone_layout);
		email_txt = (TextView) findViewById(R.id.pw_phone_email_txt);
		warn_txt = (TextView) findViewById(R.id.pw_phone_warn_txt);
		phone_edit = (EditText) findViewById(R.id.pw_phone_phone_edit);

		next_btn.setOnClickListener(this);
		zone_layout.setOnClickListener(this);
		email_txt.setOnClickListener(this);

		// setFlags replaces all paint flags with the underline flag rather than adding it.
		email_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		load_dialog = new LoadingDialog(PwPhoneActivity.this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);

		handle_btn.setVisibility(View.INVISIBLE);

		title_txt.setText(getResources().getString(R.string.pw_phone_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:

			finish();

			break;
		case R.id.pw_hone_zone_layout:
			Intent zone_intent = new Intent();
			zone_intent.setClass(PwPhoneActivity.this, SelectZoneActivity.class);
			// Request code 111 is matched in onActivityResult to fill in the zone labels.
			startActivityForResult(zone_intent, 111);

			break;
		case R.id.pw_phone_email_txt:
			Intent email_intent = new Intent();
			email_intent.setClass(PwPhoneActivity.this, PwEmailActivity.class);
			startActivity(email_intent);

			break;
		case R.id.pw_phone_next_btn:

			// Kept in a field because dialogResult passes the same number to IdentifyActivity
			// after the asynchronous send ends. It is not trimmed, so it reaches
			// StringUtil.isMobileNO exactly as typed.
			str_phone = phone_edit.getText().toString();
			if ("".equals(str_phone)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("手机号码不能为空");
			} else if (!StringUtil.isMobileNO(str_phone)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("手机号码格式错误");
			} else {
				warn_txt.setVisibility(View.GONE);

				load_dialog.show();
				load_dialog.setText("正在发送");
				// When isNativePhone is true, the response is a ListMapInfo carrying a code,
				// handled by sendCode_cb2; otherwise a plain BaseInfo result goes to sendCode_cb.
				// Both pass "0", where RegisterActivity passes "1".
				if (code_util.isNativePhone(str_phone)) {
					uservices.sendCodeByPhone2(str_phone, "0", sendCode_cb2);
				} else {
					uservices.sendCodeByPhone(str_phone, "0", sendCode_cb);
				}
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the picker started with code 111 updates the labels, so a
		// cancelled pick keeps the previous zone; zone_no "86" displays as "+86".
		if (resultCode == RESULT_OK && requestCode == 111) {
			String zone_desc = data.getStringExtra("zone_desc");
			String zone_no = data.getStringExtra("zone_no");
			desc_txt.setText(zone_desc);
			no_txt.setText("+" + zone_no);
		}
	}

	@Override
	public void dialogResult(int tag, int state) {
		// State 1 is the success path: IdentifyActivity gets the number with type "1", and this
		// screen finishes so back navigation skips it. Any other state leaves the user here to
		// retry.
		if (state == 1) {
			Intent intent = new Intent();
			intent.setClass(PwPhoneActivity.this, IdentifyActivity.class);
			intent.putExtra("phone", str_phone);
			intent.putExtra("type", "1");
			startActivity(intent);
			finish();
		}
	}

	AjaxCallBack<BaseInfo> sendCode_cb = new AjaxCallBack<BaseInfo>(
			BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);

			// A DNS failure shows the no-network string; any other error gets a generic failure
			// message.
			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("发送失败!");
			}

		}

		@Override
		public void onSuccess(BaseInfo data) {
			// Only result 1 counts as sent; any other result code ends the dialog as a failure.
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("发送成功!");
			} else {
				load_dialog.setFinishFailure("发送失败!");
			}
		}
	};

	AjaxCallBack<ListMapInfo> sendCode_cb2 = new AjaxCallBack<ListMapInfo>(
			ListMapInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);

			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("发送失败");
			}

		}

		@Override
		public void onSuccess(ListMapInfo data) {
			// On result 1 the first entry of the data list is read as a map, and its "code" value
			// goes to code_util.sendCode before the dialog is marked successful. A null response
			// or any other result is a failure.
			if (data != null && data.getResult() == 1) {
				Map<String, Object> map = (Map<String, Object>) data.getData().get(0);
				String str_code = (String) map.get("code");
				code_util.sendCode(str_code);
				load_dialog.setFinishSuccess("发送成功");

			} else {
				load_dialog.setFinishFailure("发送失败");
			}
		}
	};

	@Override
	protected void onDestroy() {
		if(self!=null){
			self=null;
		}
		super.onDestroy();
	}
}

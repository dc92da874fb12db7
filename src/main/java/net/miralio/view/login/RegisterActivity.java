/*
 * Starts registration by phone: the user enters a number, confirms it in a small dialog, and a
 * verification code is requested while a LoadingDialog shows progress. An agreement checkbox
 * enables or disables the send button, and links open HelpActivity with a "type" extra of "help",
 * "protocol" or "policy". As in PwPhoneActivity, code_util.isNativePhone chooses between two send
 * calls, each with its own callback, and a result of -1 is reported as a number already in use.
 * When the dialog reports state 1, IdentifyActivity opens with the number and type "0".
 */
package net.miralio.view.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {

	private RelativeLayout zone_layout;
	private TextView zone_txt, protocol_txt, isprotocol_txt, policy_txt;
	private ImageView isprotocol_img;
	/**
	 * Starts true; each tap on the checkbox image or its label flips it and sets send_btn enabled
	 * to the new value, so sending needs the box ticked.
	 */
	private boolean is_protocol = true;
	/**
	 * Default zone number, replaced by the zone_no extra when a zone is picked.
	 */
	private String str_zone_no = "0086";
	private Button send_btn;
	private LayoutInflater inflater;
	private Dialog dialog;
	private Drawable select_da, noselect_da;
	private EditText phone_edit;
	private TextView warn_txt;
	private String str_phone;
	private UserServices uservices;
	private LoadingDialog load_dialog;
	/**
	 * Set in onCreate and cleared in onDestroy so other screens can reach the live instance.
	 */
	public static RegisterActivity self;
	private MApplication mApp;
	private CodeUtil code_util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rigister_layout);
		self=this;
		mApp = (MApplication) getApplication();
		// Kept for showCodeDialog, which inflates the confirmation layout each time it runs.
		inflater = this.getLayoutInflater();
		initView();
	}

	private void initView() {
		initTitle();
		code_util = new CodeUtil(RegisterActivity.this);
		send_btn = (Button) findViewById(R.id.register_send_btn);
		zone_layout = (RelativeLayout) findViewById(R.id.register_zone_layout);
		zone_txt = (TextView) findViewById(R.id.register_zone_txt);
		protocol_txt = (TextView) findViewById(R.id.register_protocol_txt);
		policy_txt = (TextView) findViewById(R.id.register_policy_txt);
		isprotocol_txt = (TextView) findViewById(R.id.register_is_protocol_txt);
		warn_txt = (TextView) findViewById(R.id.register_warn_txt);
		isprotocol_img = (ImageView) findViewById(R.id.register_is_protocol_img);
		phone_edit = (EditText) findViewById(R.id.register_phone_edit);
		send_btn.setOnClickListener(this);
		zone_layout.setOnClickListener(this);
		protocol_txt.setOnClickListener(this);
		policy_txt.setOnClickListener(this);
		isprotocol_txt.setOnClickListener(this);
		isprotocol_img.setOnClickListener(this);

		protocol_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		policy_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// Both drawables are loaded once here and swapped onto the checkbox image as it toggles.
		select_da = getResources().getDrawable(
				R.drawable.register_check_select_icon);
		noselect_da = getResources().getDrawable(
				R.drawable.register_check_noselect_icon);

		uservices = new UserServicesImpl(mApp);
		load_dialog = new LoadingDialog(RegisterActivity.this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.register_help_icon);

		title_txt.setText(getResources().getString(R.string.register_title_txt));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:

			finish();

			break;
		case R.id.common_title_imageBtn:
			Intent help_intent = new Intent();
			help_intent.setClass(RegisterActivity.this, HelpActivity.class);
			help_intent.putExtra("type", "help");
			startActivity(help_intent);

			break;
		case R.id.register_zone_layout:
			Intent zone_intent = new Intent();
			zone_intent.setClass(RegisterActivity.this,
					SelectZoneActivity.class);
			startActivityForResult(zone_intent, 111);

			break;
		case R.id.register_is_protocol_img:
		case R.id.register_is_protocol_txt:
			if (is_protocol) {
				is_protocol = false;
				isprotocol_img.setBackgroundDrawable(noselect_da);

				send_btn.setEnabled(false);
			} else {
				is_protocol = true;
				isprotocol_img.setBackgroundDrawable(select_da);

				send_btn.setEnabled(true);
			}

			break;
		case R.id.register_protocol_txt:
			Intent protocol_intent = new Intent();
			protocol_intent.setClass(RegisterActivity.this, HelpActivity.class);
			protocol_intent.putExtra("type", "protocol");
			startActivity(protocol_intent);

			break;
		case R.id.register_policy_txt:
			Intent policy_intent = new Intent();
			policy_intent.setClass(RegisterActivity.this, HelpActivity.class);
			policy_intent.putExtra("type", "policy");
			startActivity(policy_intent);

			break;
		case R.id.register_send_btn:

			// Saved in the field because the confirm handler and dialogResult read it later, after
			// this click has returned.
			str_phone = phone_edit.getText().toString();
			if ("".equals(str_phone)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("手机号码不能为空");
			} else if (!StringUtil.isMobileNO(str_phone)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("手机号码格式不对");
			} else {
				warn_txt.setVisibility(View.GONE);
				showCodeDialog(str_phone);
			}

			break;
		// These two ids belong to the buttons of the confirmation dialog built by showCodeDialog,
		// which registers this activity as their listener.
		case R.id.register_dialog_cancel:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			break;
		case R.id.register_dialog_sure:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Sends to str_phone as it was validated on the send click; passes "1" where
			// PwPhoneActivity passes "0".
			load_dialog.show();
			load_dialog.setText("正在发送");
			if (code_util.isNativePhone(str_phone)) {
				uservices.sendCodeByPhone2(str_phone, "1", sendCode_cb2);
			} else {
				uservices.sendCodeByPhone(str_phone, "1", sendCode_cb);
			}
			break;
		}
	}

	private void showCodeDialog(final String str_phone) {
		// A new Dialog is built on every valid send click and kept in the field so the sure and
		// cancel handlers can dismiss it.
		dialog = new Dialog(RegisterActivity.this, R.style.BaseDialog);

		View view = inflater.inflate(R.layout.register_dialog_layout, null);

		TextView no_txt = (TextView) view
				.findViewById(R.id.register_dialog_phone_no);
		Button sure_btn = (Button) view.findViewById(R.id.register_dialog_sure);
		Button cancel_btn = (Button) view
				.findViewById(R.id.register_dialog_cancel);

		no_txt.setText(str_phone);

		// The width is two thirds of mApp.screenW, so 1080 gives 720 pixels; the height wraps the
		// content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (mApp.screenW * 2 / 3.0),
				LinearLayout.LayoutParams.WRAP_CONTENT);

		dialog.setContentView(view, params);

		sure_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return for request 111 updates the zone. The label joins "+", the
		// number and the description, so "0086" shows as "+0086" followed by the description.
		if (resultCode == RESULT_OK && requestCode == 111) {
			String zone_desc = data.getStringExtra("zone_desc");
			str_zone_no = data.getStringExtra("zone_no");
			zone_txt.setText("+" + str_zone_no + zone_desc);
		}
	}

	@Override
	public void dialogResult(int tag, int state) {
		// Unlike PwPhoneActivity, this screen stays open after moving to IdentifyActivity; other
		// states do nothing.
		if (state == 1) {
			Intent intent = new Intent();
			intent.setClass(RegisterActivity.this, IdentifyActivity.class);
			intent.putExtra("phone", str_phone);
			intent.putExtra("type", "0");
			startActivity(intent);

		}
	}

	AjaxCallBack<BaseInfo> sendCode_cb = new AjaxCallBack<BaseInfo>(
			BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);

			// A DNS failure shows the no-network string; other errors get a generic failure
			// message.
			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("发送失败");
			}

		}

		@Override
		public void onSuccess(BaseInfo data) {
			// Result 1 is success, -1 is reported as a number already in use, and anything else is
			// a generic failure.
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("发送成功");
			} else if (data.getResult() == -1) {
				load_dialog.setFinishFailure("号码已被使用");
			} else {
				load_dialog.setFinishFailure("发送失败");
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
			// On result 1 the dialog is marked successful first, then the "code" value from the
			// first data entry goes to code_util.sendCode. Results -1 and others are handled as in
			// sendCode_cb, and a null response counts as failure.
			if (data != null && data.getResult() == 1) {
				load_dialog.setFinishSuccess("发送成功");
				Map<String, Object> map = (Map<String, Object>) data.getData().get(0);
				String str_code = (String) map.get("code");
				code_util.sendCode(str_code);
			} else if (data != null && data.getResult() == -1) {
				load_dialog.setFinishFailure("号码已被使用");
			} else {
				load_dialog.setFinishFailure("发送失败");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Cleared so nothing reaches this destroyed instance through the static field.
		if(self!=null){
			self=null;
		}
		super.onDestroy();
	}
}

/*
 * Sets a new password after recovery: two entries are validated, then resetPasswordByPhone or
 * resetPasswordByEmail is called according to the "type" extra, while a LoadingDialog shows
 * progress. The title's handle button submits and stays disabled while a request is in flight. If
 * a user is logged in, a successful result also updates and saves the cached password. When the
 * dialog reports state 1, this screen and any live PwEmailActivity or PwPhoneActivity are finished
 * through their static self references.
 */
package net.miralio.view.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class PwUpdateActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {
	private EditText new_edit, rnew_edit;
	private TextView warn_txt;
	private String str_new, str_type, str_phone, str_email;
	private UserServices uservices;
	private LoadingDialog load_dialog;
	private MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_update_layout);
		initView();
	}

	private void initView() {
		initTitle();
		mApp = (MApplication) getApplication();
		uservices = new UserServicesImpl(mApp);
		str_type = getIntent().getStringExtra("type");
		// Only the exact type "phone" reads the phone extra; any other value, including a missing
		// one, takes the email path.
		if ("phone".equals(str_type)) {
			str_phone = getIntent().getStringExtra("phone");
		} else {
			str_email = getIntent().getStringExtra("email");
		}
		new_edit = (EditText) findViewById(R.id.pw_update_new_edit);

		rnew_edit = (EditText) findViewById(R.id.pw_update_rnew_edit);

		warn_txt = (TextView) findViewById(R.id.pw_update_warn_txt);

		load_dialog = new LoadingDialog(PwUpdateActivity.this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);

		title_txt.setText(getResources().getString(R.string.update_pw_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:

			finish();

			break;
		case R.id.common_title_imageBtn:

			changePassword();

			break;
		}
	}

	private void changePassword() {
		// Both entries are trimmed before the checks, so "abc " and "abc" count as matching and
		// "abc" is what gets sent.
		str_new = new_edit.getText().toString().trim();
		String str_rnew = rnew_edit.getText().toString().trim();
		// Checks run in order and stop at the first failure: empty new, empty repeat, mismatch,
		// then equality with the cached password, which is compared only when a user is logged in.
		if (TextUtils.isEmpty(str_new)) {
			warn_txt.setVisibility(View.VISIBLE);
			warn_txt.setText("新密码不能为空");
		} else if (TextUtils.isEmpty(str_rnew)) {
			warn_txt.setVisibility(View.VISIBLE);
			warn_txt.setText("重复密码不能为空");
		} else if (!str_new.equals(str_rnew)) {
			warn_txt.setVisibility(View.VISIBLE);
			warn_txt.setText("新密码与重复密码不一致");
		} else if (mApp.userinfo != null
				&& str_new.equals(mApp.userinfo.getPassword())) {
			warn_txt.setVisibility(View.VISIBLE);
			warn_txt.setText("新密码不能跟旧密码一致");
		} else {
			warn_txt.setVisibility(View.GONE);

			// Disabled to block a second submission; dialogResult enables it again when the dialog
			// ends in any state other than 1.
			handle_btn.setEnabled(false);

			if ("phone".equals(str_type)) {
				load_dialog.show();
				load_dialog.setText("正在修改");
				uservices.resetPasswordByPhone(str_phone, str_new,
						updatePw_cb);
			} else {
				load_dialog.show();
				load_dialog.setText("正在修改");
				uservices.resetPasswordByEmail(str_email, str_new,
						updatePw_cb);
			}
		}
	}

	@Override
	public void dialogResult(int tag, int state) {
		// State 1 closes the whole recovery flow: this screen plus whichever of PwEmailActivity or
		// PwPhoneActivity is still alive, found through their static self fields.
		if (state == 1) {
			finish();
			if (PwEmailActivity.self != null) {
				PwEmailActivity.self.finish();
			}
			if (PwPhoneActivity.self != null) {
				PwPhoneActivity.self.finish();
			}
		} else {
			handle_btn.setEnabled(true);
		}
	}

	AjaxCallBack<BaseInfo> updatePw_cb = new AjaxCallBack<BaseInfo>(
			BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);

			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("修改失败!");
			}

		}

		@Override
		public BaseInfo doData(BaseInfo t) {
			// a user resetting a forgotten password may not be logged in
			if (mApp.userinfo != null && t != null && t.getResult() == 1) {
				// str_new holds the trimmed value that was sent, so the cached password matches
				// what the server was given.
				mApp.userinfo.setPassword(str_new);
				uservices.saveUserInfo(mApp, mApp.userinfo,
						false);
			}
			return super.doData(t);
		}

		@Override
		public void onSuccess(BaseInfo data) {
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("修改成功!");
			} else {
				load_dialog.setFinishFailure("修改失败!");
			}
		}
	};
}

/*
 * Binds a phone number or email, chosen by the "type" extra, to the account after checking the
 * entry and password. The bind button validates the entry: StringUtil checks the mobile or email
 * format, and the password must have at least six characters. It then disables itself and calls
 * UserServices.bindAccount with one of two callbacks. Both callbacks re-enable the button and show
 * a toast on network failure or on a result from -1 to -49. Otherwise they open BindCheckActivity
 * with the type, entry and password, and the second one first has CodeUtil send a code.
 */
package net.miralio.view.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.CodeUtil;
import net.miralio.utils.StringUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 账号绑定<br>
 * 适用绑定手机,邮箱
 * 
 * 
 */
public class BindAccountActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {
	/**
	 * Holds the latest instance that ran initView; onDestroy sets it back to null.
	 */
	public static BindAccountActivity self = null;
	/** String,用于存放从上页传递进来的请求类型 */
	private String str_type = "";
	/** TextView,显示绑定的类型(手机,邮箱)及输入提示 */
	private TextView phone_txt, email_txt, warn_txt1, warn_txt2;
	/** EditText,输入绑定账号(手机,邮箱),输入密码 */
	private EditText content_edit, pw_edit;
	/** Button,绑定,取消 */
	private Button bind_btn, no_btn;

	/**
	 * Inputs captured at the last bind click; the callbacks read these later, so what reaches
	 * BindCheckActivity is what was validated.
	 */
	private String str_content = "", str_pw = "";

	private MApplication mApp;
	private UserServices uservices;
	private CodeUtil code_util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_bind_layout);
		initView();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, for example back from BindCheckActivity, so the
		// password must be typed again and a button disabled by an earlier request works again.
		if (null != pw_edit)
			pw_edit.setText("");
		if (null != bind_btn)
			bind_btn.setEnabled(true);
		super.onResume();
	}

	private void initView() {
		initTitle();
		self = this;
		mApp = (MApplication) getApplication();
		uservices = new UserServicesImpl(mApp);
		code_util = new CodeUtil(this);
		// Any other value, or no extra at all, shows neither label and skips the format check in
		// onClick, leaving only the password check.
		str_type = getIntent().getStringExtra("type");

		email_txt = (TextView) findViewById(R.id.bind_account_email_txt);
		phone_txt = (TextView) findViewById(R.id.bind_account_phone_txt);
		bind_btn = (Button) findViewById(R.id.bind_account_bind_btn);
		no_btn = (Button) findViewById(R.id.bind_account_no_btn);
		content_edit = (EditText) findViewById(R.id.bind_account_content_edit);
		pw_edit = (EditText) findViewById(R.id.bind_account_pw_edit);
		warn_txt1 = (TextView) findViewById(R.id.bind_account_warn_txt1);
		warn_txt2 = (TextView) findViewById(R.id.bind_account_warn_txt2);

		bind_btn.setOnClickListener(this);
		no_btn.setOnClickListener(this);

		// 根据type的类型显示手机或邮箱
		if ("phone".equals(str_type)) {
			phone_txt.setVisibility(View.VISIBLE);
		} else if ("email".equals(str_type)) {
			email_txt.setVisibility(View.VISIBLE);
		}
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		// The back button is hidden, so the cancel button is the on-screen way to leave.
		back_btn.setVisibility(View.INVISIBLE);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.bind_account_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_account_bind_btn:
			// An analytics event is recorded on every click, before any validation.
			MobclickAgent.onEvent(BindAccountActivity.this, "kqtwo_dimensional_code");
			str_content = content_edit.getText().toString();
			str_pw = pw_edit.getText().toString();
			if ("phone".equals(str_type)) {
				if ("".equals(str_content)
						|| !StringUtil.isMobileNO(str_content)) {
					warn_txt1.setVisibility(View.VISIBLE);
					warn_txt1.setText("请输入正确的手机号码");
					// break leaves the switch, so no request is sent and the warning stays visible
					// until a later click passes this check.
					break;
				}
			} else if ("email".equals(str_type)) {
				if ("".equals(str_content)
						|| !StringUtil.isEmailNO(str_content)) {
					warn_txt1.setVisibility(View.VISIBLE);
					warn_txt1.setText("请输入正确的邮箱地址");
					break;
				}
			}
			warn_txt1.setVisibility(View.GONE);
			// A five-character password such as "abcde" fails here; six or more characters pass.
			if ("".equals(str_pw) || str_pw.length() < 6) {
				warn_txt2.setVisibility(View.VISIBLE);
				warn_txt2.setText("密码不能少于6位");
				break;
			}
			warn_txt2.setVisibility(View.GONE);
			// Stays disabled until a callback re-enables it or onResume runs, so repeated taps
			// can't send a second request.
			bind_btn.setEnabled(false);
			// 如果是手机绑定
			if ("phone".equals(str_type)
					&& code_util.isNativePhone(str_content)) {
				// Phone numbers that CodeUtil.isNativePhone accepts use bind_cb2, which also sends
				// a code; email and all other phone numbers use bind_cb.
				uservices.bindAccount(mApp, str_content, str_pw, bind_cb2);
			} else {
				uservices.bindAccount(mApp, str_content, str_pw, bind_cb);
			}
			break;
		case R.id.bind_account_no_btn:
			finish();
			break;
		}
	}

	AjaxCallBack<BaseInfo> bind_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			bind_btn.setEnabled(true);
			Toast.makeText(BindAccountActivity.this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT)
					.show();
			if (t instanceof UnknownHostException) {
			}
		}

		@Override
		public void onSuccess(BaseInfo data) {
			// Only results from -1 to -49 count as errors: -3 shows the server's message and keeps
			// the user here, while 0, 1 or -50 all open BindCheckActivity. On that path the button
			// stays disabled until onResume.
			if (data.getResult() < 0 && data.getResult() > -50) {
				bind_btn.setEnabled(true);
				Toast.makeText(BindAccountActivity.this, data.getMsg(), Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent();
				intent.setClass(BindAccountActivity.this, BindCheckActivity.class);
				intent.putExtra("type", str_type);
				intent.putExtra("content", str_content);
				intent.putExtra("pw", str_pw);
				startActivity(intent);
			}
		}
	};

	AjaxCallBack<BaseInfo> bind_cb2 = new AjaxCallBack<BaseInfo>(BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			bind_btn.setEnabled(true);
			Toast.makeText(BindAccountActivity.this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT)
					.show();
			if (t instanceof UnknownHostException) {
			}
		}

		@Override
		public void onSuccess(BaseInfo data) {
			// Same result rule as bind_cb; the only extra step is asking CodeUtil to send a code
			// to the entered number before BindCheckActivity opens.
			if (data.getResult() < 0 && data.getResult() > -50) {
				bind_btn.setEnabled(true);
				Toast.makeText(BindAccountActivity.this, data.getMsg(), Toast.LENGTH_SHORT)
						.show();
			} else {
				// 调用发送验证码方法
				code_util.sendCode(str_content);
				Intent intent = new Intent();
				intent.setClass(BindAccountActivity.this, BindCheckActivity.class);
				intent.putExtra("type", str_type);
				intent.putExtra("content", str_content);
				intent.putExtra("pw", str_pw);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (null != self) {
			self = null;
		}
		super.onDestroy();
	}

	@Override
	public void dialogResult(int tag, int state) {
	}

}

/*
 * Email step of password reset: the user enters an address and requests a code, then enters that
 * code and confirms with the title bar button. A single loading dialog serves both requests, and
 * its tag tells dialogResult which request has just finished. A successful send locks the address
 * and the send button and allows verification. A successful check opens PwUpdateActivity with the
 * email and type "email", then closes this screen.
 */
package net.miralio.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.StringUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 *  <p>Package:net.miralio.view.login</p>
 *  <p>FileName:PwEmailActivity.java</p> 
 *  <p>用途:修改密码-验证邮箱</p> 
 *
 */
public class PwEmailActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	private Button send_btn;	
	private TextView warn_txt,warn_txt2;										// 警告标签
	private EditText email_edit,code_edit;										// 输入框
	
	/**
	 * Becomes true only in dialogResult after a successful send and is never reset, so
	 * verification stays blocked until a send has succeeded.
	 */
	private boolean is_code = false;											// 是否发送过验证码
	
	private MApplication mApp;													// 程序缓存对象
	private LoadingDialog load_dialog;											// 等待框
	private UserServices uservices;												// 用户操作服务
	/**
	 * Taken at send time; verification reuses it, and the address field is disabled after a
	 * successful send, so the code is checked against the address it was sent to.
	 */
	private String str_email;													// 邮箱字符串
	
	public static PwEmailActivity self = null;									// 界面实例
	
	/**
	 * Dialog tags telling the send request apart from the check request in dialogResult.
	 */
	private static final int DIALOG_SEND_TAG = 100;
	private static final int DIALOG_CHECK_TAG = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_email_layout);
		// 调用初始化方法
		initTitle();
		// Set in onCreate and cleared in onDestroy; null while no instance exists.
		self = this;
		send_btn = (Button) findViewById(R.id.pw_email_send_btn);
		email_edit = (EditText) findViewById(R.id.pw_email_address_edit);
		code_edit = (EditText) findViewById(R.id.pw_email_code_edit);
		warn_txt = (TextView) findViewById(R.id.pw_email_warn_txt);
		warn_txt2 = (TextView) findViewById(R.id.pw_email_warn_txt2);
		
		mApp = (MApplication) getApplication();
		uservices = new UserServicesImpl(mApp);
		
		send_btn.setOnClickListener(this);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		// The send button is made four fifths as tall as the code field, e.g. a 60 px field gives
		// a 48 px button; the field is measured first because layout has not run yet.
		ViewUtil.measureView(code_edit);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
					(	LinearLayout.LayoutParams.WRAP_CONTENT,
						(int)(code_edit.getMeasuredHeight() * 4 / 5.0));
		send_btn.setLayoutParams(params);
	}
	
	/** 
	* initTitle() 初始化标题
	* @return void   
	*/
	private void initTitle(){
		// back_btn, handle_btn and title_txt are not declared in this class, so they come from
		// BaseActivity.
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		title_txt.setText(getResources().getString(R.string.pw_phone_title));
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_layout_backBtn:
				this.finish();
				break;
			case R.id.pw_email_send_btn:
				str_email = email_edit.getText().toString();
				// Empty address is checked first, then its format through StringUtil.isEmailNO;
				// only a valid address starts the request.
				if("".equals(str_email)){
					warn_txt.setVisibility(View.VISIBLE);
					warn_txt.setText("邮箱地址不能为空");
				}else if(!StringUtil.isEmailNO(str_email)){
					warn_txt.setVisibility(View.VISIBLE);
					warn_txt.setText("邮箱地址格式不正确");
				}else{
					warn_txt.setVisibility(View.GONE);
					load_dialog.show();
					// The tag must be set before the request so the later dialogResult call knows
					// which step finished.
					load_dialog.setTag(DIALOG_SEND_TAG);
					load_dialog.setText("正在发送");
					uservices.sendCodeByEmail(str_email, "0", sendCode_cb);
				}
				break;
			// The title bar button confirms the code.
			case R.id.common_title_imageBtn:
				String str_code = code_edit.getText().toString();
				// A code must have been sent before an empty code is even checked, so the "send
				// first" warning takes priority.
				if(!is_code){
					warn_txt2.setVisibility(View.VISIBLE);
					warn_txt2.setText("请先发送验证码");
				}else if("".equals(str_code)){
					warn_txt2.setVisibility(View.VISIBLE);
					warn_txt2.setText("验证码不能为空");
				}else{
					warn_txt2.setVisibility(View.GONE);
					load_dialog.show();
					load_dialog.setTag(DIALOG_CHECK_TAG);
					load_dialog.setText("正在验证");
					uservices.checkEmailCode(str_email, str_code, checkCode_cb);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only state 1 acts: a send success locks the address and send button and allows verification,
	 * while a check success moves on to the password update screen.
	 */
	@Override
	public void dialogResult(int tag, int state) {
		if(state == 1){
			if(tag == DIALOG_SEND_TAG){
				email_edit.setEnabled(false);
				send_btn.setEnabled(false);
				is_code = true;
			}else if(tag == DIALOG_CHECK_TAG){
				Intent intent = new Intent();
				intent.setClass(this, PwUpdateActivity.class);
				intent.putExtra("email", str_email);
				intent.putExtra("type", "email");
				startActivity(intent);
				finish();
			}
		}
	}
	
	AjaxCallBack<BaseInfo> sendCode_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class){
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// An unknown host gets the no-network message; every other failure gets the
			// send-failed text.
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("发送失败!");
			}
		}
		@Override
		public void onSuccess(BaseInfo data) {
			// Only result 1 counts as sent; any other result is shown as a failure.
			if(data.getResult() == 1){
				load_dialog.setFinishSuccess("发送成功!");
			}else{
				load_dialog.setFinishFailure("发送失败!");
			}
		}
	};
	
	AjaxCallBack<BaseInfo> checkCode_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class){
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("验证失败!");
			}
		}
		@Override
		public void onSuccess(BaseInfo data) {
			// Only result 1 counts as a valid code.
			if(data.getResult() == 1){
				load_dialog.setFinishSuccess("验证成功!");
			}else{
				load_dialog.setFinishFailure("验证失败!");
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Drops the static reference so it does not outlive this instance.
		if(self != null){
			self = null;
		}
		super.onDestroy();
	}
}

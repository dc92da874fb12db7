/*
 * Lets the user confirm binding a phone number or email address by entering a verification code
 * sent to it. The intent supplies the type ("email" or "phone"), the address in content and a
 * password; the address is shown and the matching label pair is made visible. A TimeTask counts
 * down 180 seconds on the resend button, which stays disabled until the countdown ends. Resending
 * calls bindAccount again; confirming calls checkBindCode, whose callback stores the new address
 * in the shared user info. A dialog result of 1 then either restarts the countdown or updates
 * AccountActivity, closes BindAccountActivity and finishes. The back button, the back key and
 * onDestroy each cancel the countdown.
 */
package net.miralio.view.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * Both requests share one LoadingDialog, so the tag set before each show() is what routes the
 * outcome back to dialogResult.
 */
public class BindCheckActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	/**
	 * Tags telling dialogResult whether the finished request was a resend or a code check.
	 */
	private static final int DIALOG_RESEND = 100;
	private static final int DIALOG_BIND = 101;

	private TextView phone_txt,email_txt,content_txt,warn_txt;
	private TextView phone_txt2,email_txt2;
	private Button sure_btn,resend_btn,email_btn;
	private EditText code_edit;

	private MApplication mApp;
	private LoadingDialog load_dialog;
	private UserServices uservices;

	/**
	 * Overwritten in initView by getStringExtra, which gives null for an absent extra; the
	 * "email".equals(str_type) form keeps a null type from throwing and just leaves both label
	 * pairs hidden.
	 */
	private String str_type = "";
	private String str_content = ""; 
	private String str_pw = "";
	/**
	 * Suffix appended to the remaining seconds on the resend button, e.g. 180 followed by this
	 * text.
	 */
	private String str_resend = "秒后重新发送";

	/**
	 * Seconds left, decremented on TimeTask's background thread; setting it to -1 makes that
	 * loop's condition false on its next check.
	 */
	private int int_time = -1;
	private TimeTask ttask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_bind_check_layout);
		initView();
	}
	private void initView(){
		initTitle();
		mApp = (MApplication) getApplication();
		uservices = new UserServicesImpl(mApp);


		str_type = getIntent().getStringExtra("type");
		str_content = getIntent().getStringExtra("content");
		str_pw = getIntent().getStringExtra("pw");

		phone_txt = (TextView)findViewById(R.id.bind_check_phone_txt);
		email_txt = (TextView)findViewById(R.id.bind_check_email_txt);
		phone_txt2 = (TextView)findViewById(R.id.bind_check_phone_txt2);
		email_txt2 = (TextView)findViewById(R.id.bind_check_email_txt2);
		sure_btn = (Button)findViewById(R.id.bind_check_sure_btn);
		resend_btn = (Button)findViewById(R.id.bind_check_resend_btn);
		email_btn = (Button)findViewById(R.id.bind_check_email_btn);
		content_txt = (TextView)findViewById(R.id.bind_check_content_txt);
		warn_txt = (TextView)findViewById(R.id.bind_check_warn_txt);
		code_edit = (EditText)findViewById(R.id.bind_check_content_edit);

		content_txt.setText(str_content);

		sure_btn.setOnClickListener(this);
		resend_btn.setOnClickListener(this);
		email_btn.setOnClickListener(this);

		// Resend stays disabled until TimeTask's onPostExecute enables it after the 180 one-second
		// ticks.
		resend_btn.setEnabled(false);
		ttask = new TimeTask();
		ttask.execute(180);
		if("email".equals(str_type)){
			email_txt.setVisibility(View.VISIBLE);
			email_txt2.setVisibility(View.VISIBLE);
		}else if("phone".equals(str_type)){
			phone_txt.setVisibility(View.VISIBLE);
			phone_txt2.setVisibility(View.VISIBLE);
		}

		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	private void initTitle(){ 
		back_btn = (ImageButton) this.findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) this.findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) this.findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.bind_check_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn://返回
			// Stop the countdown before leaving so no further progress updates reach the button of
			// a finishing screen.
			if(ttask != null){
				int_time = -1;
				ttask.cancel(true);
				ttask = null;
			}
			finish();
			break;
		case R.id.bind_check_resend_btn://重新发送
			load_dialog.setTag(DIALOG_RESEND);
			load_dialog.show();
			load_dialog.setText("正在重发");
			// Resend reuses the original bind request with the same address and password.
			uservices.bindAccount(mApp, str_content, str_pw, bind_cb);
			break;
		case R.id.bind_check_email_btn:
			Toast.makeText(this, "功能暂未开放",Toast.LENGTH_SHORT).show();
			break;
		case R.id.bind_check_sure_btn://确定
			String str_code = code_edit.getText().toString();
			// Only an exactly empty string is rejected; whitespace is sent as a code.
			if("".equals(str_code)){
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("验证码不能为空");
			}else{
				warn_txt.setVisibility(View.GONE);

				// The tag must be set before the request so dialogResult can tell this outcome
				// from a resend.
				load_dialog.setTag(DIALOG_BIND);
				load_dialog.show();
				load_dialog.setText("正在绑定");
				uservices.checkBindCode(mApp, str_content, str_code, checkBind_cb);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void dialogResult(int tag,int state) {
		// Only a state of 1 acts; any other state leaves the screen open for another attempt.
		if(tag == DIALOG_BIND){ 
			if(state == 1){
				// These static references are null when those screens are not alive, so each is
				// checked before use.
				if(AccountActivity.self != null){
					if("email".equals(str_type)){
						AccountActivity.self.setEmailTxt(str_content);
					}else if("phone".equals(str_type)){
						AccountActivity.self.setPhoneTxt(str_content);
					}
				}
				if(BindAccountActivity.self != null){
					BindAccountActivity.self.finish();
				}
				finish();
			}
		}else if(tag == DIALOG_RESEND){
			if(state == 1){
				// A fresh countdown after a resend; bind_cb has already disabled the button again.
				ttask = new TimeTask();
				ttask.execute(180);
			} 
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event still goes on to super after finish().
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(ttask != null){
				int_time = -1;
				ttask.cancel(true);
				ttask = null;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		if(ttask != null){
			int_time = -1;
			ttask.cancel(true);
			ttask = null;
		}
		super.onDestroy();
	}
	/**
	 * doData writes the server-returned id into mApp.userinfo and saves it when result is 1;
	 * onSuccess picks the dialog message from the same result value.
	 */
	AjaxCallBack<BaseInfo> checkBind_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("绑定失败!");
			}
		}
		@Override
		public BaseInfo doData(BaseInfo t) {
			if(t != null && t.getResult() == 1){
				if("phone".equals(str_type)){
					mApp.userinfo.setCellphone(t.getId());
				}else if("email".equals(str_type)){
					mApp.userinfo.setEmail(t.getId());
				}
				uservices.saveUserInfo(mApp, mApp.userinfo, false);
			}
			return super.doData(t);
		}
		@Override
		public void onSuccess(BaseInfo data) {
			if(data != null && data.getResult() == 1){
				load_dialog.setFinishSuccess("绑定成功!");
			}else{
				load_dialog.setFinishFailure("绑定失败!");
			}
		}
	};
	AjaxCallBack<BaseInfo> bind_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("重发失败!");
			}
		} 
		@Override
		public void onSuccess(BaseInfo data) {
			// Result 1 disables the button again, since it was enabled when the previous countdown
			// ended.
			if(data.getResult() == 1){
				load_dialog.setFinishSuccess("重发成功!");
				resend_btn.setEnabled(false);
			}else{
				load_dialog.setFinishFailure("重发失败!");
			}
		}
	};
	/**
	 * Counts down from the given seconds: execute(180) publishes 180, 179, ..., 1 a second apart,
	 * then onPostExecute restores the label and enables resend.
	 */
	class TimeTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int_time = params[0];
			while(int_time > 0){
				publishProgress(int_time);
				try{
					Thread.sleep(1000);
				}catch(Exception e){}
				int_time--;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the button text can be set here.
			resend_btn.setText(values[0]+str_resend);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			resend_btn.setText("重新发送");
			resend_btn.setEnabled(true);
			super.onPostExecute(result);
		}

	}

}

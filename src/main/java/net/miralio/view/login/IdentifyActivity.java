/*
 * Verification-code screen reached with a phone number and a type extra. It runs a 180-second
 * countdown on the resend button and sends the entered code, or a resend request, through
 * UserServices. The loading dialog's result callback then decides what follows. A successful check
 * opens InputInfoActivity when the type is "0", otherwise PwUpdateActivity with type "phone", and
 * passes the phone number on. The countdown and the back paths share int_time: setting it to -1
 * before cancelling is what stops the background loop.
 */
package net.miralio.view.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class IdentifyActivity extends BaseActivity implements OnClickListener
	, LoadingDialog.OnLoadingDialogResultListener{
	private Button send_btn,resend_btn;
	private EditText code_edit;
	private TextView no_txt;
	private MApplication mApp;
	private LoadingDialog load_dialog;
	private UserServices uservices;
	
	/**
	 * str_resend is appended to the remaining seconds on the resend button; str_type is replaced
	 * by the intent extra in initView.
	 */
	private String str_phone = "",str_resend = "秒后重新发送",
			str_type = "0";
	private TimeTask ttask;
	/**
	 * Seconds left, written by the countdown thread and reset to -1 by the UI thread to stop it.
	 */
	private int int_time = -1;
	/**
	 * Tags the loading dialog so dialogResult can tell whether a check or a resend finished.
	 */
	private final static int DIALOG_RESEND = 100, DIALOG_IDENTIFY = 101;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity_layout);
		initView();
	}
	
	private void initView(){
		initTitle();
		mApp = (MApplication)this.getApplication();
		uservices = new UserServicesImpl(mApp);
		
		str_phone = getIntent().getStringExtra("phone");
		str_type = getIntent().getStringExtra("type");
		
		send_btn = (Button)findViewById(R.id.identify_send_btn);
		resend_btn = (Button)findViewById(R.id.identity_resend_btn);
		code_edit = (EditText)findViewById(R.id.identify_code_edit);
		no_txt = (TextView)findViewById(R.id.identity_no_txt);
		
		send_btn.setOnClickListener(this);
		resend_btn.setOnClickListener(this);
		// Resend stays disabled until the countdown's onPostExecute re-enables it.
		resend_btn.setEnabled(false);
		no_txt.setText(str_phone);
		
		//开启线程执行重新发送验证码
		ttask = new TimeTask();
		ttask.execute(180);
		
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		//修改“立即验证”和输入框的高度一致
		ViewUtil.measureView(send_btn);
		// The button is measured before layout so its height is known here and can be given to the
		// code field.
		int height = send_btn.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, height);
		code_edit.setLayoutParams(params);
	}
	
	private void initTitle(){
		back_btn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView)findViewById(R.id.common_title_text);
		
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.identify_title_txt));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//立即验证
		case R.id.identify_send_btn:
			String str_code = code_edit.getText().toString();
			// An empty code never reaches the service; a toast is shown instead.
			if(!"".equals(str_code)){
				load_dialog.setTag(DIALOG_IDENTIFY);
				load_dialog.show();
				load_dialog.setText("正在验证");
				uservices.checkPhoneCode(str_phone, str_code
						, checkCode_cb);
			}else{
				Toast.makeText(IdentifyActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
			
		//重新发送
		case R.id.identity_resend_btn:
			load_dialog.setTag(DIALOG_RESEND);
			load_dialog.show();
			load_dialog.setText("正在重发");
			// The service's second argument flips with the type: "1" for type "0", and "0" for
			// anything else, including a missing type.
			if("0".equals(str_type)){
				uservices.sendCodeByPhone(str_phone, "1"
						, resendCode_cb);
			}else{
				uservices.sendCodeByPhone(str_phone, "0"
						, resendCode_cb);
			}
			break;
		
		//返回
		case R.id.common_layout_backBtn:
			// Setting int_time to -1 first matters. cancel(true) interrupts the sleep, and the
			// swallowed exception lets the loop go on. The loop then ends only because -1,
			// decremented to -2, fails the int_time>0 check.
			if(ttask!=null){
				int_time = -1;
				ttask.cancel(true);
				ttask = null;
			}
			finish();
			break;
		}
	}
	
	/**
	 * Acts only on state 1; on any other state the screen stays as it is, so the user can try
	 * again.
	 */
	@Override
	public void dialogResult(int tag,int state) {
		if(tag == DIALOG_IDENTIFY){
			if(state == 1){
				Intent intent = new Intent();
				if("0".equals(str_type)){
					intent.setClass(this, InputInfoActivity.class);
				}else{
					intent.setClass(this, PwUpdateActivity.class);
					intent.putExtra("type", "phone");
				}
				intent.putExtra("phone", str_phone);
				startActivity(intent);
				if(ttask!=null){
					int_time = -1;
					ttask.cancel(true);
					ttask = null;
				}
				finish();
			}
		}else if(tag == DIALOG_RESEND){
			if(state == 1){
				// A successful resend starts a new 180-second countdown and disables the button
				// again.
				resend_btn.setEnabled(false);
				ttask = new TimeTask();
				ttask.execute(180);
			}
		}
	}
	
	/**
	 * Both network callbacks report back to the loading dialog. An unknown host gets the
	 * no-network message, and a reply counts as success only when its result is 1.
	 */
	AjaxCallBack<BaseInfo> checkCode_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(
						getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("验证失败!");
			}
		}
		
		@Override
		public void onSuccess(BaseInfo data) {
			if(data.getResult() == 1){
				load_dialog.setFinishSuccess("验证成功!");
			}else{
				load_dialog.setFinishFailure("验证失败!");
			}
		}
	};
	
	AjaxCallBack<BaseInfo> resendCode_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(
						getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("重发失败!");
			}
		}
		
		@Override
		public void onSuccess(BaseInfo data) {
			if(data.getResult() == 1){
				load_dialog.setFinishSuccess("重发成功!");
			}else{
				load_dialog.setFinishFailure("重发失败!");
			}
		}
	};
	
	/***重发验证码的线程***/
	class TimeTask extends AsyncTask<Integer, Integer, Integer>{

		//该方法在主线程中执行
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		//执行线程中最重要的一个方法，用于在这里执行耗时操作，如加载网络数据等
		@Override
		protected Integer doInBackground(Integer... params) {
			// For 180, the button shows 180 down to 1, one second apart; the loop then ends at 0,
			// and onPostExecute restores the text and enables the button.
			int_time = params[0];
			while(int_time>0){
				//调用该方法后执行onProgressUpdate方法
				publishProgress(int_time);
				try{
					Thread.sleep(1000);
				}catch(Exception e){
					
				}
				int_time--;
			}			
			return null;
		}

		//用于更新ui，如进度条更新等
		@Override
		protected void onProgressUpdate(Integer... values) {
			resend_btn.setText(values[0]+str_resend);
			super.onProgressUpdate(values);
		}

		//执行完线程执行此方法
		@Override
		protected void onPostExecute(Integer result) {
			resend_btn.setText("重新发送");
			resend_btn.setEnabled(true);
			super.onPostExecute(result);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the countdown and finishes the screen, and the key is still passed on to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(ttask!=null){
				int_time = -1;
				ttask.cancel(true);
				ttask = null;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Entry screen offering login and registration: each button opens its activity, and login is told
 * it came from here through the type extra "first". The back key is intercepted and, instead of
 * closing the screen, shows a confirmation dialog. That dialog's confirm button records an
 * analytics event, shuts down the main screen if one is live, and then ends the process. A static
 * self reference is set while this screen exists and cleared in onDestroy so other classes can
 * reach it.
 */
package net.miralio.view.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.view.BaseActivity;
import net.miralio.view.main.MainActivity;

public class FirstActivity extends BaseActivity implements OnClickListener{
	private Button login_btn,register_btn;
	
	/**
	 * Set in initView and nulled in onDestroy, so it is non-null only while this instance lives.
	 */
	public static FirstActivity self;
	private MApplication mApp;
	
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_layout);
		
		initView();
	}
	
	private void initView(){
		// The inflater fetched just below must be ready before back is pressed, because
		// showWarnDialog builds its view with it.
		self = this;
		mApp = (MApplication)getApplication();
		inflater = getLayoutInflater();
		
		login_btn = (Button)findViewById(R.id.first_login_btn);
		register_btn = (Button)findViewById(R.id.first_register_btn);
		
		login_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		//登录
		case R.id.first_login_btn:
			intent = new Intent();
			intent.setClass(this, LoginNewActivity.class);
			intent.putExtra("type", "first");
			startActivity(intent);
			break;
			
		//注册
		case R.id.first_register_btn:
			intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the superclass never sees it and the screen
		// stays open; the app can be left this way only through the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showWarnDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showWarnDialog(){
		final Dialog dialog = new Dialog(FirstActivity.this,R.style.BaseDialog);		
		View view = inflater.inflate(R.layout.register_dialog_layout, null);
		TextView no_txt = (TextView)view.findViewById(R.id.register_dialog_phone_no);
		Button sure_btn = (Button)view.findViewById(R.id.register_dialog_sure);
		Button cancel_btn = (Button)view.findViewById(R.id.register_dialog_cancel);
		TextView title_txt = (TextView)view.findViewById(R.id.register_dialog_title);
		TextView content_txt = (TextView)view.findViewById(R.id.register_dialog_txt);
		// The shared dialog layout is reused as a plain yes/no question: its extra text line is
		// hidden, and the title and question are filled in here.
		content_txt.setVisibility(View.GONE);
		title_txt.setText("提示");
		no_txt.setText("确定退出软件?");
		// Dialog width is two thirds of the screen width, so a 720 px screen gives 480; the height
		// wraps the content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(mApp.screenW*2/3.0), 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		sure_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				// The dialog is closed and the event logged before the process is killed below,
				// and that kill runs whether or not a main screen exists.
				MobclickAgent.onEvent(FirstActivity.this, "kq_quit");
				if(MainActivity.self!=null){
					MainActivity.self.quitSystem();
					MainActivity.self.finish();
				}
				System.exit(0);
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		if(self!=null){
			self = null;
		}
		super.onDestroy();
	}
	
}

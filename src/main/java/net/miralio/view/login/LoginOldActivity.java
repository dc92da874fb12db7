/*
 * Re-login screen for a user whose account is already held in the application object: it shows
 * that account and its avatar and asks only for the password. A login click checks the password,
 * shows the loading dialog, then logs in remotely through login_cb when a network is connected, or
 * against locally stored data when it is not. Either path finishes the dialog with success or
 * failure, and the dialog reports back through dialogResult, which on success refreshes
 * MainActivity and closes this screen with RESULT_OK. The back key opens an exit prompt instead of
 * closing the screen.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.NetUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.MainActivity;

/**
 *  <p>Package:net.miralio.view.login</p>
 *  <p>用途:老用户登陆(二次登陆)</p> 
 *
 */
public class LoginOldActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	private ImageView head_img,head_bg_img;								//头像图片控件
	private LinearLayout forget_layout,register_layout,icon_layout;		//忘记密码控件,注册控件,图标控件
	private Button login_btn;											//登陆按钮
	private TextView forget_txt,register_txt,change_txt,account_txt,   //忘记,注册,切换,账号文本
					 line_txt,warn_txt;									//竖线，警告文本
	private EditText pw_edit;											//密码编辑框
	
	private LoadingDialog load_dialog;									//等待框
	private MApplication mApp;											//程序缓存
	private UserServices uservices;										//用户服务
	/**
	 * Set in onCreate and cleared in onDestroy, so other screens can reach the live instance; null
	 * while none exists.
	 */
	public static LoginOldActivity self = null;						//实例
	/**
	 * Set on each valid login click; login_cb.doData reads it later to put the password on the
	 * returned user, so it must be set before the remote call.
	 */
	private String str_pw;												//密码字符
	
	/* LayoutInflater */
	private LayoutInflater inflater;
	
	/* 对话框 */
	private Dialog dialog;
	
	/* 登陆按钮高度 */
	private int btn_height;
	
	/**
	 * Avatar loader bound to this user's head image directory; its memory cache is cleared in
	 * onDestroy.
	 */
	private  FinalBitmap head_fb;										//finalBitmap实例
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_old_layout);
		// Must come before initView, which reads mApp.userinfo for the account text, the avatar
		// directory and the avatar URL.
		mApp = (MApplication) getApplication();
		self = this;
		// 调用初始化方法
		initView();
	}

	/** 
	* initView() 初始化方法
	* @return void   
	*/
	private void initView(){
		load_dialog = new LoadingDialog(this);
		uservices = new UserServicesImpl(mApp);
		inflater = getLayoutInflater();
		login_btn = (Button)findViewById(R.id.login_old_login_btn);
		register_txt = (TextView)findViewById(R.id.login_old_register_txt);
		forget_txt = (TextView)findViewById(R.id.login_old_forget_txt);
		change_txt = (TextView)findViewById(R.id.login_old_change_user);
		account_txt = (TextView)findViewById(R.id.login_old_account_txt);
		line_txt = (TextView)findViewById(R.id.login_old_vertical_line);
		warn_txt = (TextView)findViewById(R.id.login_old_warn_txt);
		head_img = (ImageView) findViewById(R.id.login_old_head_img);
		head_bg_img = (ImageView) findViewById(R.id.login_old_head_bg_img);
		
		pw_edit = (EditText) findViewById(R.id.login_old_pw_edit);
		account_txt.setText(mApp.userinfo.getAccount());
		icon_layout = (LinearLayout) findViewById(R.id.login_old_icon_layout);
		register_layout = (LinearLayout) findViewById(R.id.login_old_register_layout);
		forget_layout = (LinearLayout) findViewById(R.id.login_old_forget_layout);
		
		login_btn.setOnClickListener(this);
		register_txt.setOnClickListener(this);
		forget_txt.setOnClickListener(this);
		register_layout.setOnClickListener(this);
		forget_layout.setOnClickListener(this);
		change_txt.setOnClickListener(this);
		// Without this listener, dialogResult would never run and a successful login would not
		// close the screen.
		load_dialog.setOnLoadingDialogResultListener(this);
		
		// 获取头像
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		// The same default image is used while loading and on failure, so a user without an avatar
		// still shows a head.
		head_fb.configLoadingImage(R.drawable.default_head);
		head_fb.configLoadfailImage(R.drawable.default_head);
		
		// The path is derived from the uid, and the version goes into the query, so a new avatar
		// version gives a different URL from the old one.
		String str_url = "http://files.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") +
				"m_user_"+mApp.userinfo.getUid() + ".jpg" + "?v="+mApp.userinfo.getVersion();
		head_fb.display(head_img, str_url);
		
		initSize();
	}
	
	/**
	 * Makes the icon area a square with the login button's height, the divider 1 px wide and as
	 * tall as the register text, and the avatar background a fixed 200 by 200 px. Each view is
	 * measured first because getMeasuredHeight only holds a value after a measure pass, and layout
	 * has not run yet during onCreate.
	 */
	private void initSize(){
		ViewUtil.measureView(login_btn);
		btn_height = login_btn.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btn_height, btn_height);
		icon_layout.setLayoutParams(params);
		ViewUtil.measureView(register_txt);
		LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(1, register_txt.getMeasuredHeight());
		line_txt.setLayoutParams(line_params);
		FrameLayout.LayoutParams head_bg_params = new FrameLayout.LayoutParams(200, 200);
		head_bg_img.setLayoutParams(head_bg_params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_old_login_btn:
				MobclickAgent.onEvent(this,"login");
				str_pw = pw_edit.getText().toString();
				// Checks run in order: empty text, then length; for example "12345" (5 characters)
				// is rejected and "123456" passes.
				if("".equals(str_pw)){
					warn_txt.setVisibility(View.VISIBLE);
					warn_txt.setText("密码不能为空");
				}else if(str_pw.length() < 6){
					warn_txt.setVisibility(View.VISIBLE);
					warn_txt.setText("密码长度不能低于6位");
				}else{
					warn_txt.setVisibility(View.GONE);
					load_dialog.show();
					load_dialog.setText("正在登录");
					if(NetUtil.isConnected(this)){
						uservices.login(mApp.userinfo.getAccount(), str_pw, mApp, login_cb);
					}else{
						// Offline path: the typed password is checked against the stored user; on
						// a match that user replaces the cached one and its name is saved under
						// login_name.
						UserInfo user = uservices.loginLocal(mApp, mApp.userinfo.getAccount(), str_pw);
						if(user != null){
							mApp.userinfo = user;
							mApp.sp.edit().putString("login_name", user.getName()).commit();
							load_dialog.setFinishSuccess("登录成功!");
						}else{
							load_dialog.setFinishFailure("登录失败!");
						}
						// Runs whether or not the local login matched, reloading the friend list
						// from local data when the group screen exists.
						if(GroupFragment.self != null){
							GroupFragment.self.getFriendListLocal();
						}
					}
				}
				break;
			case R.id.login_old_forget_layout:
			case R.id.login_old_forget_txt:
				Intent intent = new Intent();
				intent.setClass(this, PwPhoneActivity.class);
				startActivity(intent);
				break;
			case R.id.login_old_change_user:
				Intent login_intent = new Intent();
				login_intent.setClass(this, LoginNewActivity.class);
				login_intent.putExtra("type", "old");
				startActivity(login_intent);
				break;
			case R.id.login_old_register_layout:
			case R.id.login_old_register_txt:
				MobclickAgent.onEvent(this,"kqregister");
				Intent register_intent = new Intent();
				register_intent.setClass(this, RegisterActivity.class);
				startActivity(register_intent);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void dialogResult(int tag, int state) {
		if(state == 1){
			if(MainActivity.self != null && !MainActivity.mApp_init){
				MainActivity.self.initMain();
			}else if(MainActivity.self != null){
				MainActivity.self.initLeftLayout();
			}
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * doData stores the returned user and can turn result 1 into 0; onSuccess then maps 1, -1 and
	 * any other result to the dialog outcome.
	 */
	private AjaxCallBack<ListUserInfo> login_cb = new AjaxCallBack<ListUserInfo>(ListUserInfo.class){
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// An unknown host is shown as the no-network message; any other failure gets the
			// generic login-failed text.
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("登录失败!");
			}
		}
		@Override
		public ListUserInfo doData(ListUserInfo userInfo) {
			// Requires result 1 and takes the first user in the data list.
			if(userInfo != null && userInfo.getResult() == 1){
				UserInfo user = userInfo.getData().get(0);
				// 传入本地缓存
				mApp.userinfo = user;
				mApp.userinfo.setPassword(str_pw);
				// Last login time is stored as a millisecond count in string form.
				user.setLasttime(System.currentTimeMillis() + "");
				mApp.sp.edit().putString("login_name", user.getAccount()).commit();
				// 保存个人信息
				if(!uservices.saveUserInfo(mApp,user,true)){
					userInfo.setResult(0);
					userInfo.setMsg("获取数据失败!");
				}
			}
			return super.doData(userInfo);
		}
		@Override
		public void onSuccess(ListUserInfo userInfo) {
			if(userInfo.getResult() == 1){
				load_dialog.setFinishSuccess("登录成功");
			}else if(userInfo.getResult() == -1){
				load_dialog.setFinishFailure("用户名或者密码错误，请重试！");
			}else{
				load_dialog.setFinishFailure(userInfo.getMsg());
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Returning true consumes the back key, so the screen stays open until the user confirms
		// the exit.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showWarnDialog();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/** 
	* showWarnDialog() 退出提示对话框
	* @return void   
	*/
	private void showWarnDialog(){
		dialog = new Dialog(this,R.style.BaseDialog);
		View view = inflater.inflate(R.layout.register_dialog_layout	, null);
		TextView no_txt = (TextView) view.findViewById(R.id.register_dialog_phone_no);
		Button sure_btn = (Button) view.findViewById(R.id.register_dialog_sure);
		Button cancel_btn = (Button) view.findViewById(R.id.register_dialog_cancel);
		TextView title_txt = (TextView) view.findViewById(R.id.register_dialog_title);
		TextView txt = (TextView) view.findViewById(R.id.register_dialog_txt);
		txt.setVisibility(View.GONE);
		title_txt.setText("提示");
		no_txt.setText("确定退出软件?");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(mApp.screenW * 2 / 3.0), LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		sure_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				MobclickAgent.onEvent(LoginOldActivity.this,"kq_quit");
				// MainActivity is told to quit and is finished before the process exits.
				if(MainActivity.self != null){
					MainActivity.self.quitSystem();
					MainActivity.self.finish();
				}
				System.exit(0);
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the static reference so it does not outlive this instance.
		if(self != null){
			self = null;
		}
		if(head_fb != null){
			head_fb.clearMemoryCache();
		}
		super.onDestroy();
	}
}

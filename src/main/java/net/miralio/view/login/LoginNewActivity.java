/*
 * Logs in with an account and password, using stored credentials when offline and the server when
 * online. The "type" extra records which screen opened this one, and both the title back button
 * and the hardware back key use it to decide where to return. The login button disables itself and
 * shows load_dialog. Offline, uservices.loginLocal checks the credentials directly. Online,
 * uservices.login runs login_cb, whose doData saves the returned user with the typed password
 * before onSuccess reports. When the dialog reports completion, dialogResult closes the earlier
 * entry screens and initialises or refreshes MainActivity.
 */
package net.miralio.view.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.NetUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.MainActivity;

public class LoginNewActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {

	private EditText account_edit, pw_edit;
	private Button login_btn;
	private TextView forget_txt;
	private LoadingDialog load_dialog;

	/**
	 * Compared with "first", "welcome" and "old"; a null or other value just finishes on back.
	 */
	private String str_type = "";// first:从FirstActivity界面进
	/**
	 * Kept as a field because login_cb.doData stores the typed password on the user returned by
	 * the server.
	 */
	private String str_pw;

	private LayoutInflater inflater;
	private Dialog dialog;

	private UserServices uservices;

	private MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_new_layout);

		mApp = (MApplication) getApplication();

		initData();
	}

	private void initData() {
		inflater = getLayoutInflater();
		uservices = new UserServicesImpl(mApp);

		str_type = getIntent().getStringExtra("type");

		forget_txt = (TextView) findViewById(R.id.login_new_forget_pw_txt);
		login_btn = (Button) findViewById(R.id.login_new_login_btn);
		account_edit = (EditText) findViewById(R.id.login_new_account_edit);
		pw_edit = (EditText) findViewById(R.id.login_new_pw_edit);

		login_btn.setOnClickListener(this);
		forget_txt.setOnClickListener(this);

		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);

		initTitle();
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);

		handle_btn.setVisibility(View.INVISIBLE);

		title_txt.setText(getResources().getString(R.string.login_new_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			// 返回

			if (!"first".equals(str_type)) {// 启动页直接到当前页没有上一个页面
											// 返回之后也不应该到上一个页面
				if ("welcome".equals(str_type)) {// 从欢迎界面过来，返回欢迎界面
					Intent i = new Intent();
					i.setClass(this, FirstActivity.class);
					startActivity(i);
				} else if ("old".equals(str_type)) {
					// 从老用户界面过来，返回老用户界面
					Intent i = new Intent();
					i.setClass(this, LoginOldActivity.class);
					startActivity(i);
				}

			}

			finish();
			break;
		case R.id.login_new_login_btn:
			// 登录

			MobclickAgent.onEvent(this, "login");

			// 登录操作
			String str_account = account_edit.getText().toString();
			str_pw = pw_edit.getText().toString();

			// 判断账号密码是否输入完整
			if ("".equals(str_account) || "".equals(str_pw)) {
				return;
			}

			// Disabled so a second tap can't start another login; each failure path enables it
			// again, while success leaves it disabled as the screen closes.
			login_btn.setEnabled(false);
			// 显示加载dialog
			load_dialog.show();
			load_dialog.setText("正在登录");

			// 根据有无网络操作

			if (!NetUtil.isConnected(LoginNewActivity.this)) {// 无网络

				// 本地读取当前账号 密码核实
				UserInfo user = uservices.loginLocal(mApp, str_account, str_pw);

				if (user != null) {// 本地读取数据成功

					// 存储当前用户信息到内存
					mApp.userinfo = user;

					// 将当前登录用户名写入sp中
					mApp.sp.edit()
							.putString("login_name", mApp.userinfo.getName())
							.commit();

					// 更新好友列表界面
					if (GroupFragment.self != null) {
						GroupFragment.self.getFriendListLocal();
					}

					load_dialog.setFinishSuccess("登录成功!");
				} else {
					// 本地失败
					login_btn.setEnabled(true);
					load_dialog.setFinishFailure("用户名或者密码错误，请重试!");
				}

			} else {// 有网络请求服务器
				uservices.login(str_account, str_pw, mApp, login_cb);

			}

			break;

		case R.id.login_new_forget_pw_txt:
			// 忘记密码
			Intent intent = new Intent();
			intent.setClass(this, PwPhoneActivity.class);
			// The password-recovery screen opens on top and this screen stays in the stack.
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private AjaxCallBack<ListUserInfo> login_cb = new AjaxCallBack<ListUserInfo>(
			ListUserInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// Each failure type shows its own message, and all of them re-enable the login button.
			if (t instanceof UnknownHostException) {// 用户无网络
				login_btn.setEnabled(true);
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else if (t instanceof SocketTimeoutException) {// 请求超时
				login_btn.setEnabled(true);
				load_dialog.setFinishFailure("请求超时，请重试!");
			} else {
				login_btn.setEnabled(true);
				load_dialog.setFinishFailure("登录失败，请重试!");
			}

		}

		@Override
		public ListUserInfo doData(ListUserInfo userInfo) {
			// Runs only when the server returned result 1, and takes the first user in the data
			// list.
			if (userInfo != null && userInfo.getResult() == 1) {

				// 存储当前用户信息到内存中 以及写到数据库当中
				UserInfo user = userInfo.getData().get(0);

				mApp.userinfo = user;
				mApp.userinfo.setPassword(str_pw);
				user.setLasttime(System.currentTimeMillis() + "");

				// 将当前登录用户名写入sp中
				mApp.sp.edit().putString("login_name", user.getName()).commit();

				// 保存到本地
				boolean is_success = uservices.saveUserInfo(mApp, user, true);

				// A failed local save turns the result to 0, so onSuccess shows the credentials
				// error.
				if (!is_success) {// 存入本地失败>=服务器返回结果失败
					userInfo.setResult(0);
				}

			}
			// 子线程给UI线程返回数据

			return super.doData(userInfo);
		}

		@Override
		public void onSuccess(ListUserInfo userInfo) {

			if (userInfo.getResult() == 1) {// 成功
				mApp.is_login = true;// 改为已登录状态

				load_dialog.setFinishSuccess("登录成功!");
			} else {
				login_btn.setEnabled(true);
				load_dialog.setFinishFailure("用户名或者密码错误，请重试!");
			}

		}

	};

	/**
	 * Finishes the entry screens through their static self references, skipping any that are null.
	 */
	private void closeLoginActivity() {

		if (FirstActivity.self != null) {
			FirstActivity.self.finish();
		}

		if (LoginOldActivity.self != null) {
			LoginOldActivity.self.finish();
		}

	}

	@Override
	public void dialogResult(int tag, int state) {

		// Only state 1 acts; for any other state the screen stays open for another try.
		if (state == 1) {// 完成结束

			// 结束FirstActivity,LoginOldActivity

			closeLoginActivity();

			// 当前LoginNewActivity界面关闭
			finish();

			// MainActivity is fully initialised if it has not been yet; otherwise only its left
			// layout is refreshed.
			if (MainActivity.self != null && !MainActivity.mApp_init) {
				MainActivity.self.initMain();
			} else if (MainActivity.self != null) {
				MainActivity.self.initLeftLayout();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Mirrors the title back button's routing, and returning true consumes the key so the
		// default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!"first".equals(str_type)) {// 启动页直接到当前页没有上一个页面
											// 返回之后也不应该到上一个页面
				if ("welcome".equals(str_type)) {// 从欢迎界面过来，返回欢迎界面
					Intent i = new Intent();
					i.setClass(this, FirstActivity.class);
					startActivity(i);
				} else if ("old".equals(str_type)) {
					// 从老用户界面过来，返回老用户界面
					Intent i = new Intent();
					i.setClass(this, LoginOldActivity.class);
					startActivity(i);
				}

			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

}

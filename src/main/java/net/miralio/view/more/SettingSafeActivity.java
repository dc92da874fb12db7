/*
 * Shows the safety screen: six on/off switches seeded from the logged-in user's profile, a
 * blacklist link and a wipe-all-data action. Taps only change in-memory flags and drawables;
 * nothing is saved until finish(), which hands all six flags once to MainActivity.setSaveSetting.
 * Wiping deletes the user's local database and the stored login name. When the loading dialog then
 * reports state 1, this screen and the settings screen close and the new login screen opens.
 */
package net.miralio.view.more;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.main.MainActivity;

public class SettingSafeActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener{

	private MApplication mApp;
	private UserServices uservices;
	private Drawable select_da, noselect_da;
	private RelativeLayout black_layout,clear_layout;
	private ImageButton agree_ibtn, add_ibtn, isLook_itbn,uWarn_ibtn,isVisible_itbn,isSearch_ibtn;
	/**
	 * Switch states in setSaveSetting's argument order: agree_ibtn, add_ibtn, isVisible_itbn,
	 * isLook_itbn, isSearch_ibtn, uWarn_ibtn. Note is_03 belongs to isVisible_itbn and is_04 to
	 * isLook_itbn, although the buttons are declared in another order.
	 */
	private boolean is_01, is_02, is_03, is_04,is_05,is_06;
	private LoadingDialog load_dialog;
	private LayoutInflater inflater;
	private Dialog dialog;
	/**
	 * Set on the first finish() that reaches MainActivity, so the settings are handed over at most
	 * once even when finish() is called again, as dialogResult can do.
	 */
	private boolean isfisish=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_safe_layout);
		initView();
		// initData must follow initView, which loads the drawables and finds the buttons it
		// updates.
		initData();
	}

	private void initView() {
		initTitle();
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		uservices = new UserServicesImpl(mApp);
		black_layout = (RelativeLayout) findViewById(R.id.setting_safe_black_layout);
		clear_layout= (RelativeLayout) findViewById(R.id.more_safe_clear_layout);
		agree_ibtn = (ImageButton) findViewById(R.id.more_safe_agree);
		add_ibtn = (ImageButton) findViewById(R.id.more_safe_add);
		isLook_itbn = (ImageButton) findViewById(R.id.more_safe_is_look);
		isVisible_itbn = (ImageButton) findViewById(R.id.more_safe_is_visible);
		isSearch_ibtn = (ImageButton) findViewById(R.id.more_safe_is_search);
		uWarn_ibtn = (ImageButton) findViewById(R.id.more_safe_update_wran);
		black_layout.setOnClickListener(this);
		agree_ibtn.setOnClickListener(this);
		add_ibtn.setOnClickListener(this);
		isLook_itbn.setOnClickListener(this);
		isVisible_itbn.setOnClickListener(this);
		isSearch_ibtn.setOnClickListener(this);
		uWarn_ibtn.setOnClickListener(this);
		clear_layout.setOnClickListener(this);
		select_da = getResources().getDrawable(R.drawable.setting_on_icon);
		noselect_da = getResources().getDrawable(R.drawable.setting_off_icon);
		load_dialog=new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources()
				.getString(R.string.setting_safe_title));
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// A profile field turns its switch on only when it equals the string 1; any other value,
		// null included, shows it off.
		if ("1".equals(mApp.userinfo.getIsautoaccept())) {
			is_01=true;
			agree_ibtn.setBackgroundDrawable(select_da);
		} else {
			is_01=false;
			agree_ibtn.setBackgroundDrawable(noselect_da);
		}
		if ("1".equals(mApp.userinfo.getIsautofriend())) {
			is_02=true;
			add_ibtn.setBackgroundDrawable(select_da);
		} else {
			is_02=false;
			add_ibtn.setBackgroundDrawable(noselect_da);
		}
		if ("1".equals(mApp.userinfo.getIsnearvisible())) {
			is_03=true;
			isVisible_itbn.setBackgroundDrawable(select_da);
		} else {
			is_03=false;
			isVisible_itbn.setBackgroundDrawable(noselect_da);
		}
		if ("1".equals(mApp.userinfo.getIscanbelook())) {
			is_04=true;
			isLook_itbn.setBackgroundDrawable(select_da);
		} else {
			is_04=false;
			isLook_itbn.setBackgroundDrawable(noselect_da);
		}
		if ("1".equals(mApp.userinfo.getIscanbesearch())) {
			is_05=true;
			isSearch_ibtn.setBackgroundDrawable(select_da);
		} else {
			is_05=false;
			isSearch_ibtn.setBackgroundDrawable(noselect_da);
		}
		if ("1".equals(mApp.userinfo.getIscanmdevice())) {
			is_06=true;
			uWarn_ibtn.setBackgroundDrawable(select_da);
		} else {
			is_06=false;
			uWarn_ibtn.setBackgroundDrawable(noselect_da);
		}
	}

	/**
	 * Switch cases only flip the flag and swap the drawable; unlike SettingActivity nothing is
	 * written here, so a change counts only if finish() later passes it on.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.more_safe_agree:
			if (is_01) {
				is_01 = false;
				agree_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_01 = true;
				agree_ibtn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.more_safe_add:
			if (is_02) {
				is_02 = false;
				add_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_02 = true;
				add_ibtn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.more_safe_is_visible:
			if (is_03) {
				is_03 = false;
				isVisible_itbn.setBackgroundDrawable(noselect_da);
			} else {
				is_03 = true;
				isVisible_itbn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.more_safe_is_look:
			if (is_04) {
				is_04 = false;
				isLook_itbn.setBackgroundDrawable(noselect_da);
			} else {
				is_04 = true;
				isLook_itbn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.more_safe_is_search:
			if (is_05) {
				is_05 = false;
				isSearch_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_05 = true;
				isSearch_ibtn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.more_safe_update_wran:
			if (is_06) {
				is_06 = false;
				uWarn_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_06 = true;
				uWarn_ibtn.setBackgroundDrawable(select_da);
			}
			break;
		case R.id.setting_safe_black_layout:
			// Records the kq_blacklist analytics event through MobclickAgent before opening the
			// blacklist screen.
			MobclickAgent.onEvent(this, "kq_blacklist");
			Intent intent=new Intent();
			intent.setClass(this, BlackListActivity.class);
			startActivity(intent);
			break;
		case R.id.more_safe_clear_layout:
			showWarnDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Every exit through finish(), including the title back button and dialogResult, passes
	 * through here to hand the flags over.
	 */
	@Override
	public void finish() {
		// If MainActivity is gone the flags are dropped and isfisish stays false; otherwise they
		// go over once, in is_01 to is_06 order.
		if (MainActivity.self!=null && !isfisish) {
			isfisish=true;
			MainActivity.self.setSaveSetting(is_01, is_02, is_03, is_04,is_05,is_06);
		}
		super.finish();
	}
	
	/**
	 * Only state 1 acts and tag is ignored. It opens LoginNewActivity, finishes SettingActivity if
	 * still alive and then this screen, whose finish() still forwards the switch flags.
	 */
	@Override
	public void dialogResult(int tag, int state) {
		if (state==1) {
			Intent intent=new Intent();
			intent.setClass(this, LoginNewActivity.class);
			startActivity(intent);
			if (SettingActivity.self!=null) {
				SettingActivity.self.finish();
			}
			finish();
		}
	}
	/**
	 * Same confirmation dialog as in SettingActivity, but its confirm button wipes the current
	 * user's data rather than cached files.
	 */
	private void showWarnDialog() {
		dialog = new Dialog(SettingSafeActivity.this,
				R.style.BaseDialog);
		View view = inflater.inflate(
				R.layout.register_dialog_layout, null);
		TextView no_txt = (TextView) view
				.findViewById(R.id.register_dialog_phone_no);
		Button sure_btn = (Button) view
				.findViewById(R.id.register_dialog_sure);
		Button cancel_btn = (Button) view
				.findViewById(R.id.register_dialog_cancel);
		TextView title_txt = (TextView) view
				.findViewById(R.id.register_dialog_title);
		TextView reg_txt = (TextView) view
				.findViewById(R.id.register_dialog_txt);
		reg_txt.setVisibility(View.GONE);
		title_txt.setText("提示");
		no_txt.setText("确定清空所有数据?");
		// The dialog width is two thirds of the screen width; e.g. screenW 720 gives 480.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int) (mApp.screenW * 2 / 3.0),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view,
				params);
		sure_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
				load_dialog.show();
				load_dialog.setText("正在清除");
				// Any exception from the three steps below is reported as failure; steps already
				// done are not undone.
				try {
					// The database name is built from the user id, e.g. uid 42 gives kq_42.db.
					// FinalDb.clearDaoMap is then given that same name, and the saved login name
					// is blanked.
					mApp.deleteDatabase("kq_" + mApp.userinfo.getUid()+".db");
					FinalDb.clearDaoMap("kq_" + mApp.userinfo.getUid()+".db");
					mApp.sp.edit().putString("login_name", "").commit();
					load_dialog.setFinishSuccess("清除成功!");
				} catch (Exception e) {
					load_dialog.setFinishFailure("清除失败!");
				}
			}
		});
		cancel_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing())dialog.dismiss();
			}
		});
		dialog.show();
	}
}

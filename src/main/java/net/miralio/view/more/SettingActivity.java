/*
 * Shows the app's settings screen: five on/off switches, links to the safety and about screens, a
 * cache-clearing action and a logout button. onCreate builds the views, loads each switch from the
 * per-user preferences in mApp.setting_sp and shows a server version label when it applies. Every
 * tap goes through the single onClick. A switch tap flips its flag, swaps the on/off drawable and
 * commits the new value under a key prefixed with the current user id. Some switches also push the
 * value to MessageManager or to a live InfoChatActivity. The static self field lets
 * SettingSafeActivity close this screen.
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
import android.widget.Toast;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.VersionUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.login.LoginOldActivity;
import net.miralio.view.main.MainActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{

	private static final String TAG = "SettingActivity";
	private MApplication mApp;
	private UserServices uservices;
	/**
	 * Shared on and off backgrounds; each switch shows one of these two Drawable instances, so
	 * both must be loaded before initData or any toggle runs.
	 */
	private Drawable select_da,noselect_da;
	private RelativeLayout safe_layout,about_layout,clear_layout;
	private Button quit_btn;
	private ImageButton nmsg_ibtn,cvoice_ibtn,mvoice_ibtn,aplay_ibtn,asend_ibtn;
	/**
	 * Current switch states, in order: new message, card voice, message voice, auto-play and
	 * auto-send buttons; each flag is mirrored by the drawable on its button.
	 */
	private boolean is_01,is_02,is_03,is_04,is_05;
	private TextView wran_txt;
	private LoadingDialog load_dialog;
	private VersionUtil version_util;
	/**
	 * SettingSafeActivity uses this handle to finish this screen after its data wipe; onDestroy
	 * clears it.
	 */
	public static SettingActivity self;
	private LayoutInflater inflater;
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_setting_layout);
		initView();
	}
	private void initView(){
		// initTitle runs first because it only needs the inflated layout; the back button it wires
		// shares this class's onClick.
		initTitle();
		self=this;
		mApp=(MApplication) getApplication();
		inflater = getLayoutInflater();
		uservices=new UserServicesImpl(mApp);
		version_util = new VersionUtil(this);
		quit_btn=(Button) findViewById(R.id.setting_quit_btn);
		safe_layout=(RelativeLayout) findViewById(R.id.setting_safe_layout);
		about_layout=(RelativeLayout) findViewById(R.id.setting_about_layout);
		clear_layout=(RelativeLayout) findViewById(R.id.setting_clear_layout);
		nmsg_ibtn=(ImageButton) findViewById(R.id.more_setting_new_msg);
		cvoice_ibtn=(ImageButton) findViewById(R.id.more_setting_card_voice);
		mvoice_ibtn=(ImageButton) findViewById(R.id.more_setting_msg_voice);
		aplay_ibtn=(ImageButton) findViewById(R.id.more_setting_auto_play);
		asend_ibtn=(ImageButton) findViewById(R.id.more_setting_auto_send);
		wran_txt=(TextView) findViewById(R.id.more_setting_warn_txt);
		
		safe_layout.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		quit_btn.setOnClickListener(this);
		nmsg_ibtn.setOnClickListener(this);
		cvoice_ibtn.setOnClickListener(this);
		mvoice_ibtn.setOnClickListener(this);
		aplay_ibtn.setOnClickListener(this);
		asend_ibtn.setOnClickListener(this);
		clear_layout.setOnClickListener(this);
		// The drawables are fetched before initData because initData applies them to every switch;
		// moving initData above this would pass null backgrounds.
		select_da=getResources().getDrawable(R.drawable.setting_on_icon);
		noselect_da=getResources().getDrawable(R.drawable.setting_off_icon);
		// initData also needs version_util, created above; the loading dialog is built afterwards
		// because only the clear-cache confirmation uses it.
		initData();
		load_dialog=new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	
	private void initTitle(){
		back_btn=(ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn=(ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt=(TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.setting_title));
		
	}
	
	/**
	 * Dispatches by view id. The five switch cases share one pattern: invert the flag, show the
	 * matching drawable, then commit the value at once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.setting_clear_layout:
			// Cache clearing is offered only when FileUtil reports external storage; otherwise a
			// short toast is shown and nothing is deleted.
			if (FileUtil.isHasSDCard()) {
				showWarnDialog();
			} else {
				Toast.makeText(this,"无SD卡，不能进行此操作!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_safe_layout:
			Intent safe_intent=new Intent();
			safe_intent.setClass(this, SettingSafeActivity.class);
			startActivity(safe_intent);
			break;
		case R.id.setting_about_layout:
			Intent about_intent=new Intent();
			about_intent.setClass(this, AboutActivity.class);
			startActivity(about_intent);
			break;
		case R.id.setting_quit_btn:
			// The local logout runs first: unsubscribe, blank the saved login name, open the login
			// screen and finish. Only then is MainActivity, if still alive, flagged and told to
			// log out too.
			logout();
			if (MainActivity.self!=null) {
				MainActivity.self.is_logout=true;
				MainActivity.self.logout();
			}
			break;
			// 消息推送提醒 设置
		case R.id.more_setting_new_msg:
			if (is_01) {
				is_01 = false;
				nmsg_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_01 = true;
				nmsg_ibtn.setBackgroundDrawable(select_da);
			}
			Ulog.i(TAG, "mApp.userinfo.getUid():"+mApp.userinfo.getUid());
			// Keys are the user id plus a suffix, so each account keeps its own switches; e.g. uid
			// 42 stores this one as 42_setting_nmsg.
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid() + "_setting_nmsg", is_01).commit();
			// Besides the saved value, the shared MessageManager instance is given the new setting
			// directly.
			MessageManager.instance(mApp).setAutoNotifacation(is_01);
			break;
			// 名片语音自动提醒
		case R.id.more_setting_card_voice:
			if (is_02) {
				is_02=false;
				cvoice_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_02=true;
				cvoice_ibtn.setBackgroundDrawable(select_da);
			}
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid() + "_setting_cvoice", is_02).commit();
			break;
			// 消息语音自动提醒
		case R.id.more_setting_msg_voice:
			if (is_03) {
				is_03 = false;
				mvoice_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_03 = true;
				mvoice_ibtn.setBackgroundDrawable(select_da);
			}
			MessageManager.instance(mApp).setAutoMvoice(is_03);
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid() + "_setting_mvoice", is_03).commit();
			break;
			// 自动播放名片语音
		case R.id.more_setting_auto_play:
			if (is_04) {
				is_04 = false;
				aplay_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_04 = true;
				aplay_ibtn.setBackgroundDrawable(select_da);
			}
			// This key and the auto-send one use _userPlayAuto and _userSendAuto rather than the
			// _setting_ prefix; initData reads the same names, so both sides must change together.
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid() + "_userPlayAuto", is_04).commit();
			// An open chat screen is updated directly as well; when none exists only the stored
			// value changes.
			if (InfoChatActivity.self != null) {
				InfoChatActivity.self.setAutoPlayVoice(is_04);
			}
			break;
			// 发送语音消息自动播放
		case R.id.more_setting_auto_send:
			if (is_05) {
				is_05 = false;
				asend_ibtn.setBackgroundDrawable(noselect_da);
			} else {
				is_05 = true;
				asend_ibtn.setBackgroundDrawable(select_da);
			}
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid() + "_userSendAuto", is_05).commit();
			if (InfoChatActivity.self != null) {
				InfoChatActivity.self.setAutoSendVoice(is_05);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every switch defaults to on when its key has never been written, so a user with no saved
	 * choices sees all five enabled.
	 */
	private void initData(){
		if (mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_nmsg", true)) {
			nmsg_ibtn.setBackgroundDrawable(select_da);
			is_01=true;
		} else {
			nmsg_ibtn.setBackgroundDrawable(noselect_da);
			is_01=false;
		}
		if (mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_cvoice", true)) {
			cvoice_ibtn.setBackgroundDrawable(select_da);
			is_02=true;
		} else {
			cvoice_ibtn.setBackgroundDrawable(noselect_da);
			is_02=false;
		}
		if (mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_mvoice", true)) {
			mvoice_ibtn.setBackgroundDrawable(select_da);
			is_03=true;
		} else {
			mvoice_ibtn.setBackgroundDrawable(noselect_da);
			is_03=false;
		}
		if (mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_userPlayAuto", true)) {
			aplay_ibtn.setBackgroundDrawable(select_da);
			is_04=true;
		} else {
			aplay_ibtn.setBackgroundDrawable(noselect_da);
			is_04=false;
		}
		if (mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_userSendAuto", true)) {
			asend_ibtn.setBackgroundDrawable(select_da);
			is_05=true;
		} else {
			asend_ibtn.setBackgroundDrawable(noselect_da);
			is_05=false;
		}
		// The label appears only for a non-empty server version for which version_util.isUpdate
		// returns true; e.g. serVersion 2.3 shows v2.3. Otherwise the label keeps its layout
		// visibility.
		if(!"".equals(mApp.serVersion)&&version_util.isUpdate(mApp.serVersion)){
			wran_txt.setText("v"+mApp.serVersion);
			wran_txt.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void dialogResult(int tag, int state) {
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static handle only if it still points here, so a newer instance that was
		// created before this one is destroyed keeps its reference.
		if (self == this) {
			self = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a fresh confirmation dialog from the shared register dialog layout on each call,
	 * hiding its extra text line and reusing its title and message views.
	 */
	private void showWarnDialog() {
		dialog = new Dialog(SettingActivity.this,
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
		no_txt.setText("确定清除缓存?");
		// The dialog width is two thirds of mApp.screenW; e.g. 1080 gives (int) 720.0 = 720, and
		// the height wraps the content.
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
				String code_path=FileUtil.getRQCardImgSaveDirPath();
				String file_path=FileUtil.getRootDirPath()+"file/";
				String down_path=FileUtil.getRootDirPath()+"down/";
				// Each directory is attempted regardless of how the others went.
				boolean is_code=FileUtil.deleteDirectory(code_path);
				boolean is_file=FileUtil.deleteDirectory(file_path);
				boolean is_down=FileUtil.deleteDirectory(down_path);
				// Failure is reported only when none of the three deletions returns true; e.g. if
				// only the down folder is removed, success is shown.
				if(!is_code&&!is_file&&!is_down){
					load_dialog.setFinishFailure("清除失败!");
				}else{
					load_dialog.setFinishSuccess("清除成功!");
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
	
	/**
	 * Unsubscribes from the user's own and group channels, blanks the stored login name, opens
	 * LoginOldActivity and finishes this screen.
	 */
	private void logout(){
		MessageManager.instance(mApp).unsubcribeMySelf();
		MessageManager.instance(mApp).unsubcribeGroup();
		mApp.sp.edit().putString("login_name", "").commit();
		Intent intent=new Intent();
		intent.setClass(this,LoginOldActivity.class);
		startActivity(intent);
		finish();
	}
}

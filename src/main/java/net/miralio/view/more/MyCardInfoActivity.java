/*
 * Shows the signed-in user's own card: front and back images, avatar and description, loaded from
 * version-stamped URLs built from the user info held by the application object. Tapping either
 * card image or the rotate icon swaps which side is visible. The push button sends a publish or
 * remove request through SystemServices while a tagged loading dialog is shown. The callbacks
 * finish that dialog, and dialogResult then flips is_push, the button label and the saved
 * "sp_push" flag. A title-bar popup opens the edit, share, change and QR code screens, and a
 * successful return from editing reloads the data.
 */
package net.miralio.view.more;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.bitmap.core.FileNameGenerator;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.SystemServicesImpl;
import net.miralio.service.interfaces.SystemServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.ChangeCardActivity;
import net.miralio.view.main.MainRecommonActivity;
import net.miralio.view.main.MyQRCodeActivity;

/*
 * 查看自己名片界面
 */
public class MyCardInfoActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener{

	/**
	 * card_img shows the front and card_img2 the back; onClick toggles visibility between them.
	 */
	private ImageView card_img, card_img2;
	private ImageView head_img, rotate_img;
	private TextView desc_txt, num_txt;
	private Button push_btn;
	private LinearLayout top_layout;
	private FrameLayout middle_layout, head_layout;

	/**
	 * card_fb caches large card images and head_fb small avatars, each in a directory derived from
	 * the user's uid; both memory caches are cleared in onDestroy.
	 */
	private FinalBitmap card_fb, head_fb;

	private MApplication mApp;
	private LayoutInflater inflater;
	private PopupWindow window;

	private SystemServices sservices;
	
	private LoadingDialog load_dialog;
	
	/**
	 * Stored on the loading dialog so dialogResult can tell a publish result from a removal
	 * result.
	 */
	public static int PUSH_TAG = 100;
	public static int UNPUSH_TAG = 101;
	
	/**
	 * Mirrors the "sp_push" preference and decides which request the push button sends; it changes
	 * only in initData and dialogResult.
	 */
	private boolean is_push = false;
	
	/**
	 * Kept as a field because the share action rebuilds the cached file name from this exact URL,
	 * version query included.
	 */
	private String str_url2;
	
	/**
	 * A result code of 1 counts as success; otherwise the server message is shown, with a fixed
	 * text when the body is null.
	 */
	AjaxCallBack<BaseInfo> pushCard_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {

		@Override
		public void onSuccess(BaseInfo data) {
			if (data != null && data.getResult() == 1) {
				load_dialog.setFinishSuccess("发布成功");
			} else {
				load_dialog.setFinishFailure(data != null ? data.getMsg() : "发布失败");
			}
		};

		@Override
		public void onFailure(Throwable t, String strMsg) {
			// Network failure details are dropped and only a fixed failure text is shown.
			load_dialog.setFinishFailure("发布失败");
		}
	};
	
	/**
	 * Same pattern as pushCard_cb, for the removal request.
	 */
	AjaxCallBack<BaseInfo> unpushCard_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {

		@Override
		public void onSuccess(BaseInfo data) {
			if (data != null && data.getResult() == 1) {
				load_dialog.setFinishSuccess("移除成功");
			} else {
				load_dialog.setFinishFailure(data != null ? data.getMsg() : "移除失败");
			}
		};

		@Override
		public void onFailure(Throwable t, String strMsg) {
			load_dialog.setFinishFailure("移除失败");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_mycardinfo_layout);
		
		// Order matters: initView assigns mApp and the views that initSize and initData read, so
		// calling either of those first would hit null fields.
		initView();
		initSize();
		initData();
	}
	
	private void initView(){
		
		initTitle();
		
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		
		sservices = SystemServicesImpl.instance(mApp);
		
		top_layout = (LinearLayout) findViewById(R.id.mycard_info_top_layout);
		middle_layout = (FrameLayout) findViewById(R.id.mycard_info_middle_layout);
		card_img = (ImageView) findViewById(R.id.mycard_info_card_img);
		card_img2 = (ImageView) findViewById(R.id.mycard_info_card_img2);
		head_img = (ImageView) findViewById(R.id.mycard_info_head_img);
		desc_txt = (TextView) findViewById(R.id.mycard_info_describe);
		num_txt = (TextView) findViewById(R.id.mycard_info_describe_num);
		rotate_img = (ImageView) findViewById(R.id.mycard_info_rotate_img);
		head_layout = (FrameLayout) findViewById(R.id.mycard_info_head_layout);
		push_btn = (Button) findViewById(R.id.mycard_info_push_btn);
		
		rotate_img.setOnClickListener(this);
		card_img.setOnClickListener(this);
		card_img2.setOnClickListener(this);
		push_btn.setOnClickListener(this);
		
		// Cache directories come from the uid, so mApp.userinfo must already be set when this
		// screen opens.
		card_fb = FinalBitmap.createBigFB(mApp, FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadingImage(R.drawable.default_image);
		card_fb.configLoadfailImage(R.drawable.default_image);
		
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadingImage(R.drawable.default_head);
		head_fb.configLoadfailImage(R.drawable.default_head);
	
		// The dialog's outcome comes back through dialogResult on this activity.
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	
	/**
	 * Also called from onActivityResult after a successful edit, so it must tolerate running
	 * again; the "?v=" version is part of each URL and so of the cache file name the share action
	 * derives from it.
	 */
	private void initData(){
		
		String str_uid = mApp.userinfo.getUid();
		String str_version = mApp.userinfo.getVersion();
		
		// 加载头像
		String str_url = "http://file.example/" + FileUtil.getSeparatePath(str_uid, "user") + "m_user_"
				+ str_uid + ".jpg" + "?v=" + str_version;
		head_fb.display(head_img, str_url, true);
		
		// 加载名片
		str_url2 = "http://file.example/" + FileUtil.getSeparatePath(str_uid, "user") + "user_card_"
				+ str_uid + ".jpg" + "?v=" + str_version;
		// Both card sides are requested at 500 by 300, the same 5:3 ratio initSize gives the card
		// views.
		card_fb.display(card_img, str_url2, 500, 300);
		
		// 加载名片背面
		String str_url3 = "http://file.example/" + FileUtil.getSeparatePath(str_uid, "user") + "user_card_back_"
				+ str_uid + ".jpg" + "?v=" + str_version;
		card_fb.display(card_img2, str_url3, 500, 300);
		
		// 个人描述
		if("".equals(mApp.userinfo.getDesc())){
			desc_txt.setText("暂无描述信息");
		}else{
			desc_txt.setText(mApp.userinfo.getDesc());
			// Length against a 140 limit, e.g. a 35-character description shows "35/140".
			num_txt.setText(desc_txt.getText().length() + "/140");
		}
		
		// The saved flag, false by default, sets the button's starting state.
		if (mApp.sp.getBoolean("sp_push", false)) {
			is_push = true;
			push_btn.setText("从榜上有名移除");
		} else {
			is_push = false;
			push_btn.setText("发布到榜上有名");
		}
	}
	
	/**
	 * Sizes follow the screen width; e.g. screenW 1080 gives card_height 648, head_height 216 and
	 * layout_height 648 + 108 = 756, leaving half the avatar's height below the card.
	 */
	private void initSize(){

		// Multiplying before dividing keeps the integer 3/5 from truncating to zero.
		int card_height = mApp.screenW * 3 / 5;
		int head_height = card_height / 3;
		int layout_height = card_height + head_height / 2;
		
		LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(mApp.screenW, layout_height);
		LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(mApp.screenW, card_height);
		
		// The avatar and its frame use the same square size.
		android.widget.FrameLayout.LayoutParams head_params = new FrameLayout.LayoutParams(head_height, head_height);
		android.widget.FrameLayout.LayoutParams hlayout_params = new FrameLayout.LayoutParams(head_height, head_height);
		
		middle_layout.setLayoutParams(top_params);
		card_img.setLayoutParams(card_params);
		card_img2.setLayoutParams(card_params);
		head_img.setLayoutParams(head_params);
		head_layout.setLayoutParams(hlayout_params);
	}
	
	private void initTitle() {

		// back_btn, handle_btn and title_txt are fields inherited from BaseActivity.
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.mycard_top_icon);
		title_txt.setText(getResources().getString(R.string.mycard_info_title));
	}

	@Override
	public void onClick(View v) {

		// Serves the title buttons, both card images, the rotate icon and the push button; popup
		// rows go to PopupClickListener instead.
		switch (v.getId()) {
		case R.id.common_layout_backBtn:

			finish();
			break;

		case R.id.common_title_imageBtn:

			showPopupWindow();
			break;
			
		case R.id.mycard_info_card_img:
		case R.id.mycard_info_card_img2:
		case R.id.mycard_info_rotate_img:
		
			// Whichever side is visible is hidden and the other shown, so all three views act as
			// one flip control.
			if (card_img.getVisibility() == View.VISIBLE) {
				card_img.setVisibility(View.GONE);
				card_img2.setVisibility(View.VISIBLE);
			} else {
				card_img.setVisibility(View.VISIBLE);
				card_img2.setVisibility(View.GONE);
			}
			
			break;
			
		case R.id.mycard_info_push_btn:
			
			// 发布或移除名信片
			if (!is_push) {
				
				if("0".equals(mApp.userinfo.getIscanbelook())){
					showWarnDialog();
				}else{
					// The tag is set before the request so the later dialogResult knows which
					// action finished.
					load_dialog.show();
					load_dialog.setTag(PUSH_TAG);
					load_dialog.setText("正在发布");
					sservices.pushMyCard(mApp, pushCard_cb);
				}
			} else {
				
				if("0".equals(mApp.userinfo.getIscanbelook())){
					showWarnDialog();
				}else{
					load_dialog.show();
					load_dialog.setTag(UNPUSH_TAG);
					load_dialog.setText("正在移除");
					sservices.unpushMyCard(mApp, unpushCard_cb);
				}
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * A new popup is inflated on each title-button tap; the latest is kept in window so the row
	 * listener can dismiss it.
	 */
	private void showPopupWindow(){
		
		View view = inflater.inflate(R.layout.mycard_info_popup_layout, null);
		
		LinearLayout edit_layout = (LinearLayout) view.findViewById(R.id.mycard_info_popup_edit);
		LinearLayout share_layout = (LinearLayout) view.findViewById(R.id.mycard_info_popup_share);
		LinearLayout change_layout = (LinearLayout) view.findViewById(R.id.mycard_info_popup_change);
		LinearLayout rqcode_layout = (LinearLayout) view.findViewById(R.id.mycard_info_popup_rqcode);

		PopupClickListener listener = new PopupClickListener();
		
		edit_layout.setOnClickListener(listener);
		share_layout.setOnClickListener(listener);
		change_layout.setOnClickListener(listener);
		rqcode_layout.setOnClickListener(listener);

		window = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so touches outside the popup can dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		window.showAsDropDown(top_layout);
	}
	
	/**
	 * Handles the four popup rows; each starts its screen or share action, then the popup is
	 * closed.
	 */
	class PopupClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.mycard_info_popup_edit:
				
				Intent edit_intent = new Intent();
				edit_intent.setClass(MyCardInfoActivity.this, CardEditActivity.class);
				edit_intent.putExtra("type", "my");
				// Request code 111 is matched in onActivityResult to reload the card data.
				startActivityForResult(edit_intent, 111);
				
				break;
			case R.id.mycard_info_popup_share:
				
				String str_share = getResources().getString(R.string.card_share_txt) + mApp.userinfo.getAccount();
				
				// Looks for the cached card file named from str_url2 plus ".0", falling back to
				// the "original/" subdirectory when absent; the fallback path is passed on without
				// checking that it exists.
				String path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + FileNameGenerator.generator(str_url2) + ".0";
				File file = new File(path);
				if(!file.exists()){
					path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "original/" + FileNameGenerator.generator(str_url2) + ".0";
				}
				
				SystemUtil.openSystemShareImage(MyCardInfoActivity.this, path, str_share);
				
				break;
			case R.id.mycard_info_popup_change:
				
				Intent change_intent = new Intent();
				change_intent.setClass(MyCardInfoActivity.this, ChangeCardActivity.class);
				MyCardInfoActivity.this.startActivity(change_intent);
				
				break;
			case R.id.mycard_info_popup_rqcode:
				
				Intent rqcode_intent = new Intent();
				rqcode_intent.setClass(MyCardInfoActivity.this, MyQRCodeActivity.class);
				MyCardInfoActivity.this.startActivity(rqcode_intent);
				
				break;
				
			default:
				break;
			}
			
			// Runs after every row, including unknown ids.
			if (window != null && window.isShowing()) { // 收起菜单
				window.dismiss();
			}
		}
		
	}
	
	/**
	 * Prompts the user to turn on card visibility and offers to open SettingSafeActivity.
	 */
	private void showWarnDialog() {

		final Dialog dialog = new Dialog(this, R.style.BaseDialog);
		View infalte_layout = inflater.inflate(R.layout.common_dialog_layout, null);
		
		final EditText no_edit = (EditText) infalte_layout.findViewById(R.id.common_dialog_edit);
		
		TextView msg_txt = (TextView) infalte_layout.findViewById(R.id.common_dialog_txt_tv);
		TextView title_txt = (TextView) infalte_layout.findViewById(R.id.common_dialog_title_tv);
		Button sure_btn = (Button) infalte_layout.findViewById(R.id.common_dialog_sure_btn);
		Button cancel_btn = (Button) infalte_layout.findViewById(R.id.common_dialog_cancel_btn);
	
		msg_txt.setText("你的隐私设置已关闭，请到设置打开‘允许陌生人查看我的名片’?");
		title_txt.setText("提示");
		sure_btn.setText("打开");
		
		// The shared dialog layout contains a text field this prompt doesn't use.
		no_edit.setVisibility(View.GONE);
		
		// Width is two thirds of the screen, e.g. 720 for screenW 1080; dividing by 3.0 keeps the
		// fraction before the int cast.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (mApp.screenW * 2 / 3.0), LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(infalte_layout, params);

		sure_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.setClass(MyCardInfoActivity.this, SettingSafeActivity.class);
				MyCardInfoActivity.this.startActivity(intent);
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK for request 111 reloads; every result still reaches super.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 111:
				initData();
				break;

			default:
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
	
		if(head_fb != null){
			head_fb.clearMemoryCache();
		}
		
		if(card_fb != null){
			card_fb.clearMemoryCache();
		}
		
		super.onDestroy();
	}

	/**
	 * Called by LoadingDialog with the tag set before the request; only state 1 changes anything,
	 * so a failure leaves is_push and the button as they were.
	 */
	@Override
	public void dialogResult(int tag, int state) {
		if(tag == PUSH_TAG){
			if(state == 1){
				is_push = true;
				push_btn.setText("从榜上有名移除");
				// commit writes the flag at once, so a later initData reads the new value.
				mApp.sp.edit().putBoolean("sp_push", true).commit();
			
				// The other screen is refreshed through its static self reference, only when that
				// reference is set.
				if (MainRecommonActivity.self != null) {
					MainRecommonActivity.self.refreshData();
				}
			}
		}else if(tag == UNPUSH_TAG){
			if(state == 1){
				is_push = false;
				push_btn.setText("发布到榜上有名");
				mApp.sp.edit().putBoolean("sp_push", false).commit();
				
				if (MainRecommonActivity.self != null) {
					MainRecommonActivity.self.refreshData();
				}
			}
		}
	}
}

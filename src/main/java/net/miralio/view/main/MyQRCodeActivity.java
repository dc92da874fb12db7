/*
 * Shows the signed-in user's QR code, head image, name, job and company, all taken from
 * mApp.userinfo, and offers sharing or saving the QR image from a bottom dialog. The activity is
 * the click listener for both the title buttons and the dialog's buttons, so onClick dispatches on
 * the view id. code_path, set in initView, holds the remote QR URL; share and save turn it into a
 * local file name with FileNameGenerator to find the image stored under the user's QR directory.
 */
package net.miralio.view.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.bitmap.core.FileNameGenerator;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class MyQRCodeActivity extends BaseActivity implements View.OnClickListener ,LoadingDialog.OnLoadingDialogResultListener{

	private ImageView code_img,head_img;
	private TextView name_txt,company_txt,job_txt;
	private Dialog more_dialog;
	private FinalBitmap qrcard_fb;
    private FinalBitmap head_fb;
	private MApplication mApp;
	private LayoutInflater inflater;
	private LoadingDialog load_dialog;

	/**
	 * Remote QR image URL; empty until initView runs, and share and save derive local file names
	 * from it.
	 */
	private String code_path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_mycode_layout);
		initView();
	}

	private void initView() {
		initTitle();
		mApp = (MApplication)getApplication();
		inflater = getLayoutInflater();

		code_img = (ImageView)findViewById(R.id.mycode_code_img);
		head_img = (ImageView)findViewById(R.id.mycode_head_img);
		name_txt = (TextView)findViewById(R.id.mycode_name_txt);
		company_txt = (TextView)findViewById(R.id.mycode_company_txt);
		job_txt = (TextView)findViewById(R.id.mycode_job_txt);

		// The QR loader is created with this directory, which the share and save actions later
		// search for the stored file.
		String str_path  = FileUtil.getRQCardImgDirPath(mApp.userinfo.getUid());
		qrcard_fb = FinalBitmap.createMiddleFB(mApp, str_path);
		qrcard_fb.configLoadingImage(R.drawable.default_head);
		qrcard_fb.configLoadfailImage(R.drawable.default_head);

        /* 头像图片加载类 */
        head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
        head_fb.configLoadingImage(R.drawable.default_head);
        head_fb.configLoadfailImage(R.drawable.default_head);
        // The head URL carries the version as a query string and is shown with the extra true
        // flag; the QR URL below has no version, so its string stays the same for a given uid.
        String str_hurl = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(mApp.userinfo.getUid(),"user")+"s_user_" + mApp.userinfo.getUid() + ".jpg?v="+mApp.userinfo.getVersion();
        head_fb.display(head_img,str_hurl,true);

		code_path = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(mApp.userinfo.getUid(),"user")+"user_code_"+mApp.userinfo.getUid()+ ".png";
		qrcard_fb.display(code_img,code_path);

		name_txt.setText(mApp.userinfo.getName());
		job_txt.setText(mApp.userinfo.getJob());
		company_txt.setText(mApp.userinfo.getCompany());

		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	/**
	 * Wires the back and title buttons to this activity's onClick and sets the title button's icon
	 * and the title text; it uses no mApp data, so it can run before mApp is assigned.
	 */
	private void initTitle() {
		back_btn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView)findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.main_fragment_more_btn_up);
		title_txt.setText(getResources().getString(R.string.mycode_title));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:
			showAddDialog();
			break;
		case R.id.mycode_dialog_share:
			MobclickAgent.onEvent(this, "kq_two_share");
			String str_share = getResources().getString(R.string.card_share_txt) + mApp.userinfo.getAccount();
			// Tries the generated file name plus ".0" in the QR directory first, and uses the same
			// name in its original/ subfolder when that file does not exist.
			String path = FileUtil.getRQCardImgDirPath(mApp.userinfo.getUid()) + FileNameGenerator.generator(code_path) + ".0";
			File file = new File(path);
			if(!file.exists())
				path = FileUtil.getRQCardImgDirPath(mApp.userinfo.getUid()) + "original/"+FileNameGenerator.generator(code_path) + ".0";
			SystemUtil.openSystemShareImage(this,path,str_share);
			if(more_dialog != null && more_dialog.isShowing()){
	            more_dialog.dismiss();
			}
			break;
		case R.id.mycode_dialog_save:
			if(more_dialog != null && more_dialog.isShowing()){
	            more_dialog.dismiss();
			}
			// Without an SD card the save stops after closing the menu and showing a toast.
			if(!FileUtil.isHasSDCard()){
				Toast.makeText(this, "无SD卡，不能复制!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The copy goes to the save directory under the user's name and always reads from the
			// original/ subfolder; copyFile returns its result before the loading dialog is told
			// of success or failure, so the copy runs on the click thread.
			String new_path = FileUtil.getRQCardImgSaveDirPath() + mApp.userinfo.getName() +".png";
			String old_path = FileUtil.getRQCardImgDirPath(mApp.userinfo.getUid() ) + "original/" + FileNameGenerator.generator(code_path) + ".0";
			load_dialog.show();
			load_dialog.setText("正在复制");
			if(FileUtil.copyFile(old_path,new_path)){
                load_dialog.setFinishSuccess("复制成功!");
    		}else{
                load_dialog.setFinishFailure("复制失败!");
    		}
			break;
		case R.id.mycode_dialog_cancel:
			if(more_dialog != null && more_dialog.isShowing()){
	            more_dialog.dismiss();
			}
			break;
		}
	}

    /**
     * Builds a fresh dialog on every call, replacing the more_dialog reference, with its three
     * buttons routed back to onClick; it spans the screen width and sits at the bottom center with
     * the CommonDialogWindow animation.
     */
    private void showAddDialog(){
       	more_dialog = new Dialog(this, R.style.BaseDialog);
    	View view = inflater.inflate(R.layout.myqrcode_dialog_layout, null);
    	Button share_btn = (Button)view.findViewById(R.id.mycode_dialog_share);
    	Button save_btn = (Button)view.findViewById(R.id.mycode_dialog_save);
    	Button cancel_btn = (Button)view.findViewById(R.id.mycode_dialog_cancel);
    	share_btn.setOnClickListener(this);
    	save_btn.setOnClickListener(this);
    	cancel_btn.setOnClickListener(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewUtil.getScreenWidth(this),ViewGroup.LayoutParams.MATCH_PARENT);
		more_dialog.setContentView(view, params);
		Window dialogWindow = more_dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow); //添加动画
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		more_dialog.getWindow().setAttributes(lp);
		more_dialog.show();
	}

	@Override
	public void dialogResult(int tag, int state) {
		
	}

}

/*
 * Shows the signed-in user's own card (front and back images, avatar and description) and lets the
 * user publish it to or withdraw it from a public listing. onCreateView binds the views, builds
 * two FinalBitmap loaders cached under the user's uid folders, sizes the views from the screen
 * width, then loads images from URLs built from the uid and a version string. Tapping a card face
 * or the rotate icon swaps the visible face. The push button runs a server request behind a
 * LoadingDialog tagged PUSH_TAG or UNPUSH_TAG. The request callbacks finish the dialog, and
 * dialogResult then updates is_push and the stored "sp_push" flag only on success.
 */
package net.miralio.view.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.more.CardEditActivity;
import net.miralio.view.more.SettingSafeActivity;

/**
 * 我的名片信息
 */
public class SearchMyPagerItem extends Fragment implements View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener{
    /**
     * Tags put on load_dialog so dialogResult can tell which request just finished; dialogResult
     * treats any tag other than PUSH_TAG as a withdrawal.
     */
    public static int PUSH_TAG = 100;
    public static int UNPUSH_TAG = 101;
	private MApplication mApp;
	private SystemServices sservices;//系统服务类
	private LoadingDialog load_dialog;

	private LinearLayout top_layout;
	private FrameLayout middle_layout;//正面
	private ImageView card_img;//正面图片
	private ImageView card_img2;//反面图片
    private ImageView head_img;//头像图片
    private FrameLayout head_layout;
    private TextView desc_txt;//描述信息
    private TextView num_txt;
    private ImageView rotate_img;//旋转按钮
    private Button push_btn;//发布按钮
    private LinearLayout title_layout;//右上角按钮布局
    /**
     * Mirrors the "sp_push" preference: set in initData, changed only in dialogResult after a
     * successful request, and read in onClick to choose between publishing and withdrawing.
     */
    private boolean is_push=false;
    private FinalBitmap card_fb;//名片加载FB
    private FinalBitmap head_fb;//头像加载FB
    /**
     * Kept as a field because the share action rebuilds the cached file name of the front image
     * from this exact URL.
     */
    private String str_url2;
    private LayoutInflater inflater;

	public static SearchMyPagerItem instance() {
		SearchMyPagerItem fragment = new SearchMyPagerItem();
		return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater=inflater;
		mApp=(MApplication) getActivity().getApplication();
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.main_mycardinfo_layout,null);

        sservices=SystemServicesImpl.instance(mApp);
        top_layout=(LinearLayout)view.findViewById(R.id.mycard_info_top_layout);
        middle_layout=(FrameLayout)view.findViewById(R.id.mycard_info_middle_layout);
        card_img=(ImageView)view.findViewById(R.id.mycard_info_card_img);
        card_img2=(ImageView)view.findViewById(R.id.mycard_info_card_img2);
        head_img=(ImageView)view.findViewById(R.id.mycard_info_head_img);
        desc_txt=(TextView)view.findViewById(R.id.mycard_info_describe);
        num_txt=(TextView)view.findViewById(R.id.mycard_info_describe_num);
        rotate_img=(ImageView)view.findViewById(R.id.mycard_info_rotate_img);
        head_layout=(FrameLayout)view.findViewById(R.id.mycard_info_head_layout);
        push_btn=(Button)view.findViewById(R.id.mycard_info_push_btn);
        title_layout=(LinearLayout)view.findViewById(R.id.mycard_info_top_layout);

        rotate_img.setOnClickListener(this);
        card_img.setOnClickListener(this);
        card_img2.setOnClickListener(this);
        push_btn.setOnClickListener(this);
        title_layout.setVisibility(View.GONE);

        // One loader serves both card faces and caches in the uid's card folder; the share action
        // later looks for the front image file in this same folder.
        card_fb=FinalBitmap.createBigFB(mApp, FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
        card_fb.configLoadingImage(R.drawable.default_image);
        card_fb.configLoadfailImage(R.drawable.default_image);

        head_fb=FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
        head_fb.configLoadingImage(R.drawable.default_head);
        head_fb.configLoadfailImage(R.drawable.default_head);

        load_dialog=new LoadingDialog(getActivity());
        // Without this listener, dialogResult would never run and a finished request would not
        // change is_push or the saved flag.
        load_dialog.setOnLoadingDialogResultListener(this);

		// initSize has to run after the views are bound because it sets their layout params;
		// initData then starts the image loads into those sized views.
		initSize();
		initData();
        return view;
    }
    //初始化数据
    private void initData(){
        String str_uid=mApp.userinfo.getUid();
        String str_version=mApp.userinfo.getVersion();

        // The URL is host + per-user folder + prefix + uid + ".jpg?v=" + version; a new version
        // gives a new URL, so cached files named from the URL are not reused.
        String str_url="http://files.example/"+FileUtil.getSeparatePath(str_uid, "user")+"m_user_"+str_uid+".jpg?v="+str_version;
        head_fb.display(head_img, str_url,true);

        str_url2="http://files.example/"+FileUtil.getSeparatePath(str_uid, "user")+"user_card_"+str_uid+".jpg?v="+str_version;
        // Both faces are requested at 500x300 through the same card loader.
        card_fb.display(card_img, str_url2, 500,300);

        String str_url3="http://files.example/"+FileUtil.getSeparatePath(str_uid, "user")+"user_card_back_"+str_uid+".jpg?v="+str_version;
        card_fb.display(card_img2, str_url3, 500,300);

        // Only an exactly empty description shows the placeholder, and in that case the counter
        // text is left as it is; a 25-character description shows "25/140".
        if("".equals(mApp.userinfo.getDesc())){
            desc_txt.setText("暂无描述信息");
        }else{
            desc_txt.setText(mApp.userinfo.getDesc());
            num_txt.setText(desc_txt.getText().length()+"/140");
        }
		// Defaults to not published when the preference has never been written.
		if(mApp.sp.getBoolean("sp_push", false)){
			is_push=true;
			push_btn.setText("从榜上有名移除");
		}else{
			is_push=false;
			push_btn.setText("发布到榜上有名");
		}

    }
    //设置控件大小
    private void initSize(){
		// With screenW 1080: card_height 648, head_height 216, layout_height 648+108=756, so the
		// middle layout leaves half an avatar's height below the card.
		int card_height=(int) (mApp.screenW*3/5.0);
    	int head_height=(int) (card_height/3.0);
    	int layout_height=card_height+(int) (head_height/2.0);

    	LinearLayout.LayoutParams top_params=new LinearLayout.LayoutParams(mApp.screenW,layout_height);
    	LinearLayout.LayoutParams card_params=new LinearLayout.LayoutParams(mApp.screenW,card_height);
    	FrameLayout.LayoutParams head_params=new FrameLayout.LayoutParams(head_height,head_height);
    	// The avatar image and its frame both get the same square of head_height.
    	FrameLayout.LayoutParams hlayout_params=new FrameLayout.LayoutParams(head_height,head_height);

    	middle_layout.setLayoutParams(top_params);
    	card_img.setLayoutParams(card_params);
        card_img2.setLayoutParams(card_params);
        head_img.setLayoutParams(head_params);
        head_layout.setLayoutParams(hlayout_params);
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			SearchListViewPager.self.finish();
			break;
        case R.id.common_title_imageBtn:
            showPopupWindow();
            break;
		case R.id.mycard_info_card_img:
        case R.id.mycard_info_card_img2:
        case R.id.mycard_info_rotate_img:
        	// Whichever face is visible is hidden and the other shown, so the card, its back and
        	// the rotate icon all act as one toggle.
        	if(card_img.getVisibility()==View.VISIBLE){
        		card_img.setVisibility(View.GONE);
        		card_img2.setVisibility(View.VISIBLE);
        	}else{
        		card_img.setVisibility(View.VISIBLE);
                card_img2.setVisibility(View.GONE);
        	}
			break;
		case R.id.mycard_info_push_btn:
			// Both branches first check Iscanbelook; when it is "0" the privacy warning is shown
			// and no request is sent.
			if(!is_push){
                if("0".equals(mApp.userinfo.getIscanbelook())){
                    showWarnDialog();
                    return;
                }
				load_dialog.show();
                // The tag is set before the request starts so the finished dialog reports the
                // right action to dialogResult.
                load_dialog.setTag(PUSH_TAG);
				load_dialog.setText("正在发布");
				sservices.pushMyCard(mApp,pushCard_cb);
			}else{
                if("0".equals(mApp.userinfo.getIscanbelook())){
                    showWarnDialog();
                    return;
                }
				load_dialog.show();
                load_dialog.setTag(UNPUSH_TAG);
				load_dialog.setText("正在移除");
				sservices.unpushMyCard(mApp,unpushCard_cb);
			}
			break;

		default:
			break;
		}
	}

    private PopupWindow window;
    /**
     * The popup is rebuilt on each call and stored in window so PopupClickListener can dismiss it
     * after any item is chosen.
     */
    private void showPopupWindow(){
        View contentview=inflater.inflate(R.layout.mycard_info_popup_layout, null);
        LinearLayout edit_layout=(LinearLayout)contentview.findViewById(R.id.mycard_info_popup_edit);
        LinearLayout share_layout=(LinearLayout)contentview.findViewById(R.id.mycard_info_popup_share);
        LinearLayout change_layout=(LinearLayout)contentview.findViewById(R.id.mycard_info_popup_change);
        LinearLayout rqcode_layout=(LinearLayout)contentview.findViewById(R.id.mycard_info_popup_rqcode);

        PopupClickListener listener=new PopupClickListener();
        edit_layout.setOnClickListener(listener);
        share_layout.setOnClickListener(listener);
        change_layout.setOnClickListener(listener);
        rqcode_layout.setOnClickListener(listener);

        window=new PopupWindow(contentview, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new BitmapDrawable());//加此行代码可以点空白的地方将弹出框消失
        window.setOutsideTouchable(true);//同样是设置点空白地方消失
        // Drops down below top_layout and spans the full width.
        window.showAsDropDown(top_layout);
    }

    /**
     * Handles the four popup items; after any click, the popup is dismissed if it is still
     * showing.
     */
    class PopupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.mycard_info_popup_edit:
                Intent edit_intent=new Intent();
                edit_intent.setClass(mApp, CardEditActivity.class);
                edit_intent.putExtra("type","my");
                // Opens the editor with type "my" and request code 111.
                startActivityForResult(edit_intent, 111);
                break;
            case R.id.mycard_info_popup_share:
                String str_share=getResources().getString(R.string.card_share_txt)+mApp.userinfo.getAccount();
                // The cached front image is named from str_url2 plus ".0"; if that file is absent
                // the same name under the "original/" subfolder is passed to the share sheet.
                String path=FileUtil.getCardImgDirPath(mApp.userinfo.getUid())+FileNameGenerator.generator(str_url2)+".0";
                File file=new File(path);
                if(!file.exists()){
                    path=FileUtil.getCardImgDirPath(mApp.userinfo.getUid())+"original/"+FileNameGenerator.generator(str_url2)+".0";
                }
                SystemUtil.openSystemShareImage(getActivity(), path, str_share);
                break;
            case R.id.mycard_info_popup_change:
                Intent change_intent=new Intent();
                change_intent.setClass(getActivity(), ChangeCardActivity.class);
                startActivity(change_intent);
                break;
            case R.id.mycard_info_popup_rqcode:
                Intent rqcode_intent=new Intent();
                rqcode_intent.setClass(getActivity(), MyQRCodeActivity.class);
                startActivity(rqcode_intent);
                break;
            }
            if(window!=null&&window.isShowing()){
                window.dismiss();
            }
        }
    }

    /**
     * Reuses the shared dialog layout with its text field hidden, at two-thirds of the screen
     * width (720 px when screenW is 1080); the confirm button closes the dialog and opens the
     * privacy settings screen.
     */
    private void showWarnDialog(){
        final Dialog dialog=new Dialog(getActivity(),R.style.BaseDialog);
        View dialog_layout=inflater.inflate(R.layout.common_dialog_layout, null);
        final EditText no_edit=(EditText)dialog_layout.findViewById(R.id.common_dialog_edit);
        TextView  msg_txt=(TextView)dialog_layout.findViewById(R.id.common_dialog_txt_tv);
        TextView  title_txt=(TextView)dialog_layout.findViewById(R.id.common_dialog_title_tv);
        Button sure_btn=(Button)dialog_layout.findViewById(R.id.common_dialog_sure_btn);
        Button cancel_btn=(Button)dialog_layout.findViewById(R.id.common_dialog_cancel_btn);
        msg_txt.setText("你的隐私设置已关闭，请到设置打开‘允许陌生人查看我的名片’?");
        title_txt.setText("提示");
        sure_btn.setText("打开");
        no_edit.setVisibility(View.GONE);

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)(mApp.screenW*2/3.0), LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dialog_layout,params);
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingSafeActivity.class);
                startActivity(intent);
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
	//发布名片接口
	AjaxCallBack<BaseInfo> pushCard_cb=new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		// A result of 1 means published; otherwise the server's message is shown, or a default
		// text when data is null. is_push is not touched here but in dialogResult.
		@Override
		public void onSuccess(BaseInfo data) {
			if(data!=null&&data.getResult()==1){
				load_dialog.setFinishSuccess("发布成功");
			}else{
                load_dialog.setFinishFailure(data!=null?data.getMsg():"发布失败");
			}
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			// Network or parse failures always end the dialog with the fixed failure text.
			load_dialog.setFinishFailure("发布失败");
		}
	};

    // 移除接口
	AjaxCallBack<BaseInfo> unpushCard_cb=new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		// Same handling as the publish callback, with withdrawal texts.
		@Override
		public void onSuccess(BaseInfo data) {
			if(data!=null&&data.getResult()==1){
				load_dialog.setFinishSuccess("移除成功");
			}else{
                load_dialog.setFinishFailure(data!=null?data.getMsg():"移除失败");
			}
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			load_dialog.setFinishFailure("移除失败");
		}
	};

	/**
	 * Only state 1 counts as success: it flips is_push, the button text and the "sp_push"
	 * preference (written with commit, which is synchronous), then refreshes MainRecommonActivity
	 * if it is alive; any other state leaves everything unchanged.
	 */
	@Override
	public void dialogResult(int tag,int state) {
        if(tag==PUSH_TAG){
            if(state==1){
                is_push=true;
                push_btn.setText("从榜上有名移除");
                mApp.sp.edit().putBoolean("sp_push", true).commit();
                if(MainRecommonActivity.self!=null){
                    MainRecommonActivity.self.refreshData();
                }
            }
        }else{
            if(state==1){
                is_push=false;
                push_btn.setText("发布到榜上有名");
                mApp.sp.edit().putBoolean("sp_push", false).commit();
                if(MainRecommonActivity.self!=null){
                    MainRecommonActivity.self.refreshData();
                }
            }
        }
	}
}

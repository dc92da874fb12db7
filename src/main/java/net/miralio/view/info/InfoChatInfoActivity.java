/*
 * Shows and edits the settings screen for one conversation, either with a single user or with a
 * group, as chosen by the to_user_type extra read in onCreate. onCreate sizes the member grid and
 * binds the views. initData then loads local state: the auto-play preference, plus the friend
 * blacklist flag or the group record. When no local group record exists it fetches the group list
 * from the server first, and only after that calls initChatInfoType and getGroupMember. The member
 * grid is backed by mGroupMemberList, which holds sentinel tiles for adding members and, for
 * admins, removing them, followed by the real members; the adapter and onItemClick both rely on
 * that order. Toggles and edits go through service calls whose callbacks update the local store
 * and flip the matching boolean and drawable, and child screens report back through
 * onActivityResult keyed by the RESULT_ request codes.
 */
package net.miralio.view.info;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListGroupInfo;
import net.miralio.model.json.ListGroupMember;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.CardInfoListActivity;
import net.miralio.view.main.GroupFragment;

public class InfoChatInfoActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,LoadingDialog.OnLoadingDialogResultListener{
    private static final String TAG = "InfoChatInfoActivity";
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. A camera capture
	 * (RESULT_PTACK) or a gallery pick (RESULT_PHOTO) both lead into the crop step (RESULT_CORP),
	 * whose bitmap is then saved and uploaded as the group avatar.
	 */
	private static final int RESULT_PTACK = 1000;
	private static final int RESULT_PHOTO = 1001;
	private static final int RESULT_CORP = 1002;
	private static final int RESULT_SETNAME = 1003;
	private static final int RESULT_ADDMEMBER = 1004;
	private static final int RESULT_SETMOTTO = 1005;
	private static final int RESULT_SETPOSITION = 1006;
	private MApplication mApp;
	private GroupServicesImpl mGroupServices;
	private GroupChatServeicesImpl mChatServices;
	private TextView mHeadTitle;
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;
	private GridView mChatInfoGird;
	private RelativeLayout mChatDeleteLayout,mChatSearchLayout;
	private RelativeLayout mChatNameSetLayout,mChatLogoSetLayout,mChatPositionSetLayout,mChatMottoSetLayout;
	private RelativeLayout mChatBlackListLayout;
	private LinearLayout mChatVisibleLayout,mChatRejectLayout;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy. closeGroup and
	 * deleteChatMessage pass it as the dialog context, so it must be non-null while those dialogs
	 * are built.
	 */
	public static InfoChatInfoActivity self;
	private ImageButton mAutoPlay_Btn, mBlackList_Btn,mShield_Btn,mRejected_Btn;
	private TextView mGroupNameTv;
	private ImageView head_img;
	private Button mExitBtn;
	private TextView mPositionTv,mMottoTv;
	private Dialog more_dialog;
	private FinalBitmap head_fb;
	private Bitmap addBitmap;
	private Bitmap delBitmap;
	private Bitmap cancelBitmap;
    private final static int GROUP_TYPE_USER = 2000;
    private final static int GROUP_TYPE_SYSTEM = 2001;
    /**
     * Grid cell width and head-image size in pixels, computed once in initSize. Every cell built
     * by the adapter and the grid's total width depend on them.
     */
    private int item_width;
    private int item_height;
    private int head_width,head_height;
    private LoadingDialog load_dialog;
    private LinearLayout mLoadLayout;
    
    /**
     * Current user's own membership record in the group, which supplies the position (title) and
     * motto (comment) shown. It stays null in user mode or when no local record exists.
     */
    private GroupMember groupMember;
    private GroupInfo groupInfo;
    //adapter
    private ChatInfoPeoperAdapter mChatInfoAdapter;
    /**
     * True while remove mode is on. The remove tile toggles it, delUser resets it, and the adapter
     * shows a delete badge on every real member while it is set.
     */
    private boolean isDelete = false;
    /**
     * Grid data: the sentinel add tile (uid "-1000") comes first, then the remove tile (uid
     * "-2000") when the current user is admin of a type "0" group, then the real members.
     * onItemClick strips these leading tiles to map a tapped position to a member index.
     */
    private List<GroupMember> mGroupMemberList = new ArrayList<GroupMember>();
    /**
     * On and off backgrounds shared by the auto-play, blacklist, shield and reject toggles; each
     * toggle's boolean below must always match which drawable it shows.
     */
    private Drawable select_da;
    private Drawable noselect_da;
    /**
     * Local mirrors of the toggle states. The server callbacks flip them only after a result of 1,
     * so a failed request leaves both the flag and the drawable unchanged.
     */
    private boolean isAutoPlay = false,isBlackList = false,isShield = false,isRejected = false;
    /**
     * First holds the path the camera writes its capture to, then is overwritten in setPicToView
     * with the path of the saved cropped JPEG.
     */
    private String newPath = "";
    private boolean is_update = false;
    /*** toUser*/
    private String to_user_id = "";
    private String to_user_name = "";
    /**
     * Either "user" or "group"; initData, getGroupMember, the adapter and onItemClick branch on
     * this value throughout.
     */
    private String to_user_type = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_chat_info_layout);        
        self = this;
        // The extras must be present: initData calls equals on to_user_type, so a missing
        // "to_user_type" extra throws a NullPointerException there.
        to_user_id = getIntent().getStringExtra("to_user_id");
        to_user_type = getIntent().getStringExtra("to_user_type");
        to_user_name = getIntent().getStringExtra("to_user_name");
        mApp = (MApplication)getApplication();
        // Order matters. initSize must run before the adapter builds cells, and initView must bind
        // the views before initData writes to them and attaches listeners.
        initSize();
        initView();
        initData();
        
        
    }
    
    private void initSize() {
        // Columns are the usable width divided by 150 px, with a floor of four. For example, with
        // screenW 720 and a 40 px margin, 680/150 gives 4 columns, item_width is 680/4 = 170, and
        // head_width becomes 170*3/4 = 127, which the cap below reduces to 100.
        int grid_col = (mApp.screenW - ViewUtil.dip2px(this, 20))/150;
        if(grid_col < 4)grid_col = 4;
        item_width = (mApp.screenW - ViewUtil.dip2px(this, 20))/grid_col;
        item_height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //head
        head_width = item_width * 3/4;
        if(head_width > 100)head_width = 100;
        head_height = head_width;
    }

    @Override
    protected void onDestroy() {
        // Frees the three tile bitmaps decoded in initData. Each is checked first because
        // recycling an already recycled bitmap, or a null one, would fail.
        if(addBitmap != null && !addBitmap.isRecycled()){
            addBitmap.recycle();
        }
        if(delBitmap != null && !delBitmap.isRecycled()){
            delBitmap.recycle();
        }
        if(cancelBitmap != null && !cancelBitmap.isRecycled()){
            cancelBitmap.recycle();
        }
        addBitmap = null;
        delBitmap = null;
        cancelBitmap = null;
        System.gc();
        super.onDestroy();
        // Cleared after super.onDestroy so other screens that test self for null stop calling into
        // this instance.
        self = null;
    }

    private void initView(){
        mLoadLayout = (LinearLayout) findViewById(R.id.info_chat_puser_load_layout);
        mChatInfoGird = (GridView) findViewById(R.id.info_chatinfo_grid_gv);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
        mGroupNameTv = (TextView) findViewById(R.id.info_group_name_tv);
        mExitBtn = (Button) findViewById(R.id.info_baseinfo_exit_btn);
        mAutoPlay_Btn = (ImageButton) findViewById(R.id.info_chatinfo_play_auto);
        mChatDeleteLayout = (RelativeLayout) findViewById(R.id.info_chatinfo_delete_rv);
        mBlackList_Btn = (ImageButton) findViewById(R.id.info_chatinfo_black_list);
        mChatBlackListLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_black_list_layout);
        mChatNameSetLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_setname_layout);
        mChatSearchLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_message_histroy);
        mChatLogoSetLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_setlogo_layout);
        mChatMottoSetLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_setmotto_layout);
        mChatPositionSetLayout = (RelativeLayout)findViewById(R.id.info_chatinfo_setposition_layout);
        mChatVisibleLayout = (LinearLayout)findViewById(R.id.info_chatinfo_visible_layout);
        mChatRejectLayout = (LinearLayout)findViewById(R.id.info_chatinfo_reject_layout);
        
        mShield_Btn = (ImageButton)findViewById(R.id.info_chatinfo_shield_btn);
        mRejected_Btn = (ImageButton)findViewById(R.id.info_chatinfo_rejected_btn);
        
        head_img = (ImageView)findViewById(R.id.info_chatinfo_logo_img);
        mPositionTv = (TextView)findViewById(R.id.info_group_position_tv);
        mMottoTv = (TextView)findViewById(R.id.info_group_motto_tv);
        
        mExitBtn.setOnClickListener(this);
        mHeadRightBtn.setVisibility(View.INVISIBLE);
        mHeadLeftBtn.setOnClickListener(this);
        mBlackList_Btn.setOnClickListener(this);
        mShield_Btn.setOnClickListener(this);
        mRejected_Btn.setOnClickListener(this);
        mChatPositionSetLayout.setOnClickListener(this);
        mChatMottoSetLayout.setOnClickListener(this);
        mChatNameSetLayout.setOnClickListener(this);
        mChatDeleteLayout.setOnClickListener(this);
        mChatSearchLayout.setOnClickListener(this);
        mChatLogoSetLayout.setOnClickListener(this);
        mAutoPlay_Btn.setOnClickListener(this);
        // One progress dialog shared by the blacklist, shield, reject, add, remove and avatar
        // requests; each call shows it and ends it with setFinishSuccess or setFinishFailure.
        load_dialog = new LoadingDialog(this);
        load_dialog.setOnLoadingDialogResultListener(this);
    }
    
    private void initData(){
	    mGroupServices = GroupServicesImpl.getInstance(mApp);
	    mChatServices = GroupChatServeicesImpl.getInstance(mApp);
        mHeadTitle.setText(R.string.info_chatinfo_head_title);
        mHeadLeftBtn.setBackgroundResource(R.drawable.common_back_btn_bg);
        delBitmap = readBitMap(this, R.drawable.info_chat_minus_btn);
        addBitmap = readBitMap(this, R.drawable.info_chat_add_btn);
        cancelBitmap = readBitMap(this, R.drawable.info_chat_cancel_btn);
        select_da = getResources().getDrawable(R.drawable.setting_on_icon);
        noselect_da = getResources().getDrawable(R.drawable.setting_off_icon);
        // Image loader whose cache lives in the current user's head-image directory; default_head
        // is shown both while loading and when loading fails.
        head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
        head_fb.configLoadfailImage(R.drawable.default_head);
        head_fb.configLoadingImage(R.drawable.default_head);
        boolean isAuto = false;
        if( to_user_type.equals("user")){
        	// The auto-play preference key combines the current uid, the peer id and a type
        	// suffix, so each account and conversation pair has its own setting; it defaults to
        	// true when the key is absent.
        	isAuto = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_"+to_user_id+"_userPlayAuto", true);
            // A single-user chat has no name, logo, position, motto, visibility, reject or exit
            // controls; only the blacklist row is shown.
            mChatNameSetLayout.setVisibility(View.GONE);
            mExitBtn.setVisibility(View.GONE);
            mChatLogoSetLayout.setVisibility(View.GONE);
            mChatPositionSetLayout.setVisibility(View.GONE);
            mChatMottoSetLayout.setVisibility(View.GONE);
            mChatVisibleLayout.setVisibility(View.GONE);
            mChatRejectLayout.setVisibility(View.GONE);
            mChatBlackListLayout.setVisibility(View.VISIBLE);
            FriendInfo info = FriendServicesImpl.getInstance(mApp).getFriendByLocal(to_user_id);
            if(info != null){            	
            	// isreject "0" means not blacklisted and any other value means blacklisted. If no
            	// local friend record exists, the button keeps its layout default and isBlackList
            	// stays false.
            	if(info.getIsreject().equals("0")){
            		isBlackList = false;
            		mBlackList_Btn.setBackgroundDrawable(noselect_da);
            	}else{
            		isBlackList = true;
            		mBlackList_Btn.setBackgroundDrawable(select_da);
            	}
            }
        }else if(to_user_type.equals("group")){
        	// Group mode shows every group-only row and hides the blacklist row; mExitBtn may be
        	// hidden again later by initChatInfoType depending on the group type.
        	isAuto = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_"+to_user_id+"_groupPlayAuto", true);
        	mGroupNameTv.setText(to_user_name);
            mChatNameSetLayout.setVisibility(View.VISIBLE);
            mExitBtn.setVisibility(View.VISIBLE);
            mChatLogoSetLayout.setVisibility(View.VISIBLE);
            mChatPositionSetLayout.setVisibility(View.VISIBLE);
            mChatMottoSetLayout.setVisibility(View.VISIBLE);
            mChatVisibleLayout.setVisibility(View.VISIBLE);
            mChatRejectLayout.setVisibility(View.VISIBLE);
            mChatBlackListLayout.setVisibility(View.GONE);            
        }
        if(isAuto){
        	mAutoPlay_Btn.setBackgroundDrawable(select_da);
        	isAutoPlay = true;
        }else{
        	mAutoPlay_Btn.setBackgroundDrawable(noselect_da);
        	isAutoPlay = false;
        }
        mChatInfoAdapter = new ChatInfoPeoperAdapter();
        mChatInfoGird.setVisibility(View.VISIBLE);
        mChatInfoGird.setOnItemClickListener(this);

        // groupInfo must be loaded before getGroupMember runs, because addGridViewItem reads it to
        // decide whether to add the remove tile. That is why both callbacks below and the else
        // branch call initChatInfoType and then getGroupMember.
        if( to_user_type.equals("group")){
        	groupMember = mGroupServices.getGroupMember(to_user_id, mApp.userinfo.getUid());
        	groupInfo = mGroupServices.getGroupListLocal(to_user_id);
        	if(groupInfo == null){
        	    // A separate local dialog is used so this first load does not share state with
        	    // load_dialog.
        	    final LoadingDialog ld = new LoadingDialog(this);
        	    ld.show();
        	    ld.setText("加载数据");
        		mGroupServices.getList(new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
        		    @Override
        		    public ListGroupInfo doData(ListGroupInfo t) {
        		        // Only a result of 1 stores the fetched list and rereads this group's
        		        // record; on any other result groupInfo stays null and the screen
        		        // continues with the fields it already has.
        		        if(t.getResult() == 1){
                            mGroupServices.saveGroupList(t);
                            groupInfo = mGroupServices.getGroupListLocal(to_user_id);
        		        }                        
                        return t;
        		    }
        		    @Override
        		    public void onSuccess(ListGroupInfo t) {  
        		        // A result of -99 triggers the logged-out message; the dialog is still
        		        // dismissed and loading goes on.
        		        if(t.getResult() == -99){
        		            load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
        		        }  
        		        ld.dismiss();
        		        initChatInfoType();
                        getGroupMember();
        		    }
        		    @Override
        		    public void onFailure(Throwable t, String strMsg) {
        		        // Loading continues even on network failure, so the member grid is still
        		        // requested with groupInfo null.
        		        ld.dismiss();
        		        initChatInfoType();
                        getGroupMember();
        		    }
        		});        		
        	}else{
        	    initChatInfoType();
                getGroupMember();
        	}        	
        }else{
            getGroupMember();
        }
    }
    
    /**
     * Fills group-specific views from groupInfo and groupMember, skipping each part whose source
     * is null, then loads the group logo.
     */
    private void initChatInfoType(){
        if(groupInfo != null){
            // Only type "0" groups offer the exit button; for other types it is hidden even though
            // initData made it visible.
            if(groupInfo.getType().equals("0")){
                mExitBtn.setVisibility(View.VISIBLE);
            }else{
                mExitBtn.setVisibility(View.GONE);
            }
        }
        
        if(groupMember != null){
            // Null or empty title and comment leave the layout's placeholder text in place.
            if(groupMember.getTitle() != null && !groupMember.getTitle().equals("")){
                mPositionTv.setText(groupMember.getTitle());
            }
            if(groupMember.getComment() != null && !groupMember.getComment().equals("")){
                mMottoTv.setText(groupMember.getComment());
            }
        } 
        
        if(groupInfo != null){
            // isreject "1" turns the reject toggle on; any other value turns it off.
            if(groupInfo.getIsreject().equals("1")){
                mRejected_Btn.setBackgroundDrawable(select_da);
                isRejected = true;
            }else{
                mRejected_Btn.setBackgroundDrawable(noselect_da);
                isRejected = false;
            }
            
            // The shield toggle is the inverse of isvisible: "0" means hidden, so the toggle shows
            // as on.
            if(groupInfo.getIsvisible().equals("0")){
                mShield_Btn.setBackgroundDrawable(select_da);
                isShield = true;
            }else{
                mShield_Btn.setBackgroundDrawable(noselect_da);
                isShield = false;
            }
            // The admin sees a label saying they will quit and delete the group, while other
            // members see a plain quit label.
            if(groupInfo.getAdminuid().equals(mApp.userinfo.getUid())){
                mExitBtn.setText("退出并删除组织");
            }else{
                mExitBtn.setText("退出组织");
            }
        }
        //head img
        String version = MApplication.self.groupVersionMap.get(to_user_id);
        // Falls back to version "1" when the version map has no entry for this group, so the logo
        // URL always carries a version parameter.
        if(version == null || version.equals ("")){
            version = "1";
        }
        // The ?v= query carries the group's version, so a new avatar version gives a new URL
        // instead of a cached image; setPicToView updates groupVersionMap after an upload.
        String head_url = "http://file.groupchat.example/" + FileUtil.getSeparatePath(to_user_id,"group") + "s_group_" + to_user_id + ".jpg" + "?v=" +version;
        head_fb.display(head_img, head_url,true);
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onClick(View v) {
        // Views are matched by identity in the if chain, and then by id in the switch below. The
        // switch handles the avatar dialog's buttons, which match none of the fields in the chain.
        if(v == mHeadLeftBtn ){
            Intent intent = new Intent();
            // Returns to_user_name to the caller, since RESULT_SETNAME or setToUserName may have
            // changed it while this screen was open.
            intent.putExtra("to_user_name", to_user_name);
            setResult(RESULT_OK, intent);
            finish();
        }else if(v == mHeadRightBtn){ 
        }else if(v == mChatNameSetLayout){
        	// Renaming is allowed only for the group admin, and only once groupInfo is loaded;
        	// everyone else gets a toast.
        	if(groupInfo != null && groupInfo.getAdminuid().equals(mApp.userinfo.getUid())){
	            Intent intent = new Intent(this,InfoChatEditNameActivity.class);
	            intent.putExtra("type", "groupName");
	            intent.putExtra("GroupId", to_user_id);
	            intent.putExtra("GroupName",to_user_name);
	            startActivityForResult(intent, RESULT_SETNAME);
        	}else{
        		 Toast.makeText(this,getResources().getString(R.string.info_chatinfo_show),Toast.LENGTH_SHORT).show();
        	}
        }else if(v == mExitBtn){//退出
        	closeGroup();
        }else if(v == mChatDeleteLayout){//删除群消息
        	deleteChatMessage();
        }else if(v == mChatSearchLayout){//消息记录
            Intent intent = new Intent();
            intent.setClass(mApp, MessageHistroyActivity.class);
            intent.putExtra("to_user_id", to_user_id);
            intent.putExtra("to_user_type", to_user_type);
            intent.putExtra("to_user_name", to_user_name);
            startActivity(intent);
        }else if(v == mAutoPlay_Btn){//自动播放
        	// Flips the flag and drawable, then writes the same per-account, per-peer key that
        	// initData read, so the choice persists. The open chat screen, if there is one, is
        	// told directly.
        	if(isAutoPlay){
        		mAutoPlay_Btn.setBackgroundDrawable(noselect_da);
        		isAutoPlay = false;
        	}else{
        		mAutoPlay_Btn.setBackgroundDrawable(select_da);
        		isAutoPlay = true;
        	}
        	if(to_user_type.equals("user")){
            	mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid()+"_"+to_user_id+"_userPlayAuto",isAutoPlay).commit();
        	}else if(to_user_type.equals("group")){
            	mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid()+"_"+to_user_id+"_groupPlayAuto",isAutoPlay).commit();
        	}
        	if(InfoChatActivity.self != null){
        		InfoChatActivity.self.setAutoPlayVoice(isAutoPlay);
        	}
        	
        }else if(v == mBlackList_Btn){//拉入黑名单
        	// Sends the opposite of the current state: "0" to unblock when blacklisted, "1" to
        	// block otherwise. The local flag flips only in the callback.
        	if(to_user_type.equals("user")){
        		if(isBlackList){
        			changeFriendStatus(to_user_id, "isreject", "0");
        		}else{
        			changeFriendStatus(to_user_id, "isreject", "1");
        		}
        	}        	
        }else if(v ==  mChatLogoSetLayout ){//修改头像        	
        	if(groupInfo != null && groupInfo.getAdminuid().equals(mApp.userinfo.getUid())){
        		showLogoSetDialog();
        	}else{
        		 Toast.makeText(this,getResources().getString(R.string.info_chatinfo_show),Toast.LENGTH_SHORT).show();
        	}
        }else if(v ==  mShield_Btn ){//隐藏设置
        	// Shield on (isShield) sends visible "1" to show the group again; shield off sends "0"
        	// to hide it.
        	if(isShield)updateVisible("1");
        	else updateVisible("0");
        }else if(v ==  mRejected_Btn){//拒绝
        	// Reject on sends "0" to stop rejecting; off sends "1".
        	if(isRejected)updateReject("0");
        	else updateReject("1");
        }else if(v ==  mChatPositionSetLayout){//职位
        	// Opens the shared name editor in position mode, prefilled with the current title, or
        	// with an empty string when there is no membership record. The result returns as the
        	// "GroupName" extra.
        	if(groupMember != null){
	        	Intent intent = new Intent(this,InfoChatEditNameActivity.class);
	            intent.putExtra("type", "position");
	            intent.putExtra("GroupId", to_user_id);
	            intent.putExtra("GroupName",groupMember.getTitle());
	            startActivityForResult(intent, RESULT_SETPOSITION);
        	}else{
        		Intent intent = new Intent(this,InfoChatEditNameActivity.class);
	            intent.putExtra("type", "position");
	            intent.putExtra("GroupId", to_user_id);
	            intent.putExtra("GroupName","");
        		startActivityForResult(intent, RESULT_SETPOSITION);
        	}
        }else if(v ==  mChatMottoSetLayout){//座右铭
        	// Opens the motto editor, prefilled with the current comment or an empty string; the
        	// result returns as "mottoName".
        	if(groupMember != null){
	        	Intent intent = new Intent(this,InfoMottoSetActivity.class);
	            intent.putExtra("uid", mApp.userinfo.getUid());
	            intent.putExtra("groupId", to_user_id);
	            intent.putExtra("mottoName",groupMember.getComment());
	            startActivityForResult(intent, RESULT_SETMOTTO);
        	}else{
        		Intent intent = new Intent(this,InfoMottoSetActivity.class);
                intent.putExtra("uid", mApp.userinfo.getUid());
                intent.putExtra("groupId", to_user_id);
                intent.putExtra("mottoName","");
        		startActivityForResult(intent, RESULT_SETMOTTO);
        	}

        }
        switch (v.getId()) {
            case R.id.input_info_dialog_ptack:
                // The camera writes to a temp file in the user's head directory; onActivityResult
                // recreates it if needed and passes it to the crop step, and setPicToView deletes
                // it.
                newPath = (FileUtil.getHeadImgDirPath(mApp.userinfo.getUid())+"user_0000.temp.jpg");
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newPath)));
                startActivityForResult(intent, RESULT_PTACK);
                // Each avatar dialog button closes the bottom dialog after starting its activity.
                if(more_dialog != null && more_dialog.isShowing()){
                    more_dialog.dismiss();
                }
                break;
            case R.id.input_info_dialog_photo:
                Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT); 
                photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
                photo_intent.setType("image/*");
                startActivityForResult(Intent.createChooser(photo_intent,"选择图片"), RESULT_PHOTO);
                if(more_dialog != null && more_dialog.isShowing()){
                    more_dialog.dismiss();
                }
                break;
            case R.id.input_info_dialog_cancel:
                if(more_dialog != null && more_dialog.isShowing()){
                    more_dialog.dismiss();
                }
                break;
        } 
    }
    
	/**
	 * Sets one friend field on the server. On success the local record is updated, the friend list
	 * screen refreshes, and the blacklist toggle flips.
	 */
	private void changeFriendStatus(final String fuids,String field,final String value){
		load_dialog.show();
		load_dialog.setText("正在修改状态");
	    FriendServicesImpl.getInstance(mApp).changeFriendStatus(mApp, fuids, field, value, new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {
	        @Override
	        public ListFriendInfo doData(ListFriendInfo t) {
	            // Store writes happen in doData, and UI changes happen in onSuccess below. The
	            // first returned friend record, if any, replaces the local copy.
	            if( t.getResult() == 1){
	            	FriendServicesImpl.getInstance(mApp).updateFriendIsReject(fuids, value);
	                if(t.getData().size() > 0){
	                    FriendServicesImpl.getInstance(mApp).saveFriend(t.getData().get(0)); 
	                }    
	                if (GroupFragment.self != null) {
	                    GroupFragment.self.getFriendListLocal();
	                }
	            }
	            return t;
	        }
	        @Override
	        public void onSuccess(ListFriendInfo t) {
	            if( t.getResult() == 1){
	            	// The current flag decides the direction of the flip. Becoming blacklisted
	            	// also deletes the stored chat with this user.
	            	if(isBlackList){
    	            	mBlackList_Btn.setBackgroundDrawable(noselect_da);
    	            	isBlackList = false;
    	            }else{
    	            	mBlackList_Btn.setBackgroundDrawable(select_da);
    	            	isBlackList = true;
    	            	//删除聊天记录
    	            	GroupChatServeicesImpl.getInstance(mApp).deleteChatMessage("user",fuids);
    	            }
    	        	load_dialog.setFinishSuccess("修改成功",500);
	            }else if(t.getResult() == -99){
                    load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
                }else{
                    Ulog.i(TAG,t.getMsg());
                    load_dialog.setFinishFailure("修改失败",500);
                }
	        }
	        
	        @Override
	        public void onFailure(Throwable t, String strMsg) {
	        	load_dialog.setFinishFailure("修改失败",500);
	        }
	    });
	}
    
    /**
     * Asks for confirmation, then leaves the group on the server; once the success message is
     * shown, the progress dialog's result listener closes this screen.
     */
    private void closeGroup() {
		CommonDialog cd = new CommonDialog(self);
		cd.setTitleString("提示");
		cd.setMessageString("删除并退出后将不再接受此群聊消息?");
		cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {
			@Override
			public void clicked(Object obj) {
			    final LoadingDialog ld = new LoadingDialog(InfoChatInfoActivity.this);
			    ld.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
                    @Override
                    public void dialogResult(int tag, int state) {
                        // State 1 is the success outcome here, so only a successful exit finishes
                        // the activity; a failure leaves the screen open.
                        if(state == 1){
                            finish();
                        }
                    }
                });
			    ld.show();
			    ld.setText("正在退出群聊");
            	mGroupServices.closeGroup(to_user_id, new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
                    @Override
                    public ListGroupInfo doData(ListGroupInfo t) {
                        // On success the message subscription for this group is dropped before
                        // onSuccess clears local data.
                        if(t.getResult() == 1){
                            MessageManager.instance(null).unsubcribeGroup(to_user_id);
                        }                        
                        return t;
                    }
                    @Override
            		public void onSuccess(ListGroupInfo t) {     		    
            			// Removes the group record and its chat history locally, closes the open
            			// chat screen, and refreshes the group list screen if each is alive.
            			if(t.getResult() == 1){
            				mGroupServices.deleteGroupInfo(to_user_id);
            				mChatServices.deleteChatMessage(to_user_type, to_user_id);
            				if(InfoChatActivity.self != null){
            					InfoChatActivity.self.finish();
            				}
            				if(InfoGroupChatListActivity.self != null){
            					InfoGroupChatListActivity.self.loadGroupListLocal();
            				}
                            ld.setFinishSuccess("退出成功", 500);
            		    }else if(t.getResult() == -99){
                            ld.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
                        }else{
                        	ld.setFinishFailure("退出失败!", 500);
                        }
            		}
            		@Override
					public void onFailure(Throwable t, String strMsg) {
            		    ld.setFinishFailure("退出失败!", 500);
            		}
            	});
			}
		});
		cd.show();		
	}
       
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any code other than RESULT_OK, such as a cancel, are ignored for every
        // request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_PTACK:
                    try {
                        // The file is created if the camera did not write it, so the crop step
                        // always gets an existing file URI.
                        File f = new File(newPath);
                        if (!f.exists()) {  
                            f.createNewFile();  
                        }  
                        startPhotoZoom(Uri.fromFile(f));
                    } catch (Exception e) {                 
                        e.printStackTrace();
                    }
                    break;
                case RESULT_PHOTO:
                    // A gallery pick goes straight to cropping with the URI the picker returned.
                    startPhotoZoom(data.getData());              
                    break;
                case RESULT_CORP:
                      // Crop output arrives as an inline bitmap because startPhotoZoom asked for
                      // return-data; a null intent is skipped.
                      if (data != null) { 
                           is_update = true;
                           setPicToView(data);
                      } 
                    break;
                case RESULT_SETNAME:                	
                	// The name editor returns the new group name, shown here and later returned to
                	// the caller through the back button.
                	to_user_name = data.getStringExtra("GroupName");
                	mGroupNameTv.setText(to_user_name);
                    break;
                case RESULT_ADDMEMBER:
                    // The member picker returns a uid list in "memberuids", which addUser forwards
                    // to the server unchanged.
                    String memberUids = data.getStringExtra("memberuids");
                    Log.i(TAG, memberUids);
                    addUser(memberUids);
                    break;
                case RESULT_SETMOTTO:  
                	// Position and motto edits only update the in-memory record and the views;
                	// both are skipped when there is no membership record.
                	if(groupMember != null){
                		groupMember.setComment(data.getStringExtra("mottoName"));
                		mMottoTv.setText(groupMember.getComment());
                	}
                    break;
                case RESULT_SETPOSITION:
                	if(groupMember != null){
                		mPositionTv.setText(data.getStringExtra("GroupName"));
                		groupMember.setTitle(data.getStringExtra("GroupName"));
                	}
                	break;
            }
        }
    }
    
    
    /**
     * Starts the add-member request; addUserCallBack reloads the grid on success.
     */
    private void addUser(String memberUids){
        load_dialog.show();
        load_dialog.setText("正在添加用户");
        mGroupServices.addUser(to_user_id, memberUids, addUserCallBack);
    }
    
    private AjaxCallBack<BaseInfo> addUserCallBack = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
        @Override
        public void onSuccess(BaseInfo t) {
            Log.i(TAG, t.getMsg());
            // A result of 1 refetches the members so the new users appear; -99 is the logged-out
            // case.
            if(t.getResult() == 1){
                load_dialog.setFinishSuccess("添加成功", 500);
                getGroupMember();
            }else if(t.getResult() == -99){
                load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
            }else{
                load_dialog.setFinishFailure("添加失败", 500);
            }
        }
        
        @Override
        public void onFailure(Throwable t, String strMsg) {
            load_dialog.setFinishFailure("添加失败", 500);
        }
    };
    
    /**
     * Rebuilds mGroupMemberList from scratch: it clears the list first so tiles are not duplicated
     * on reloads after adding or removing members, and hides the grid behind the loading view
     * until the data is ready.
     */
    private void getGroupMember(){  
        mLoadLayout.setVisibility(View.VISIBLE);
        mChatInfoGird.setVisibility(View.GONE);
        mGroupMemberList.clear();
        // User mode is built locally as [add tile, peer], using the peer's avatar version from
        // friendVersionMap when known.
        if(to_user_type.equals("user")){
            GroupMember addItem = new GroupMember();
            addItem.setUid(to_user_id);
            addItem.setName(to_user_name);
            if(mApp.friendVersionMap.get(to_user_id) != null){
                addItem.setVersion(mApp.friendVersionMap.get(to_user_id));
            }
            addGridViewItem();        
            mGroupMemberList.add(addItem);        
            // The grid is a single row: one column per entry and a total width of item_width times
            // the count, for example 2 entries at 170 px gives 340 px.
            mChatInfoGird.setNumColumns(mGroupMemberList.size());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mChatInfoGird.getLayoutParams();
            params.width = item_width*mGroupMemberList.size(); 
            mChatInfoGird.setLayoutParams(params);
            mChatInfoGird.setAdapter(mChatInfoAdapter);
            mLoadLayout.setVisibility(View.GONE);
            mChatInfoGird.setVisibility(View.VISIBLE);
            mChatInfoAdapter.notifyDataSetChanged();
        }else{
            // Group mode fetches members from the server. doData saves them all and rereads the
            // current user's record so the position and motto below reflect the server data.
            mGroupServices.getGroupMember(to_user_id, new AjaxCallBack<ListGroupMember>(ListGroupMember.class) {
                @Override
                public ListGroupMember doData(ListGroupMember t) {  
                    if(t.getResult() == 1){
                        mGroupServices.saveAllGroupMember(to_user_id, t.getData());
                        groupMember = mGroupServices.getGroupMember(to_user_id, mApp.userinfo.getUid());
                    }
                    return t;
                }
                @Override
                public void onSuccess(ListGroupMember t) {  
                    if(t.getResult() == 1){
                        // Tiles are added before the members, keeping the order that onItemClick
                        // relies on.
                        addGridViewItem();    
                        mGroupMemberList.addAll(t.getData());        
                        mChatInfoGird.setNumColumns(mGroupMemberList.size());
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mChatInfoGird.getLayoutParams();
                        params.width = item_width*mGroupMemberList.size(); 
                        mChatInfoGird.setLayoutParams(params);
                        mChatInfoGird.setAdapter(mChatInfoAdapter);
                        Log.i(TAG, String.valueOf(mGroupMemberList.size()));
                        mLoadLayout.setVisibility(View.GONE);
                        mChatInfoGird.setVisibility(View.VISIBLE);
                        if(groupMember != null){
                            if(groupMember.getTitle() != null && !groupMember.getTitle().equals("")){
                                mPositionTv.setText(groupMember.getTitle());
                            }
                            if(groupMember.getComment() != null && !groupMember.getComment().equals("")){
                                mMottoTv.setText(groupMember.getComment());
                            }
                        }                       
                        mChatInfoAdapter.notifyDataSetChanged();
                    }else if(t.getResult() == -99){
                        // On -99, failure or another result, the loading view is hidden but the
                        // grid keeps its old adapter contents, which are empty after the clear
                        // above.
                        Toast.makeText(MApplication.self, getResources().getString(R.string.common_loginout), Toast.LENGTH_SHORT).show();
                        mLoadLayout.setVisibility(View.GONE);
                        mChatInfoGird.setVisibility(View.VISIBLE);
                    }else{
                        mLoadLayout.setVisibility(View.GONE);
                        mChatInfoGird.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onFailure(Throwable t, String strMsg) {  
                    mLoadLayout.setVisibility(View.GONE);
                    mChatInfoGird.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Prepends the sentinel tiles. The add tile is always present, and the remove tile is added
     * only when groupInfo is known, its type is "0" and the current user is the admin.
     */
    private void addGridViewItem(){
        if(mGroupMemberList == null){
            mGroupMemberList = new ArrayList<GroupMember>();
        }        
        if(to_user_type.equals("user")){
            //添加一个'加号'
            GroupMember addItem = new GroupMember();
            addItem.setUid("-1000");
            mGroupMemberList.add(addItem);
        }else{
            //添加一个'加号'
            GroupMember addItem = new GroupMember();
            addItem.setUid("-1000");
            mGroupMemberList.add(addItem);
            //添加一个'减号'
            if(groupInfo != null && groupInfo.getType().equals("0") && mApp.userinfo.getUid().equals(groupInfo.getAdminuid())){
                GroupMember delItem = new GroupMember();
                delItem.setUid("-2000");
                mGroupMemberList.add(delItem);
            }
        }
    }

    @Override
    public void dialogResult(int tag, int state) {
        
    }
    
	/**
	 * Can be called from outside this screen; the view update runs on the UI thread. Names for
	 * other ids, and null names, are ignored.
	 */
	public void setToUserName(String userId,String userName){
		if(userName != null && userId.equals(to_user_id)){
			to_user_name = userName;
			runOnUiThread(new Runnable() {
				public void run() {
					mHeadTitle.setText(to_user_name);
			        mGroupNameTv.setText(to_user_name);
				}
			});
			
		}
	}
	
	/**
	 * Decodes a drawable resource as RGB_565, which uses 2 bytes per pixel instead of 4 and has no
	 * alpha channel. The stream is closed in finally even if decoding throws.
	 */
	public static Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks for confirmation, with a message that names the peer in user mode, before clearing
	 * local history.
	 */
	private void deleteChatMessage() {
		CommonDialog cd = new CommonDialog(self);
		cd.setTitleString("提示");
		if(to_user_type.equals("user")){
			cd.setMessageString("确定删除和" + to_user_name + "的聊天记录吗？");
		}else{
			cd.setMessageString("确定删除群的聊天记录吗？");
		}
		cd.setSureBtn("清空聊天记录", new CommonDialog.CommanDialogClickListener() {
			@Override
			public void clicked(Object obj) {
				// The open chat screen is cleared and the toast shown only when the service
				// reports the delete succeeded.
				if(mChatServices.deleteChatMessage(to_user_type, to_user_id)){
					if(InfoChatActivity.self != null){
						InfoChatActivity.self.clearChatMessage();
					}
					 Toast.makeText(InfoChatInfoActivity.this, "清空成功!",Toast.LENGTH_SHORT).show();
				}				
			}
		});
		cd.show();
		
	}
	
	/**
	 * Builds the camera, gallery and cancel sheet. Its buttons use this activity as the listener,
	 * so their clicks reach the id switch in onClick.
	 */
	private void showLogoSetDialog() {
		more_dialog = new Dialog(this, R.style.BaseDialog);
		View view = getLayoutInflater().inflate(R.layout.input_info_dialog_layout, null);
		Button ptack_btn = (Button) view.findViewById(R.id.input_info_dialog_ptack);
		Button photo_btn = (Button) view.findViewById(R.id.input_info_dialog_photo);
		Button cancel_btn = (Button) view.findViewById(R.id.input_info_dialog_cancel);
		ptack_btn.setOnClickListener(this);
		photo_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
        // The sheet spans the full screen width and sits at the bottom, with the window animation
        // applied.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewUtil.getScreenWidth(this), ViewGroup.LayoutParams.MATCH_PARENT);
        more_dialog.setContentView(view,params);
		Window dialogWindow = more_dialog.getWindow();  
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);  //添加动画   
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();  
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);  
		more_dialog.getWindow().setAttributes(lp);
		more_dialog.show();

	}
	
    /**
     * Requests a square 1:1 crop scaled to 200 by 200 pixels, returned inline as the "data" extra
     * so no output file is needed.
     */
    private void startPhotoZoom(Uri uri) {
          Intent intent = new Intent("com.android.camera.action.CROP");
          intent.setDataAndType(uri, "image/*");
          intent.putExtra("crop", "true");
          // aspectX aspectY 是宽高的比例
          intent.putExtra("aspectX", 1);
          intent.putExtra("aspectY", 1);
          // outputX outputY 是裁剪图片宽高
          intent.putExtra("outputX", 200);
          intent.putExtra("outputY", 200);
          intent.putExtra("return-data", true);
          startActivityForResult(intent, RESULT_CORP);
    }
    /**
     * Saves the cropped bitmap, shows it rounded right away, and then uploads it; the preview does
     * not wait for the server result.
     */
    private void setPicToView(Intent picdata) {
          Bundle extras = picdata.getExtras();
          if (extras != null) {
              Bitmap photo = extras.getParcelable("data");
              try {
                  // Compressed as JPEG at quality 80 into a fixed file name in the user's head
                  // directory, replacing any earlier file on each upload.
                  newPath = (FileUtil.getHeadImgDirPath(mApp.userinfo.getUid())+"user_00000.jpg");
                  File f = new File(newPath);
                  if (!f.exists()) {  
                      f.createNewFile();  
                  }  
                  FileOutputStream outStream = new FileOutputStream(f);
                  photo.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                  outStream.close();
                  // The camera temp file is no longer needed once the crop has produced the
                  // bitmap.
                  File tempFile = new File(FileUtil.getHeadImgDirPath(mApp.userinfo.getUid())+"user_0000.temp.jpg");
                  if(tempFile.exists()){
                      tempFile.delete();
                  } 
                  Bitmap bm = ViewUtil.toRoundBitmap(photo);
                  head_img.setImageBitmap(bm);
                  load_dialog.show();
          		  load_dialog.setText("正在保存");
                  mGroupServices.updateAvatar(to_user_id, f, new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
                      @Override
                      public ListGroupInfo doData(ListGroupInfo t) { 
                          // A successful upload with data replaces the local group record with the
                          // returned one and stores its new version, so later logo URLs request
                          // the new image.
                          if(t.getResult() == 1 && t.getData() != null && t.getData().size() > 0){
                              mGroupServices.deleteGroupInfo(to_user_id);
                              mGroupServices.saveGroup(t.getData().get(0));
                              mApp.groupVersionMap.put(t.getData().get(0).getGid(), t.getData().get(0).getVersion());
                          }
                          return t;
                      }
                      @Override
                      public void onSuccess(ListGroupInfo data) {
                          if(data.getResult() == 1){
                              load_dialog.setFinishSuccess("保存成功!",500);
                          }else{
                              load_dialog.setFinishFailure("保存失败!",500);
                          }                            
                      }
                      @Override
                      public void onFailure(Throwable t, String strMsg) {
                          super.onFailure(t, strMsg);
                          // An unknown host exception is reported as no network; all other
                          // failures get the generic save-failed message.
                          if(t instanceof UnknownHostException){
                              load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
                          }else{
                              load_dialog.setFinishFailure("保存失败!",500);
                          }
                      }
                  });
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
    }
    
    /**
     * Sets the group's visibility on the server; value is the new isvisible string chosen in
     * onClick.
     */
    private void updateVisible(final String value){
        load_dialog.show();
		load_dialog.setText("正在修改状态");
        mGroupServices.updateVisible(to_user_id, value, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
            @Override
            public BaseInfo doData(BaseInfo t) {
                if(t.getResult() == 1){
                    // Runs before isShield flips, so the local value written equals the value sent
                    // to the server: "1" when the shield was on, "0" when it was off.
                    if(isShield)mGroupServices.updateVisible(to_user_id, "1");
                    else mGroupServices.updateVisible(to_user_id, "0");
                }
                return t;
            }
            
            @Override
            public void onSuccess(BaseInfo t) {
                if(t.getResult() == 1){
                    load_dialog.setFinishSuccess("修改成功",500);
                    // Flip after success keeps the flag consistent with the server: shield on
                    // matches isvisible "0".
                    if(isShield){
                        mShield_Btn.setBackgroundDrawable(noselect_da);
                        isShield = false;
                    }else{
                        mShield_Btn.setBackgroundDrawable(select_da);
                        isShield = true;
                    }
                }else{
                    load_dialog.setFinishFailure("修改失败",500);
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("修改失败",500);
            }
        });
    }
    
    /**
     * Sets the group's reject flag on the server; value is the new isreject string chosen in
     * onClick.
     */
    private void updateReject(final String value){
        load_dialog.show();
		load_dialog.setText("正在修改状态");
        mGroupServices.updateReject(to_user_id, value, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
            @Override
            public BaseInfo doData(BaseInfo t) {
                if(t.getResult() == 1){
                    // Like updateVisible, this reads isRejected before the flip, so the local
                    // value equals the value sent: "0" when rejecting was on, "1" when it was off.
                    if(isRejected)mGroupServices.updateReject(to_user_id, "0");
                    else mGroupServices.updateReject(to_user_id, "1");
                }
                return t;
            }
            
            @Override
            public void onSuccess(BaseInfo t) {
                if(t.getResult() == 1){
                    load_dialog.setFinishSuccess("修改成功",500);
                    if(isRejected){
                        mRejected_Btn.setBackgroundDrawable(noselect_da);
                        isRejected = false;
                    }else{
                        mRejected_Btn.setBackgroundDrawable(select_da);
                        isRejected = true;
                    }
                }else{
                    load_dialog.setFinishFailure("修改失败",500);
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("修改失败",500);
            }
        });
    }
    /**
     * Removes one member on the server and reloads the grid on success. onItemClick only calls it
     * for admins and never for the current user.
     */
    private void delUser(String uid){
        load_dialog.show();
        load_dialog.setText("正在移除参与人");
        mGroupServices.deleteUser(to_user_id, uid, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
            @Override
            public void onSuccess(BaseInfo t) {
                if(t.getResult() == 1){
                    getGroupMember();
                    load_dialog.dismiss();
                }else if(t.getResult() == -99){
                    load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
                }else{
                    load_dialog.setFinishFailure("移除失败", 500);
                }
                // Remove mode ends after any server reply, so the badges disappear once the grid
                // is redrawn; a transport failure in onFailure leaves it on.
                isDelete = false;
            }
            
            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("移除失败", 500);
            }
        });
    }
    /**
     * 人员适配器
     */
    private class ChatInfoPeoperAdapter extends BaseAdapter{
        private int width;
        private int height;
        @Override
        public int getCount() {
            return mGroupMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @SuppressLint("ResourceAsColor")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) { 
            // Cells are recycled through ViewHolder tags, so sizes are set only when a cell is
            // inflated. Each visible field is reset on every call because a recycled cell may have
            // shown another kind of entry.
            final GroupMember item = mGroupMemberList.get(position);
            ViewHolder holder;
            if (convertView == null) {  
                holder = new ViewHolder();       
                convertView = getLayoutInflater().inflate(R.layout.info_chatinfo_grid_people_item, null); 
                
                holder.deleteImage = (ImageView) convertView.findViewById(R.id.info_chatinfo_grid_people_delete);
                holder.userName = (TextView) convertView.findViewById(R.id.info_chatinfo_grid_people_name);
                holder.userImage = (ImageView) convertView.findViewById(R.id.info_chatinfo_grid_people_image);
                holder.test1 = (RelativeLayout) convertView.findViewById(R.id.info_chatinfo_item_layout);
                AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewParams.width = item_width;
                viewParams.height = item_height;
                convertView.setLayoutParams(viewParams);
                
                LinearLayout.LayoutParams item_params = (LinearLayout.LayoutParams)holder.test1.getLayoutParams();
                item_params.width = head_width;
                item_params.height = head_width;
                holder.test1.setLayoutParams(item_params);
                         
                RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams)holder.userImage.getLayoutParams();
                head_params.width = head_width;
                head_params.height = head_width;
                holder.userImage.setLayoutParams(head_params);
                
                convertView.setTag(holder);  
            }else {  
                holder = (ViewHolder) convertView.getTag();  
            }
                      
            // The add tile shows the add bitmap with no name or badge; INVISIBLE keeps the name
            // row's space so tiles line up with member cells.
            if(item.getUid().equals("-1000")){
                holder.deleteImage.setVisibility(View.GONE);  
                holder.userName.setVisibility(View.INVISIBLE);
                holder.userImage.setImageBitmap(addBitmap);
            }else if(item.getUid().equals("-2000")){
                holder.deleteImage.setVisibility(View.GONE); 
                holder.userName.setVisibility(View.INVISIBLE);
                // The remove tile shows the minus image normally and the cancel image while remove
                // mode is on, so tapping it again reads as leaving the mode.
                if(isDelete == false){
                    holder.userImage.setImageBitmap(delBitmap);
                }else{
                    holder.userImage.setImageBitmap(cancelBitmap);
                }
            }else{           
                holder.userName.setText(item.getName());
                holder.userName.setVisibility(View.VISIBLE);
                
                //头像
                String head_url = "";
                // The current user's own cell uses the version from the logged-in profile; other
                // members use the version carried in their member record.
                if(item.getUid().equals(mApp.userinfo.getUid())){
                    head_url = "http://file.groupchat.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(),"user") + "s_user_" + mApp.userinfo.getUid() + ".jpg" + "?v=" + mApp.userinfo.getVersion();
                }else{
                    head_url = "http://file.groupchat.example/" + FileUtil.getSeparatePath(item.getUid(),"user") + "s_user_" + item.getUid() + ".jpg" + "?v=" + item.getVersion();
                }
                head_fb.display(holder.userImage, head_url,true);
                if(isDelete == true)   holder.deleteImage.setVisibility(View.VISIBLE);                  
                else  holder.deleteImage.setVisibility(View.GONE);                 
            }
            return convertView;  
        }
         
        private final class ViewHolder {  
            ImageView userImage,deleteImage;  
            TextView userName;
            RelativeLayout test1;            
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the tapped entry: the add tile opens the member picker, the remove tile
        // toggles remove mode, and a member is either removed (in remove mode) or opened in the
        // card viewer.
        GroupMember item = mGroupMemberList.get(position); 
        Log.i(TAG,item.getUid());
        if(item.getUid().equals("-1000")){   
            Intent intent = new Intent();
            intent.setClass(mApp, InfoCreateChatActivity.class);
            if(!to_user_type.equals("user")){
                String memberuids = "";
                // Collects the real member uids, skipping both sentinel tiles. Each uid is
                // prepended, so members a, b and c give "c,b,a".
                for(int i=0;i<mGroupMemberList.size();i++){
                    GroupMember member = mGroupMemberList.get(i);
                    if(!member.getUid().equals("-1000") && !member.getUid().equals("-2000")){
                        if(memberuids.equals("")){
                            memberuids = member.getUid();
                        }else{
                            memberuids = member.getUid()+","+memberuids;                    
                        }
                    }                    
                }
                intent.putExtra("createType", 1000);
                intent.putExtra("memberuids", memberuids);
            }else{
                // In user mode the picker is opened with the peer as the only existing member and
                // a different createType.
                intent.putExtra("createType", 1001);
                intent.putExtra("memberuids", to_user_id);
            }           
            startActivityForResult(intent,RESULT_ADDMEMBER);
        }else if(item.getUid().equals("-2000")){
            if(isDelete == false){
                isDelete = true;
                mChatInfoAdapter.notifyDataSetChanged();
            }else{
                isDelete = false;
                mChatInfoAdapter.notifyDataSetChanged();
            }
        }else{
        	// In remove mode nothing happens until groupInfo is loaded; the current user cannot
        	// remove themselves, and only the admin may remove others.
        	if(isDelete){
        		if(groupInfo != null){
        			if(item.getUid().equals(mApp.userinfo.getUid())){
        				Toast.makeText(this, "不能移除自己", Toast.LENGTH_SHORT).show();
        			}else{
        				if(groupInfo.getAdminuid().equals(mApp.userinfo.getUid())){
            				delUser(item.getUid());
            			}else{
            				Toast.makeText(this, "您不是群主，不能移除群成员", Toast.LENGTH_SHORT).show();
            			}        				
        			}
        		}       	
        	}else{  
        		// The card viewer gets a copy of the list without the sentinel tiles, with the
        		// tapped index shifted to match.
        		List<GroupMember> list = new ArrayList<GroupMember>(mGroupMemberList);       		
        		int po = position;
        		if(to_user_type.equals("user")){
        			if(list.size() > 0){
        				list.remove(0);
        			}       		
                    po = position -1 ;
        	    }else{      	
                    if(groupInfo != null){
                        if(list.size() > 1){
                            // With both tiles present, index 1 is removed before index 0, since
                            // removing 0 first would shift the remove tile down and drop a member
                            // instead. For example, tapping position 3 opens member index 1.
                            if(groupInfo.getType().equals("0") && mApp.userinfo.getUid().equals(groupInfo.getAdminuid())){
                                list.remove(1);
                                list.remove(0);
                                po = position -2;
                            }else{
                                list.remove(0);
                                po = position -1;
                            }
                        }
                    }else{
                        list.remove(0);
                        po = position -1;
                    }        	    	
        	    }        		
        		// Clamped at zero so a shifted index never goes negative.
        		if(po < 0)po=0;
        		Intent intent = new Intent(this,CardInfoListActivity.class);
        		Bundle bundle = new Bundle();
                bundle.putInt("index", po);
                // The list is passed as a Serializable extra, so GroupMember objects must be
                // serializable for the viewer to receive them.
                bundle.putSerializable("data", (Serializable)list);
                intent.putExtras(bundle);
                startActivity(intent);
        	}
        }
    }
}

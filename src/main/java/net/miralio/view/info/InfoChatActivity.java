/*
 * Opens a chat with one target whose id, type and name come from intent extras, and builds its
 * pages from the type. For "company" the pager holds a web page, the chat and a business info
 * page; any other type gets the chat page alone. The extras are also copied into
 * NotificationService's map, and the static self field lets other screens reach the running
 * instance. Most public methods just forward to the chat fragment. onNewIntent reloads the extras
 * and refreshes the header, but the pager keeps the pages built in onCreate.
 */
package net.miralio.view.info;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.CompanyInfo;
import net.miralio.service.services.NotificationService;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseFragmentActivity;
import net.miralio.view.com.WebViewFragment;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.BusinessInfoFragment;
import net.miralio.view.main.OurTeamMemberActivity;

public class InfoChatActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG= "InfoChatActivity";

    /**
     * Points at the live instance from onCreate and onNewIntent until onDestroy clears it; callers
     * such as InfoChatEditNameActivity check it for null before use.
     */
    public static InfoChatActivity self = null;
    private MApplication mApp ;
    private TextView test;
    /**
     * The empty defaults hold only until onCreate overwrites them with the intent extras; an extra
     * that is missing leaves null.
     */
    private String to_user_id = "",to_user_name = "",to_user_type = "";

    public  ViewPager mViewPager;
    protected TextView mHeadTitle;
    protected ImageButton mHeadLeftBtn;
    protected ImageButton mHeadRightBtn;

    private List<Fragment> list_Fragment = new ArrayList<Fragment>();

    private String web_url = "";
    private String web_name = "";

    private InfoChatFragment chatFragment;
    private WebViewFragment webViewFragment;
    private BusinessInfoFragment businessFragment;
    private CompanyInfo mCompanyInfo;

    private String companyWebStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_business_chat_layout);
        NotificationService.setStackActivity(this);
        Ulog.i(TAG, "onCreate");
        self = this;
        mApp = (MApplication)getApplication();
        to_user_id = getIntent().getStringExtra("to_user_id");
        to_user_type = getIntent().getStringExtra("to_user_type");
        to_user_name = getIntent().getStringExtra("to_user_name");
        // Clearing first ensures no key from an earlier conversation lingers beside the three
        // values set next.
        NotificationService.clearMap();
        NotificationService.setMap("to_user_id", to_user_id);
        NotificationService.setMap("to_user_type", to_user_type);
        NotificationService.setMap("to_user_name", to_user_name);

        initSize();

        // initView has to come before initData, because initUserData writes to the header title
        // and button that initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        Ulog.i(TAG, "onDestroy");
        self = null;
        // Also drops the chat fragment's static reference, so neither screen stays reachable after
        // this one is gone.
        InfoChatFragment.self = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Ulog.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
        self = this;
        mApp = (MApplication)getApplication();
        to_user_id = intent.getStringExtra("to_user_id");
        to_user_type = intent.getStringExtra("to_user_type");
        to_user_name = intent.getStringExtra("to_user_name");


        // Only the header title and right button change for the new target; the fragment list
        // built in onCreate is left as it is.
        initUserType();
        initUserData();
        // A chat fragment is built here only if none exists; the new intent is then forwarded to
        // it.
        if(chatFragment==null){
            chatFragment = InfoChatFragment.getInstance(to_user_id, to_user_name, to_user_type);
        }
        chatFragment.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initSize(){

    }

    private void initData() {
        initUserType();
        initUserData();
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.info_business_chat_viewpager);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton)findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton)findViewById(R.id.common_title_imageBtn);

        mHeadLeftBtn.setOnClickListener(this);
        mHeadRightBtn.setOnClickListener(this);

        // With at most three pages, a limit of 3 keeps every page alive, so fragment state
        // survives swiping.
        mViewPager.setOffscreenPageLimit(3);
        // A "company" target gets three pages with chat at index 1; every other type gets the chat
        // page alone at index 0.
        if(to_user_type.equals("company")){
            mCompanyInfo = (CompanyInfo)getIntent().getSerializableExtra("data");
            // The page address ends with the target id and is kept in companyWebStr so the share
            // button can send it.
            web_url = "http://public.vendor.example/Vweb/index/cid/"+to_user_id;
            companyWebStr = web_url;
            // web_name is still empty at this point.
            webViewFragment = WebViewFragment.instance(web_url, web_name);
            list_Fragment.add(webViewFragment);

            chatFragment = InfoChatFragment.getInstance(to_user_id, to_user_name, to_user_type);
            list_Fragment.add(chatFragment);

            businessFragment = BusinessInfoFragment.getInstance(to_user_id,to_user_name,to_user_type,mCompanyInfo);
            list_Fragment.add(businessFragment);
        }else{
            chatFragment = InfoChatFragment.getInstance(to_user_id, to_user_name, to_user_type);
            list_Fragment.add(chatFragment);
        }

        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_Fragment));
    }

    private void initUserType() {
    }

    private void initUserData(){
        mHeadTitle.setText(to_user_name);
        // Any type other than "user" or "group", for example "company" or "team", gets the share
        // background; "user" and "group" get the settings background.
        if(!to_user_type.equals("user") && !to_user_type.equals("group")){
            mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_share_bg);
        }else{
            mHeadRightBtn.setBackgroundResource(R.drawable.common_title_set);
        }
    }

    @Override
    public void onClick(View v) {
        // The right button acts by type: "company" opens the system share with the page address,
        // "team" opens OurTeamMemberActivity with "tid", and any other type opens
        // InfoChatInfoActivity with all three target extras.
        if (v == mHeadRightBtn) {
            if(to_user_type.equals("company")){
                SystemUtil.openSystemShare(this,companyWebStr);
            }else if(to_user_type.equals("team")){
                Intent t = new Intent(this, OurTeamMemberActivity.class);
                t.putExtra("tid", to_user_id);
                startActivity(t);
            }else{
                Intent t = new Intent(this, InfoChatInfoActivity.class);
                t.putExtra("to_user_id", to_user_id);
                t.putExtra("to_user_type", to_user_type);
                t.putExtra("to_user_name", to_user_name);
                startActivity(t);
            }
        } else if (v == mHeadLeftBtn) {
            finish();
        }
    }

    public String getTo_User_Id (){
        return this.to_user_id;
    }

    public String getTo_User_Type(){
        return this.to_user_type;
    }

    /**
     * Every branch of initView creates chatFragment, so after onCreate these forwarding methods
     * always have a fragment to call.
     */
    public void addChatInfo(ChatInfo temp, String qsyxd){
        chatFragment.addChatInfo(temp, qsyxd);
    }

    public void clearChatMessage(){
        chatFragment.clearChatMessage();
    }

    /**
     * Ignores a null name and any id that is not the open chat. For example, after
     * InfoChatEditNameActivity renames group g1, a call with uid "g1" updates the title and the
     * fragment only while g1 is the chat on screen.
     */
    public void setToUserName (String uid, String uname){
        if (uname != null) {
            if(uid.equals(to_user_id)){
                to_user_name = uname;
                mHeadTitle.setText(to_user_name);
                chatFragment.setToUserName(uid, uname);
            }
        }
    }

    /**
     * This setter and the next write straight into the fragment's public fields.
     */
    public void setAutoPlayVoice (boolean be){
        chatFragment.isAutoPlayVoiceMsg = be;
    }

    public void setAutoSendVoice(boolean be ){
        chatFragment.isAutoSendVoiceMsg = be;
    }

    public void loadTeamMember (){
        chatFragment.loadTeamMember();
    }

    /**
     * 关闭群组聊天
     */
    public void closeGroupChat(final String ttype,final String tid ) {
        // Posting to the UI thread lets this be called from any thread while the dialog work still
        // runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a close aimed at the open chat acts. The dialog's listener finishes the
                // activity for any tag and state it reports.
                if(ttype.equals(to_user_type) && tid.equals(to_user_id)){
                    LoadingDialog load_dialog = new LoadingDialog(InfoChatActivity.self);
                    load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
                        @Override
                        public void dialogResult(int tag, int state) {
                            finish();
                        }
                    });
                    load_dialog.show();
                    load_dialog.setText("");
                    load_dialog.setFinishSuccess(getResources().getString(R.string.info_chat_closechat));
                }
            }
        });
    }

    public void addGroupMemberVersion(String tType,String tId,String uid,String version){
        chatFragment.addGroupMemberVersion( tType, tId, uid, version);
    }

    public void updateHeadImageVersion(){
        chatFragment.updateHeadImageVersion();
    }

    /**
     * Returns the fragment's own set, so any change a caller makes affects the fragment.
     */
    public Set<String> getTempTime() {
        return chatFragment.tempTime;
    }

    /**
     * 音量键调节音量，返回键先收起聊天底部面板
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {

        // k is what gets returned for volume and back keys. The volume keys keep it true, which
        // stops the default volume handling from also running.
        boolean k = true;

        // 24 and 25 are Android's volume up and volume down key codes. They move the music stream
        // one step, with the on-screen volume bar and a feedback sound.
        if (keyCode == 24) {
            chatFragment.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else if (keyCode == 25) {
            chatFragment.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the chat bottom type is anything but 1001, back clears the message box focus
            // and sets the type to 1001 instead of leaving. Only a back press when it is already
            // 1001 reaches the default handling.
            if(chatFragment.mChatBottomType != 1001){
                chatFragment.mMsgEdit.clearFocus();
                chatFragment.changeChatBottomVisible(1001);
            }else{
                k = super.onKeyDown(keyCode, evt);
            }
        } else {
            // All other keys go straight to the default handling, bypassing k.
            return super.onKeyDown(keyCode, evt);
        }
        return k;
    }

    class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentsList;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            fragmentsList = fragments;
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            // Pages come by index from the list built in initView, so company chats have three
            // positions and other chats have one.
            return fragmentsList.get(arg0);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}

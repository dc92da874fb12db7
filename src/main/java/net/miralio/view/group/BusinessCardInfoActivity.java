/*
 * Shows one company's card and lets the user follow or unfollow it, toggle its play and auto-send
 * settings, share it with friends, report it, open its message history or clear its chat. onCreate
 * reads the intent extras, then initView binds and sizes the views and initData prepares the image
 * loader and icons. initData then calls changeData, which chooses where the company data comes
 * from by cid and type. changeView then shows or hides the follow-dependent rows. Every click goes
 * through onClick, and the network calls pass AjaxCallBack objects whose doData writes to local
 * storage while onSuccess and onFailure update the screen and the shared load_dialog.
 */
package net.miralio.view.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListChatInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.MessageHistroyActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.ReportActivity;

/**
 * 
 * @说明: 此类描述的是 ：公司信息详情
 * 
 */
public class BusinessCardInfoActivity extends BaseActivity implements
        View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {

    /**
     * Log tag passed to Ulog by the log calls below.
     */
    private static final String TAG = "BusinessCardInfoActivity";

    /**
     * Request codes that onActivityResult tells apart: the share code triggers sendShareCard with
     * the picked friends, and the login code reruns changeData.
     */
    private static final int REQUEST_CODE_SHARECARD = 1001;
    private static final int REQUEST_CODE_LOGIN = 1002;
    private ImageButton mSetPlay_Btn;
    private ImageButton mSetSend_Btn;
    private ImageButton mHeadLeftBtn;
    private ImageButton mHeadRightBtn;
    private TextView mDes_Tv;
    private TextView mName_tv;
    private TextView mHeadTitle;
    private ImageView mHeadImage;
    private Button mSubcribe_Btn;

    /**
     * Decides whether the subscribe button unfollows or follows; changeView sets it from local
     * storage and the follow callbacks flip it.
     */
    private boolean isSubcribe;
    /**
     * Kept only in memory here; only a click on the play button flips it and swaps its icon.
     */
    private boolean isAutoPlay;
    /**
     * Mirrors the boolean stored in setting_sp under "<uid>_<cid>_companySendAuto", which
     * changeView reads and onClick writes.
     */
    private boolean isAutoSend;
    /**
     * Image address built by changeData and handed to head_fb.display; it may still be null when
     * initData displays it in the branch that fetches from the server.
     */
    private String head_url;

    /**
     * On and off icons shared by the play and send toggle buttons; they are loaded in initData
     * before changeData or changeView use them.
     */
    private Drawable select_da;
    private Drawable noselect_da;

    /**
     * Intent extras; mType selects the changeData branch ("self", "share" or "get") unless mCid is
     * "1", which overrides it; getStringExtra leaves null here for a missing extra.
     */
    private String mType = "";
    private String mCid = "";
    private String mCName = "";
    private String mCDesc = "";
    /**
     * Either the serialized "data" extra or, when that is absent, the row looked up locally by
     * mCid.
     */
    private CompanyInfo mCompanyInfo;
    private MApplication mApp;
    private FinalBitmap head_fb;
    private CompanyServicesImpl mServices;
    /**
     * One loading dialog reused by subscribe, unSubcribe and sendShareCard; it is created in
     * initView and dismissed in onDestroy.
     */
    private LoadingDialog load_dialog;

    /**
     * Rebuilt on every showMoreDialog call, which also reassigns the four buttons below so
     * onClick's identity checks match the dialog currently shown.
     */
    private Dialog mMoreDialog;
    private Button mExit_Btn;
    private Button mShare_Btn;
    private Button mReport_Btn;
    private Button mClear_Btn;

    /**
     * Rows whose visibility changeData, changeView and the follow callbacks switch according to
     * whether the company is followed.
     */
    private RelativeLayout mPlaySettingLayout;
    private RelativeLayout mSendSettingLayout;
    private RelativeLayout mDeleteLayout;
    private RelativeLayout mMessageLayout;
    private RelativeLayout mDestitle_layout;
    private LinearLayout mPosition_layout;

    /**
     * The extras are read before initView and initData because changeData, run from initData,
     * depends on mType, mCid, mCName, mCDesc and mCompanyInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_business_info_layout);
        mType = getIntent().getStringExtra("type");
        mCid = getIntent().getStringExtra("cid");
        mCName = getIntent().getStringExtra("cName");
        mCDesc = getIntent().getStringExtra("cDesc");
        mCompanyInfo = (CompanyInfo) getIntent().getSerializableExtra("data");
        initView();
        initData();

    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared loading dialog so it does not outlive the activity's window; this
        // assumes initView has already created it.
        load_dialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        // Sets mApp here as well as in initData because the head-size code below needs screenW.
        mApp = (MApplication) getApplication();
        mSubcribe_Btn = (Button) findViewById(R.id.business_subcribe_btn);
        mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mSetPlay_Btn = (ImageButton) findViewById(R.id.business_play_setting);
        mSetSend_Btn = (ImageButton) findViewById(R.id.business_send_setting);
        mDes_Tv = (TextView) findViewById(R.id.business_info_position);
        mName_tv = (TextView) findViewById(R.id.business_info_name);
        mHeadImage = (ImageView) findViewById(R.id.business_info_image);

        mPlaySettingLayout = (RelativeLayout) findViewById(R.id.business_play_setting_layout);
        mDeleteLayout = (RelativeLayout) findViewById(R.id.business_delete_layout);
        mMessageLayout = (RelativeLayout) findViewById(R.id.business_message_histroy_layout);
        mDestitle_layout = (RelativeLayout) findViewById(R.id.business_info_dec_title_layout);
        mPosition_layout = (LinearLayout) findViewById(R.id.business_info_position_layout);
        mSendSettingLayout = (RelativeLayout) findViewById(R.id.business_send_setting_layout);

        // 200 px is the fallback if reading the screen width throws; otherwise the image is a
        // fifth of the width, for example 1080 / 5 = 216 px square.
        int head_width = 200;

        try {
            head_width = mApp.screenW / 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast requires the head image's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeadImage
                .getLayoutParams();
        params.height = head_width;
        params.width = head_width;
        mHeadImage.setLayoutParams(params);
        mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_share_bg);

        mHeadLeftBtn.setOnClickListener(this);
        mSubcribe_Btn.setOnClickListener(this);
        mSetPlay_Btn.setOnClickListener(this);
        mHeadRightBtn.setOnClickListener(this);
        mDeleteLayout.setOnClickListener(this);
        mMessageLayout.setOnClickListener(this);
        mSetSend_Btn.setOnClickListener(this);

        // The dialog reports its results back to this activity through dialogResult.
        load_dialog = new LoadingDialog(this);
        load_dialog.setOnLoadingDialogResultListener(this);

    }

    private void initData() {
        mApp = (MApplication) getApplication();
        // The company service is fetched before changeData because the local lookups and
        // changeView call it.
        mServices = CompanyServicesImpl.getInstance(mApp);
        // Head images load with the default head picture shown while loading and on failure, and
        // their files go under a directory tied to the signed-in user's uid.
        head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
        head_fb.configLoadfailImage(R.drawable.default_head);
        head_fb.configLoadingImage(R.drawable.default_head);

        select_da = getResources().getDrawable(R.drawable.setting_on_icon);
        noselect_da = getResources().getDrawable(R.drawable.setting_off_icon);
        // changeData fills head_url before the display call below, except in the server-fetch
        // path, whose callback displays the image again once the URL is known.
        changeData();

        head_fb.display(mHeadImage, head_url, true);

    }

    /**
     * Views are matched by identity; the more-dialog buttons stay null until showMoreDialog runs,
     * so before that their branches can never match.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        if (v == mSubcribe_Btn) {
            // isSubcribe picks the action: a followed company is unfollowed, otherwise it is
            // followed.
            if (isSubcribe) {
                unSubcribe();
            } else {
                subcribe();
            }
        } else if (v == mHeadLeftBtn) {
            finish();
        } else if (v == mSetPlay_Btn) {
            // Flips only the icon and the in-memory flag; nothing here stores the play setting.
            if (isAutoPlay) {
              
                    mSetPlay_Btn.setBackgroundDrawable(noselect_da);
                

                isAutoPlay = false;
            } else {
              
                    mSetPlay_Btn.setBackgroundDrawable(select_da);
               
                isAutoPlay = true;
            }
        } else if (v == mHeadRightBtn) {
            showMoreDialog();
        } else if (v == mExit_Btn) {
            // The cancel button in the more dialog only closes it.
            mMoreDialog.dismiss();
        } else if (v == mClear_Btn) {
            // The dialog is closed first, then deleteChatMessage asks for confirmation before
            // anything is deleted.
            mMoreDialog.dismiss();
            deleteChatMessage("company", mCid);
        } else if (v == mShare_Btn) {
            mMoreDialog.dismiss();
            // Opens the friend picker in "sendCard" mode with no group and no filtered ids; the
            // picked ids come back in onActivityResult under REQUEST_CODE_SHARECARD.
            Intent intent = new Intent(this, CardFriendSelectActivity.class);
            intent.putExtra("type", "sendCard");
            intent.putExtra("groupName", "");
            intent.putExtra("FilterFuids", "");
            startActivityForResult(intent, REQUEST_CODE_SHARECARD);
        } else if (v == mDeleteLayout) {
            // The delete row takes the same confirmed clear-chat path as the dialog's clear
            // button, without a dialog to close.
            deleteChatMessage("company", mCid);
        } else if (v == mReport_Btn) {
            mMoreDialog.dismiss();
            Intent report_intent = new Intent();
            report_intent.setClass(this, ReportActivity.class);
            // The report screen receives the company id under the "uid" key, with type "company"
            // marking it as a company.
            report_intent.putExtra("uid", mCid);
            report_intent.putExtra("type", "company");
            startActivity(report_intent);
        } else if (v == mMessageLayout) {
            Intent intent = new Intent();
            // History is opened for this company as the conversation partner, using the
            // application context to build the intent.
            intent.setClass(mApp, MessageHistroyActivity.class);
            intent.putExtra("to_user_id", mCid);
            intent.putExtra("to_user_type", "company");
            intent.putExtra("to_user_name", mCName);
            startActivity(intent);
        } else if (v == mSetSend_Btn) {
            // Each toggle writes at once with commit; for example uid 7 and cid 42 give the key
            // "7_42_companySendAuto", which changeView reads with a default of false.
            if (isAutoSend) {
                
                    mSetSend_Btn.setBackgroundDrawable(noselect_da);
          
                isAutoSend = false;
                mApp.setting_sp.edit().putBoolean(
                        mApp.userinfo.getUid() + "_" + mCid
                                + "_companySendAuto", isAutoSend).commit();
            } else {
               
                    mSetSend_Btn.setBackgroundDrawable(select_da);
                
                isAutoSend = true;
                mApp.setting_sp.edit().putBoolean(
                        mApp.userinfo.getUid() + "_" + mCid
                                + "_companySendAuto", isAutoSend).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Canceled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 分享给好友
                case REQUEST_CODE_SHARECARD:
                    // The try block also covers sendShareCard, so an exception while building or
                    // sending the share is printed here and never reaches the activity.
                    try {
                        // "fuids" and "names" are comma-separated lists, paired by position.
                        mFuids = data.getStringExtra("fuids");
                        mNames = data.getStringExtra("names");
                        if (mFuids == null)
                            mFuids = "";
                        // A null or empty id list sends nothing.
                        if (!mFuids.equals("")) {
                            sendShareCard(mFuids, mNames);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 重新登陆完成之后需要执行的动作
                case REQUEST_CODE_LOGIN:
                    try {
                        // Rebuilds the company info and follow state from the current data.
                        changeData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Keep the last friend list picked from the share result.
     */
    protected String mFuids = "";
    protected String mNames = "";

    private void sendShareCard(String fuids, String names) {
        // Creates one locally saved chat message per friend, then sends a single share request;
        // the callbacks match each server reply to its local message through the map below.
        load_dialog.show();
        load_dialog.setText("正在分享公众号给好友");
        if (!fuids.equals("")) {

            // names must have at least as many entries as fuid, because name[i] is read for every
            // id.
            String[] fuid = fuids.split(",");
            String[] name = names.split(",");
            // Keyed by numeric friend id so doData and onFailure can find the saved message for
            // each recipient.
            final Map<Integer, ChatInfo> list = new HashMap<Integer, ChatInfo>();
            for (int i = 0; i < fuid.length; i++) {
                ChatInfo info = new ChatInfo();
                info.setMessage("我分享了 " + mCName + " 的名片");
                info.setMtype("msgShareCompany");
                info.setCreatetime(System.currentTimeMillis() + "");
                info.setIsRead(0);
                // The payload packs "company,<cid>,<name>,<desc>" for the receiving side to
                // rebuild the card.
                info.setData("company," + mCid + "," + mCName + "," + mCDesc);
                info.setFid(mApp.userinfo.getUid());
                info.setFname(mApp.userinfo.getName());
                info.setFtype("user");
                info.setTtype("user");
                info.setTid(fuid[i]);
                info.setTname(name[i]);
                // saveMessage stores the message with false for its second argument, and the id it
                // returns becomes the message's local id used by the later state updates.
                info.setIid(GroupChatServeicesImpl.getInstance(mApp)
                        .saveMessage(info, false));
                // Integer.valueOf needs each id to be numeric; a repeated id replaces the earlier
                // map entry, although each message was already saved.
                list.put(Integer.valueOf(fuid[i]), info);
            }
            // 每个好友 id 前加上 "user/"
            String prefixedFuids = (',' + fuids);
            // Prefixing a comma lets one replace tag every id; for example "3,5" becomes ",3,5",
            // then ",user/3,user/5", and substring(1) leaves "user/3,user/5".
            String userFuids = prefixedFuids.replace(",", ",user/");
            userFuids = userFuids.substring(1, userFuids.length());
            // The shared object is named "company/<cid>".
            String shareId = "company/" + mCid;
            GroupChatServeicesImpl.getInstance(mApp).messageShareCard(userFuids, shareId,
                    new AjaxCallBack<ListChatInfo>(ListChatInfo.class) {

                        @Override
                        public void onSuccess(ListChatInfo t) {
                            // Result 1 is success, -99 closes the dialog and shows the common
                            // login-out message, and any other value is shown as a share failure.
                            if (t.getResult() == 1) {
                                load_dialog.setFinishSuccess("分享成功", 500);
                            } else if (t.getResult() == -99) {
                                load_dialog.dismiss();
                                Toast.makeText(
                                        MApplication.self,
                                        getResources().getString(
                                                R.string.common_loginout),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                load_dialog.setFinishFailure("分享失败", 500);
                            }
                        }

                        @Override
                        public ListChatInfo doData(ListChatInfo t) {
                            // On success each returned message is matched by tid, marked sent
                            // (isSend 1), given the server mid and creation time, and written back
                            // through updateMessageState.
                            if (t.getResult() == 1) {
                                for (int i = 0; i < t.getData().size(); i++) {
                                    ChatInfo info = t.getData().get(i);
                                    ChatInfo cInfo = list.get(Integer.valueOf(info.getTid()));
                                    Ulog.i(TAG, info.getTid());
                                    if (cInfo != null) {
                                        cInfo.setIsSend(1);
                                        cInfo.setMid(info.getMid());
                                        // Appending "000" multiplies the server time by 1000, so
                                        // "123" becomes "123000", matching the millisecond times
                                        // set locally with currentTimeMillis.
                                        cInfo.setCreatetime(info
                                                .getCreatetime() + "000");
                                        GroupChatServeicesImpl.getInstance(
                                                mApp)
                                                .updateMessageState(cInfo);
                                    }
                                    // If a chat window is open and checkIsChat returns a non-empty
                                    // type for this message and that window's partner, the message
                                    // is also shown there.
                                    if (InfoChatActivity.self != null) {
                                        String type = MessageManager
                                                .instance(mApp).checkIsChat(
                                                        cInfo,
                                                        InfoChatActivity.self
                                                                .getTo_User_Id(),
                                                        InfoChatActivity.self
                                                                .getTo_User_Type());
                                        if (type != null && !type.equals(""))

                                            InfoChatActivity.self.addChatInfo(
                                                    cInfo,
                                                    "user");
                                    }
                                }
                            } else {
                                // On a non-1 result, each returned message that matches a local
                                // one is marked failed with isSend 2.
                                for (int i = 0; i < t.getData().size(); i++) {
                                    ChatInfo info = t.getData().get(i);
                                    ChatInfo cInfo = list.get(Integer.valueOf(info.getTid()));
                                    if (cInfo != null) {
                                        cInfo.setIsSend(2);
                                        GroupChatServeicesImpl.getInstance(
                                                mApp).updateMessageState(cInfo);
                                    }
                                }
                            }
                            return t;
                        }

                        // A transport failure marks every message created for this share as
                        // failed, because no per-recipient reply exists.
                        @Override
                        public void onFailure(Throwable t, String strMsg) {
                            Ulog.i("kaqi", "发送错误：" + strMsg);
                            Iterator iter = list.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                ChatInfo info = (ChatInfo) entry.getValue();
                                info.setIsSend(2);
                                GroupChatServeicesImpl.getInstance(
                                        mApp).updateMessageState(info);
                            }

                            load_dialog.setFinishFailure("分享失败", 500);
                        }
                    });
        }
    }

    private void subcribe() {
        // Follows the company; on result 1 the returned company is stored, added to the open card
        // list, its version recorded in companyVersionMap, and the followed-only rows shown.
        load_dialog.show();
        load_dialog.setText("正在关注");
        mServices.subcribe(mCid, new AjaxCallBack<ListCompanyInfo>(
                ListCompanyInfo.class) {

            @Override
            public void onSuccess(ListCompanyInfo t) {
                if (t.getResult() == 1) {
                    // Only the first element of the returned list is used; an empty data list
                    // would fail here.
                    mServices.saveCompany(t.getData().get(0));
                    if (BusinessCardActivity.self != null) {
                        BusinessCardActivity.self.addCompany(t.getData()
                                .get(0));
                    }
                    mApp.companyVersionMap.put(
                            t.getData().get(0).getCid(),
                            t.getData().get(0).getVersion());
                    isSubcribe = true;
                    mSendSettingLayout.setVisibility(View.VISIBLE);
                    mDeleteLayout.setVisibility(View.VISIBLE);
                    mMessageLayout.setVisibility(View.VISIBLE);
                    mSubcribe_Btn.setText(R.string.unSubcribe);
                    load_dialog.setFinishSuccess("关注成功", 500);

                } else if (t.getResult() == -99) {
                    load_dialog.dismiss();
                    Toast.makeText(
                            MApplication.self,
                            getResources().getString(
                                    R.string.common_loginout),
                            Toast.LENGTH_SHORT).show();
                } else {
                    load_dialog.setFinishFailure("关注失败", 500);
                    Ulog.i(TAG, "subcribe失败" + t.getMsg());
                }
            }

            @Override
            public ListCompanyInfo doData(ListCompanyInfo t) {
                // doData also stores the company and registers the follow with MessageManager for
                // this cid.
                if (t.getResult() == 1) {
                    mServices.saveCompany(t.getData().get(0));
                    MessageManager.instance(mApp).subcribeCompany(mCid);

                }
                return t;
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("关注失败", 500);
                Ulog.i(TAG, "subcribe失败" + strMsg);
            }
        });
    }

    private void unSubcribe() {
        // Unfollows the company; on result 1 it removes the local company, updates the open list,
        // closes any open chat window and finishes this activity.
        load_dialog.show();
        load_dialog.setText("取消关注");
        mServices.unSubcribe(mCid, new AjaxCallBack<ListCompanyInfo>(
                ListCompanyInfo.class) {

            @Override
            public void onSuccess(ListCompanyInfo t) {
                if (t.getResult() == 1) {
                    mServices.delCompany(mCid);
                    if (BusinessCardActivity.self != null) {
                        // The list removal is passed mCompanyInfo, which the "share" and "get"
                        // branches of changeData never set.
                        BusinessCardActivity.self.delCompany(mCompanyInfo);
                    }

                    isSubcribe = false;
                    mDeleteLayout.setVisibility(View.GONE);
                    mMessageLayout.setVisibility(View.GONE);
                    mSubcribe_Btn.setText(R.string.subcribe);
                    if (InfoChatActivity.self != null) {
                        InfoChatActivity.self.finish();
                    }

                    load_dialog.setFinishSuccess("取消关注成功", 500);
                    // finish runs right after the success message is requested, so the activity
                    // closes while the dialog finishes.
                    finish();
                } else if (t.getResult() == -99) {
                    load_dialog.dismiss();
                    Toast.makeText(
                            MApplication.self,
                            getResources().getString(
                                    R.string.common_loginout),
                            Toast.LENGTH_SHORT).show();
                } else {
                    load_dialog.setFinishFailure("取消关注失败", 500);
                    Ulog.i(TAG, "subcribe失败" + t.getMsg());
                }
            }

            @Override
            public ListCompanyInfo doData(ListCompanyInfo t) {
                // On success doData unregisters the company in MessageManager, deletes its chat
                // messages and refreshes the main screen's unread count if that screen is open.
                if (t.getResult() == 1) {
                    MessageManager.instance(mApp).unsubcribeCompany(mCid);
                    GroupChatServeicesImpl.getInstance(mApp)
                            .deleteChatMessage("company", mCid);
                    if (MainActivity.self != null) {
                        MainActivity.self.getMsgUnreadCount();
                    }
                }
                return t;
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                Ulog.i(TAG, "subcribe失败" + strMsg);
                load_dialog.setFinishFailure("取消关注失败", 500);
            }
        });
    }

    private void changeData() {
        // Both are hidden first, and each branch below decides what to reveal again.
        mDeleteLayout.setVisibility(View.GONE);
        mSubcribe_Btn.setVisibility(View.GONE);
        // Company id "1" gets a fixed layout: name only, no description or position rows, no
        // follow button, only the delete row, and a fixed image with no version suffix; changeView
        // is not called for it.
        if (mCid.equals("1")) {
            mHeadTitle.setText(mCName);
            mName_tv.setText(mCName);
            mDes_Tv.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.VISIBLE);
            mSubcribe_Btn.setVisibility(View.GONE);
            mDestitle_layout.setVisibility(View.GONE);
            mPosition_layout.setVisibility(View.GONE);
            head_url = "http://file.namecard.example/"
                    + FileUtil.getSeparatePath("1", "company") + "s_company_1"
                    + ".jpg";
        } else {
            // "self" tries three sources in order: the passed "data" object, then the local
            // database by mCid, then a full list fetch from the server.
            if (mType.equals("self")) {
                if (mCompanyInfo != null) {
                    mCName = mCompanyInfo.getName();
                    mName_tv.setText(mCName);
                    mHeadTitle.setText(mCName);
                    // A null or empty description shows the placeholder text and stores mCDesc as
                    // "", so a later share payload never contains "null".
                    if (mCompanyInfo.getDesc() == null
                            || mCompanyInfo.getDesc().equals("")) {
                        mDes_Tv.setText("公司暂无简介");
                        mCDesc = "";
                    } else {
                        mDes_Tv.setText(mCompanyInfo.getDesc());
                        mCDesc = mCompanyInfo.getDesc();
                    }
                    // The image address ends with "?v=" plus the company version, so a new version
                    // produces a different address.
                    head_url = "http://file.namecard.example/"
                            + FileUtil.getSeparatePath(mCompanyInfo.getCid(),
                                    "company") + "s_company_"
                            + mCompanyInfo.getCid() + ".jpg" + "?v="
                            + mCompanyInfo.getVersion();
                    changeView();
                } else {
                    // Local lookup by id when the caller passed no company object.
                    mCompanyInfo = CompanyServicesImpl.getInstance(mApp)
                            .getCompanyByLocal(mCid);
                    if (mCompanyInfo != null) {
                        mCName = mCompanyInfo.getName();
                        mHeadTitle.setText(mCName);
                        mName_tv.setText(mCName);
                        if (mCompanyInfo.getDesc() == null
                                || mCompanyInfo.getDesc().equals("")) {
                            mDes_Tv.setText("公司暂无简介");
                            mCDesc = "";
                        } else {
                            mDes_Tv.setText(mCompanyInfo.getDesc());
                            mCDesc = mCompanyInfo.getDesc();
                        }
                        head_url = "http://file.namecard.example/"
                                + FileUtil.getSeparatePath(
                                        mCompanyInfo.getCid(), "company")
                                + "s_company_" + mCompanyInfo.getCid() + ".jpg"
                                + "?v=" + mCompanyInfo.getVersion();
                        changeView();
                    } else {
                        // 本地没有该公司，从服务器重新获取列表
                        mDeleteLayout.setVisibility(View.GONE);
                        // While the server fetch runs, every follow-dependent row and the button
                        // stay hidden; changeView restores them after onSuccess.
                        mSendSettingLayout.setVisibility(View.GONE);
                        mMessageLayout.setVisibility(View.GONE);
                        mSubcribe_Btn.setVisibility(View.GONE);
                        // A separate dialog is used here, with an empty result listener, so the
                        // shared load_dialog stays free.
                        final LoadingDialog load = new LoadingDialog(this);
                        load.show();
                        load.setText(getResources().getString(
                                R.string.businessinfo_load));
                        load.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
                            @Override
                            public void dialogResult(int tag, int state) {

                            }
                        });
                        // doData stores the whole returned list locally, and onSuccess then looks
                        // mCid up locally again instead of searching the reply.
                        mServices.getList(new AjaxCallBack<ListCompanyInfo>(
                                ListCompanyInfo.class) {

                            @Override
                            public void onSuccess(ListCompanyInfo t) {
                                Ulog.i(TAG, "onSuccess");
                                if (t.getResult() == 1) {
                                    mCompanyInfo = mServices
                                            .getCompanyByLocal(mCid);
                                    if (mCompanyInfo != null) {
                                        load.setFinishSuccess("加载成功", 500);
                                        mCName = mCompanyInfo.getName();
                                        mHeadTitle.setText(mCName);
                                        mName_tv.setText(mCName);
                                        if (mCompanyInfo.getDesc() == null
                                                || mCompanyInfo.getDesc().equals("")) {
                                            mDes_Tv.setText("公司暂无简介");
                                            mCDesc = "";
                                        } else {
                                            mDes_Tv.setText(mCompanyInfo
                                                    .getDesc());
                                            mCDesc = mCompanyInfo.getDesc();
                                        }
                                        head_url = "http://file.namecard.example/"
                                                + FileUtil.getSeparatePath(
                                                        mCompanyInfo.getCid(),
                                                        "company")
                                                + "s_company_"
                                                + mCompanyInfo.getCid()
                                                + ".jpg"
                                                + "?v="
                                                + mCompanyInfo.getVersion();
                                    } else {
                                        // The company is still missing after a successful fetch,
                                        // so the image address is built from mCid with no version
                                        // suffix, and the name and description stay unset.
                                        head_url = "http://file.namecard.example/"
                                                + FileUtil.getSeparatePath(
                                                        mCid, "company")
                                                + "s_company_" + mCid + ".jpg";
                                    }
                                } else if (t.getResult() == -99) {
                                    // On -99 only the login-out message is shown; head_url is left
                                    // as it was, but the display and changeView below still run.
                                    load.setFinishFailure(
                                            getResources().getString(
                                                    R.string.common_loginout),
                                            500);
                                } else {
                                    head_url = "http://file.namecard.example/"
                                            + FileUtil.getSeparatePath(mCid,
                                                    "company")
                                            + "s_company_" + mCid + ".jpg";
                                    load.setFinishFailure("获取企业信息失败！", 500);
                                }
                                // Runs after every onSuccess outcome, so the image and follow rows
                                // are refreshed whether or not the company was found.
                                head_fb.display(mHeadImage, head_url, true);
                                changeView();
                            }

                            @Override
                            public ListCompanyInfo doData(ListCompanyInfo t) {
                                Ulog.i(TAG, "doData");
                                if (t.getResult() == 1) {
                                    mServices.saveCompany(t);
                                }
                                return t;
                            }

                            @Override
                            public void onFailure(Throwable t, String strMsg) {
                                // On a transport failure only the dialog reports it; the rows stay
                                // hidden and the image is not displayed again.
                                load.setFinishFailure("获取企业信息失败！", 500);
                            }
                        });
                    }
                }
            } else if (mType.equals("share")) {
                // "share" trusts the cName and cDesc extras for the text, and a null description
                // becomes "" as in the other branches.
                mHeadTitle.setText(mCName);
                mName_tv.setText(mCName);
                if (mCDesc == null || mCDesc.equals("")) {
                    mDes_Tv.setText("公司暂无简介");
                    mCDesc = "";
                } else {
                    mDes_Tv.setText(mCDesc);
                }
                head_url = "http://file.namecard.example/"
                        + FileUtil.getSeparatePath(mCid, "company")
                        + "s_company_" + mCid + ".jpg";
                changeView();
            } else if (mType.equals("get")) {
                // "get" sets only the image address; the name and description views are not filled
                // in this branch.
                head_url = "http://file.namecard.example/"
                        + FileUtil.getSeparatePath(mCid, "company")
                        + "s_company_" + mCid + ".jpg";
                changeView();
            }
        }
    }

    /**
     * Follow state comes from whether the company is stored locally; followed companies show all
     * rows with the "unfollow" label and load the stored auto-send flag, others show only the
     * "follow" button.
     */
    private void changeView() {
        if (mCid != "1") {
            if (mServices.FindCompanyLocal(mCid)) {
                isSubcribe = true;
                mDeleteLayout.setVisibility(View.VISIBLE);
                mSendSettingLayout.setVisibility(View.VISIBLE);
                mMessageLayout.setVisibility(View.VISIBLE);
                mSubcribe_Btn.setVisibility(View.VISIBLE);
                mSubcribe_Btn.setText(R.string.unSubcribe);
                // Reads the same key that onClick writes, with false as the default for companies
                // never toggled.
                isAutoSend = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()
                        + "_" + mCid + "_companySendAuto", false);
                if (isAutoSend) {
                    mSetSend_Btn.setBackgroundDrawable(select_da);
                  
                } else {
                    mSetSend_Btn.setBackgroundDrawable(noselect_da);
                    
                }
            } else {
                isSubcribe = false;
                mDeleteLayout.setVisibility(View.GONE);
                mSendSettingLayout.setVisibility(View.GONE);
                mMessageLayout.setVisibility(View.GONE);
                mSubcribe_Btn.setVisibility(View.VISIBLE);
                mSubcribe_Btn.setText(R.string.subcribe);
            }
        }
    }

    /**
     * Required by LoadingDialog.OnLoadingDialogResultListener; no dialog result changes anything
     * here.
     */
    @Override
    public void dialogResult(int tag, int state) {
    }

    // 更多对话框弹出
    private void showMoreDialog() {
        // A new dialog and view are built on each call, and every button routes back to onClick.
        mMoreDialog = new Dialog(this, R.style.BaseDialog);
        View view = getLayoutInflater().inflate(
                R.layout.group_businessinfo_more_layout, null);
        mExit_Btn = (Button) view.findViewById(R.id.businessinfo_more_exit_btn);
        mShare_Btn = (Button) view
                .findViewById(R.id.businessinfo_more_share_btn);

        mReport_Btn = (Button) view
                .findViewById(R.id.businessinfo_more_report_btn);
        mClear_Btn = (Button) view
                .findViewById(R.id.businessinfo_more_clear_btn);

        mExit_Btn.setOnClickListener(this);
        mShare_Btn.setOnClickListener(this);
        mReport_Btn.setOnClickListener(this);
        mClear_Btn.setOnClickListener(this);
        // The content spans the full screen width, and with bottom gravity the sheet sits along
        // the bottom edge.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewUtil.getScreenWidth(this), ViewGroup.LayoutParams.MATCH_PARENT);
        mMoreDialog.setContentView(view, params);

        Window dialogWindow = mMoreDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The attributes are fetched and set back unchanged; the bottom placement comes from the
        // setGravity call above.
        mMoreDialog.getWindow().setAttributes(lp);
        mMoreDialog.show();
    }

    /**
     * 删除聊天记录
     */
    private void deleteChatMessage(final String to_user_type,
            final String to_user_id) {
        // Asks for confirmation before deleting the local chat with the given type and id, using
        // mCName in the message.
        CommonDialog cd = new CommonDialog(this);
        cd.setTitleString("提示");
        cd.setMessageString("确定删除和" + mCName + "的聊天记录吗？");
        cd.setSureBtn("清空聊天记录", new CommonDialog.CommanDialogClickListener() {
            // Only a true result from deleteChatMessage clears the open chat window and shows the
            // success toast; a false result closes without feedback.
            @Override
            public void clicked(Object obj) {
                // 删除本地聊天纪录
                if (GroupChatServeicesImpl.getInstance(mApp)
                        .deleteChatMessage(to_user_type, to_user_id)) {
                    // 清空已打开的聊天窗口中的消息
                    if (InfoChatActivity.self != null) {
                        // Clears the open chat window if there is one.
                        InfoChatActivity.self.clearChatMessage();
                    }
                    Toast.makeText(BusinessCardInfoActivity.this, "清空成功!",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        });
        cd.show();
    }
}

/*
 * Shows one conversation with a user, group, team or company as a scrolling message list, and
 * sends text, file, image, location, voice and shared-card messages into it. Each outgoing message
 * is first saved through the group chat service, then appended to mMsgListData, then posted to the
 * server, and the server's reply sets the message's send state and server ids. ChatMsgListAdapter
 * renders mMsgListData: it picks the row layout by sender and the visible sub-views by message
 * type, while ChatDoItemClick and ChatDoLongClick handle taps and long presses on rows. Older
 * local history is loaded ten rows at a time when the list is scrolled to its top. Voice playback
 * state is shared by the adapter, the click handler and the sensor callback, and the static self
 * field exposes the live instance to the public update methods, which post their UI work to the UI
 * thread.
 */
package net.miralio.view.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.db.TeamMember;
import net.miralio.model.json.ListChatInfo;
import net.miralio.model.other.CompanyMsgItem;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.implement.TeamServicesImpl;
import net.miralio.utils.ChatUtil;
import net.miralio.utils.DateUtil;
import net.miralio.utils.FaceUtil;
import net.miralio.utils.FileTools;
import net.miralio.utils.FileUtil;
import net.miralio.utils.OpenFiles;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.utils.VoiceTools;
import net.miralio.view.com.WebViewActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.BusinessCardInfoActivity;
import net.miralio.view.group.CardFriendSelectActivity;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.main.InfoFragment;
import net.miralio.view.main.OurTeamMemberActivity;
import net.miralio.view.more.CardInfoActivity;

public class InfoChatFragment extends BaseChatFragment implements SensorEventListener, AbsListView.OnScrollListener{
	private final static String TAG = "InfoChatFragment";
	/**
	 * Holds the most recently created or re-targeted instance. getInstance and onNewIntent set it
	 * and onDestroy clears it, so readers must check for null.
	 */
	public static InfoChatFragment self = null;
	/**
	 * Backing list for the adapter, in display order. loadChatInfoLocal replaces the list object
	 * itself, so code must read this field each time rather than keep its own reference.
	 */
	public List<ChatInfo> mMsgListData = new ArrayList<ChatInfo>();
	/**
	 * Parsed items of company msgMedium messages, keyed by local message iid. Loading or receiving
	 * such a message fills it and getView reads it; nothing here removes entries.
	 */
	private Map<Integer, List<CompanyMsgItem>> mCompanyMsgList = new HashMap<Integer, List<CompanyMsgItem>>();
	private GroupChatServeicesImpl mGroupChatService;
	private ChatMsgListAdapter mAdapter;
	private MApplication mApp;
	private ChatUtil chatUtil;
	private FinalBitmap head_fb,card_fb,company_fb;
	private int mLastPostion;
	private String to_user_id = "", to_user_name = "",to_user_type = "";
	/**
	 * Avatar version for each member uid of the current group or team. loadGroupMember and
	 * loadTeamMember rebuild it, addGroupMemberVersion patches it, and getView falls back to "1"
	 * when a uid is absent.
	 */
	private Map<String, String> memberVersionMap = new HashMap<String, String>();
	private List<GroupMember> memberList;
	private List<TeamMember> teamMemberList;
	
	/**
	 * Paging window for local history. iStart is the offset of the next page and grows by 10 for
	 * each page loaded, while iEnd stays at 10 and is passed with it on every query; initUserData
	 * resets both.
	 */
	private int iStart = 0, iEnd = 10;
	private String sOrderStr = "createtime,id";
	/**
	 * getView shows the time label on a row only when the row's time group is in this set, or when
	 * the row is the first one.
	 */
	public Set<String> tempTime = new HashSet<String>();
	/**
	 * Data paths of incoming voice messages waiting for auto-play. getView starts a clip and
	 * removes its entry when the row is bound, so each clip auto-plays at most once.
	 */
	private List<String> autoPlayVoice = new ArrayList<String>();
	/**
	 * Row to select after initUserData. The value -1 means none was chosen, and initUserData then
	 * selects the last row.
	 */
	public int startPosition = -1;
	
	/**
	 * Data path of the clip now playing, or "" when nothing plays. getView animates the matching
	 * row, ChatDoItemClick toggles it, and onSensorChanged switches audio mode only while it is
	 * non-empty.
	 */
	private String audioPosition = "";
	/**
	 * Last voice icon that was set animating, with resoudid as the idle drawable to restore on it.
	 * Starting another clip resets that icon first.
	 */
	private View tempView;
	private int resoudid;
	/**
	 * onScroll sets this when the first row is visible, and onScrollStateChanged uses it up to
	 * load exactly one page once scrolling stops.
	 */
	private boolean isFirstRow = false;

	public String titleStr;
	/**
	 * Creates a new instance, stores it in self and sets the conversation target before any view
	 * exists. The fields are assigned directly, so they must be set before onActivityCreated reads
	 * them.
	 */
	public static InfoChatFragment getInstance(String to_user_id, String to_user_name,String to_user_type) {
		InfoChatFragment.self = new InfoChatFragment();
		InfoChatFragment.self.to_user_id = to_user_id;
		InfoChatFragment.self.to_user_type = to_user_type;
		InfoChatFragment.self.to_user_name = to_user_name;
		return InfoChatFragment.self;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
		// initView only attaches listeners and styles to widgets inherited from the base class;
		// the returned view is the inherited view field.
		super.onCreateView(inflater, container, savedInstanceStates);
		initView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // Order matters. initData creates the chat service and adapter that initUserData needs to
		 // load and bind messages, and initUserType sets the voice flags before any row is shown.
		 initData();
		 initUserType();
		 initUserData();
		changeChatBottomVisible(1001);
	}

	@Override
	public void onDestroy() {
		Ulog.i(TAG, "onDestroy");
		self = null;
		super.onDestroy();
	}

	/**
	 * 接受消息 提醒消息
	 * 
	 * @param intent
	 */
	protected void onNewIntent(Intent intent) {
		// Re-targets this instance to another conversation from intent extras. It reloads through
		// the same steps as onActivityCreated but skips initData, because the services and image
		// loaders already exist.
		Ulog.i(TAG, "onNewIntent");
		self = this;
		mApp = (MApplication) getActivity().getApplication();
		to_user_id = intent.getStringExtra("to_user_id");
		to_user_type = intent.getStringExtra("to_user_type");
		to_user_name = intent.getStringExtra("to_user_name");
		
		initUserType();
		initUserData();
		changeChatBottomVisible(1001);
	}

	@Override
	public void onResume() {
		 // The sensor listener is registered only while the fragment is resumed and removed in
		 // onPause, so onSensorChanged runs only while the screen is visible. initIsFriend runs on
		 // every resume, so the banner is checked again whenever the screen returns.
		 mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
		initIsFriend();
	}

	@Override
	public void onPause() {
		 mSensorManager.unregisterListener(this);
		super.onPause();
	}

	private void initView() {
		mHeadRightBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mIsFriend_Btn.setOnClickListener(this);
		loadingLayout.setVisibility(View.INVISIBLE);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_chat_more_bg);
		mMsgEdit.setFocusable(true);
		mMsgEdit.setFocusableInTouchMode(true);
		// Focusing the text box switches the bottom panel to mode 1001, the same mode set after a
		// conversation loads. The override of changeChatBottomVisible also scrolls to the last
		// row.
		mMsgEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Ulog.i(TAG, "onFocusChange");
				if (hasFocus) {
					Ulog.i(TAG, "onFocusChange1");
					changeChatBottomVisible(1001);
				}
			}
		});
	}

	private void initData() {
		// Three image loaders use directories scoped to the current user's ID: one for small
		// avatars, one for card images and one for company message images. Each shows its
		// placeholder both while loading and after a failure.
		mGroupChatService = GroupChatServeicesImpl.getInstance(mApp);
		chatUtil = new ChatUtil(mApp);
		mAdapter = new ChatMsgListAdapter();
		head_fb = FinalBitmap.createSmallFB(mApp,FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		
		card_fb = FinalBitmap.create(mApp,FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadfailImage(R.drawable.default_image);
		card_fb.configLoadingImage(R.drawable.default_image);
		
		company_fb = FinalBitmap.create(mApp,FileUtil.getCompanyMsgImageDirPath(mApp.userinfo.getUid()));
		company_fb.configLoadfailImage(R.drawable.default_image);
		company_fb.configLoadingImage(R.drawable.default_image);
	}

	// 初始化用户数据
	private void initUserData() {
		// Resets all per-conversation state, so a switch of target through onNewIntent starts from
		// the first page with no selection or scroll flag carried over.
		mLastPostion = 0;
		startPosition = -1;
		isFirstRow = false;
		iStart=0;
		iEnd=10;
		mHeadTitle.setText(to_user_name);
		// Marks this conversation's messages as read before loading them. It then asks the message
		// list screen, if one is alive, to reload so that screen reflects the new read state.
		mGroupChatService.updateMessageIsReadState(to_user_id,to_user_type);
		mMsgListData.clear();
		Ulog.i(TAG, "initUserData");	
		loadChatInfoLocal();
		if(InfoFragment.self != null){
			InfoFragment.self.loadMessage();
		}
		// The loading header and the scroll listener are attached only when the first page came
		// back full with ten rows. A shorter page means there is no further local history to load.
		if(mMsgListData !=null && ((mMsgListData.size() >= 10) || (mChatMsgListLv == null))){
			mChatMsgListLv.addHeaderView(loadingLayout);
			mChatMsgListLv.setOnScrollListener(this);
		}else{
			mChatMsgListLv.removeHeaderView(loadingLayout);
			mChatMsgListLv.setOnScrollListener(null);
		}
		
		mChatMsgListLv.setAdapter(mAdapter);
		// startPosition normally still holds the -1 set above, so the list opens on its last row,
		// for example index 9 for a full first page.
		if(startPosition < 0){
			startPosition = mMsgListData.size() - 1;
		}
		mChatMsgListLv.setSelection(startPosition);
		// id 为 1 的公司会话不显示详情按钮
		if(to_user_type.equals("company") && to_user_id.equals("1")){
			mHeadRightBtn.setVisibility(View.INVISIBLE);
		}else{
			mHeadRightBtn.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * The voice auto-play and auto-send flags are stored per account, target and type, under keys
	 * of the form uid_target_userPlayAuto, and they default to true. A team conversation matches
	 * no branch and keeps the current flags.
	 */
	private void initUserType(){
		if(to_user_type.equals("user")){
			isAutoPlayVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_userPlayAuto", true);
			isAutoSendVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_userSendAuto", true);
		}else if(to_user_type.equals("group")){
			isAutoPlayVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_groupPlayAuto", true);
			isAutoSendVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_groupSendAuto", true);
		}else if(to_user_type.equals("company")){
			isAutoPlayVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_companyPlayAuto", true);
			isAutoSendVoiceMsg = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_companySendAuto", true);
		}
	}

	private void showMessageMenu(final ChatInfo info, View view,final int position) {
		final LinearLayout view1 = (LinearLayout) inflater
				.inflate(R.layout.info_chat_item_menu, null);
		// Passing true makes the popup focusable; together with the background drawable set below,
		// a tap outside the popup dismisses it.
		final PopupWindow pw1 = new PopupWindow(view1, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pw1.setTouchable(true);
		Drawable dw = new BitmapDrawable(view.getResources());
		pw1.setBackgroundDrawable(dw);
		int vW = getResources().getDimensionPixelSize(R.dimen.chat_pop_width);
		int vH = getResources().getDimensionPixelSize(R.dimen.chat_pop_height);
		int[] point=new int[2];
		view.getLocationOnScreen(point);
		// The on-screen Y position of the pressed row decides placement. A row whose top lies
		// within the title bar's height gets the popup below it; otherwise the popup is lifted by
		// the row height plus the popup height so it sits above the row. The x offset centres the
		// popup, for example a 600 px row and a 200 px popup give 300 - 100 = 200.
		int Y = point[1];
		//判断是否位于标题栏高度之内
		if(Y< ((View)mHeadTitle.getParent()).getHeight()){
			//手机屏幕居上
			view1.setBackgroundResource(R.drawable.chat_item_pop_up_bg);
			pw1.showAsDropDown(view,view.getWidth()/2-vW/2,0);
		}else{
			pw1.showAsDropDown(view,view.getWidth()/2-vW/2,-view.getHeight()-vH);
		}
	
		LinearLayout delete = (LinearLayout) view1.findViewById(R.id.info_chat_item_menu1);
		LinearLayout copy = (LinearLayout) view1.findViewById(R.id.info_chat_item_menu2);
		LinearLayout zhuanfa = (LinearLayout) view1.findViewById(R.id.info_chat_item_menu3);
		// Copy is offered only for text messages; the forward item is hidden in both branches.
		if (!info.getMtype().equals("msgText")) {
			copy.setVisibility(View.GONE);
			zhuanfa.setVisibility(View.GONE);
		}else{
			copy.setVisibility(View.VISIBLE);
			zhuanfa.setVisibility(View.GONE);
		}
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw1.dismiss();
				deleteMessage(info, position);
			}
		});

		copy.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (info.getMtype().equals("msgText")) {
					ClipboardManager cm = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// Puts the raw message text on the clipboard, not the rendered emoticon spans.
					cm.setText(info.getMessage());
					pw1.dismiss();
				}
			}
		});

		zhuanfa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mApp, CardFriendSelectActivity.class);
				intent.putExtra("type", "forWard");
				intent.putExtra("groupName", "");
				intent.putExtra("FilterFuids", "");
				startActivityForResult(intent, 2005);
			}
		});
	}

	// 删除聊天记录
	private void deleteMessage(ChatInfo info,final int position) {
		// Removes the row from memory and from the local store. Removal is by object, so position
		// is not needed.
		mMsgListData.remove(info);
		mGroupChatService.deleteMessage(info);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mHeadRightBtn) {
			// The header button opens a screen that depends on the target type. A company opens
			// the card details with the locally cached CompanyInfo, which can be null; a team
			// opens the member list; users and groups open the chat info screen.
			if (to_user_type.equals("company")) {
				CompanyInfo cinfo = CompanyServicesImpl
						.getInstance(mApp)
						.getCompanyByLocal(to_user_id);
				Intent cinfointent = new Intent(getActivity(),
						BusinessCardInfoActivity.class);
				cinfointent.putExtra("type", "self");
				cinfointent.putExtra("cid", to_user_id);
				cinfointent.putExtra("cName", to_user_name);
				cinfointent.putExtra("data", cinfo);
				startActivity(cinfointent);
			} else if (to_user_type.equals("team")) {
				Intent cinfointent = new Intent(getActivity(),
						OurTeamMemberActivity.class);
				cinfointent.putExtra("tid", to_user_id);
				startActivity(cinfointent);
			}else {
				Intent intent = new Intent(getActivity(),InfoChatInfoActivity.class);
				intent.putExtra("to_user_id", to_user_id);
				intent.putExtra("to_user_type", to_user_type);
				intent.putExtra("to_user_name", to_user_name);
				startActivity(intent);
			}
		}else if (v == mHeadLeftBtn) {
		}else if (v == mSendBtn) {
			// Input that is only whitespace is ignored, but a non-blank message is sent with its
			// surrounding spaces kept.
			if (mMsgEdit.getText().toString().trim().length() == 0) {
				return;
			}
			ChatInfo info = new ChatInfo();
			info.setMessage(mMsgEdit.getText().toString());
			info.setMtype("msgText");
			info.setIsRead(0);
			info.setCreatetime(System.currentTimeMillis()+"");
			// isMy 0 marks the message as the user's own. That selects the own-message layout
			// (view type 0) and enables the progress and failure indicators in getView.
			info.setIsMy(0);
			
			info.setFid(mApp.userinfo.getUid());
			info.setFname(mApp.userinfo.getName());
			info.setFtype("user");
			Ulog.i("kaqi", "userinfo:" + mApp.userinfo.getName());
			// to_user_type is copied into ttype only for the four known types; any other value
			// leaves ttype unset.
			if (to_user_type.equals("user")) {
				info.setTtype("user");
			}else if (to_user_type.equals("group")) {
				info.setTtype("group");
			}else if (to_user_type.equals("company")) {
				info.setTtype("company");
			}else if (to_user_type.equals("team")) {
				info.setTtype("team");
			}
			info.setTid(to_user_id);
			info.setTname(to_user_name);

			// The local store returns the iid that keys the message before it is shown and sent. A
			// failed send therefore still leaves the message stored for resending.
			info.setIid(mGroupChatService.saveMessage(info,false));
			mMsgListData.add(info);
			mMsgEdit.setText("");
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				moveToLast();
			}
			sendMsg(info);
		}else if(v == mIsFriend_Btn){
			Intent intent = new Intent(getActivity(),GreetActivity.class);
			intent.putExtra("uid", to_user_id);
			startActivity(intent);
		}
	}

	/**
	 *发送消息
	 */
	private void sendMsg(final ChatInfo info) {
		Ulog.i("kaqi", "开始发送");
			// Posts a saved message and records the outcome both in the object and in the local
			// store. The same object stays in mMsgListData, so notifyDataSetChanged redraws its
			// new state.
			mGroupChatService.sendMessage(info,
					new AjaxCallBack<ListChatInfo>(ListChatInfo.class) {
						@Override
						public void onSuccess(ListChatInfo t) {
							Ulog.i(TAG, "sendMsg,onSuccess:" + t.getMsg());
							Ulog.i(TAG, t.getData().toString());
							// Result -99 only shows the logged-out toast; doData sets the send
							// state itself.
							if (t.getResult() == -99) {
								Toast.makeText(
										MApplication.self,
										getResources().getString(
												R.string.common_loginout), Toast.LENGTH_SHORT).show();
							}
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							Ulog.i(TAG, "发送错误：" + strMsg);
							// A network failure marks the message as failed (isSend 2), which
							// makes getView show the tap-to-resend icon.
							info.setIsSend(2);
							mGroupChatService.updateMessageState(info);
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}

						@Override
						public ListChatInfo doData(ListChatInfo data) {
							// Result 1 means delivered, and the first returned record supplies the
							// server id, mid and creation time. Appending "000" turns a seconds
							// value into the milliseconds string used locally, for example 123
							// becomes "123000". Result -100 counts as sent but adds a greeting
							// prompt to the conversation, and any other result marks the message
							// failed.
							if (data.getResult() == 1) {
								info.setIsSend(1);
								info.setId(data.getData().get(0).getId());
								info.setMid(data.getData().get(0).getMid());
								info.setCreatetime(data.getData().get(0).getCreatetime()+"" + "000");
							} else if (data.getResult() == -100) {
								info.setIsSend(1);
								addGreetInfo();
							} else {
								info.setIsSend(2);
							}
							mGroupChatService.updateMessage(info);
							return data;
						}
					});
	}

	// 初始化本地聊天记录
	private void loadChatInfoLocal() {
		Ulog.i(TAG, "loadChatInfoLocal:"+ to_user_type);
		// Replaces the list with the first page from the store. It then loads what getView needs
		// for each type: member avatar versions for groups and teams, and parsed item lists for
		// company msgMedium messages.
		mMsgListData = mGroupChatService.loadChatInfoLocal(to_user_type,to_user_id, iStart, iEnd, sOrderStr); 
		if (!to_user_type.equals("user")) {
			if (to_user_type.equals("group")) {
				Ulog.i(TAG, "loadChatInfoLocal,loadGroupMember");
				loadGroupMember();
			}else if (to_user_type.equals("team")) {
				loadTeamMember();
			}else if (to_user_type.equals("company")) {
				Gson gson = new Gson();
				for (int i = 0; i < mMsgListData.size(); i++) {
					if (mMsgListData.get(i).getMtype().equals("msgMedium")) {
						String data = mMsgListData.get(i).getData();
						// The data field holds a JSON array of CompanyMsgItem. The TypeToken lets
						// Gson keep the element type of the generic list.
						List<CompanyMsgItem> list = gson.fromJson(data,new TypeToken<List<CompanyMsgItem>>(){}.getType());
						mCompanyMsgList.put(mMsgListData.get(i).getIid(), list);
					}
				}
			}
		}
		if (mMsgListData != null && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 *添加 ChatInfo
	 */
	public void addChatInfo(final ChatInfo info, String type) {
		// Accepts a message for any conversation and shows it only if it belongs to this one. The
		// work is posted to the UI thread because it changes the list and the adapter.
		if (info != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Audio is queued for auto-play before the conversation check; getView plays
					// it when its row is first bound.
					if (isAutoPlayVoiceMsg && info.getMtype().equals("msgAudio")) {
						Ulog.i(TAG, "addChatInfo,isAutoPlayVoiceMsg:" + isAutoPlayVoiceMsg);
						Ulog.i(TAG, "addChatInfo,info.getData():" + info.getData());
						autoPlayVoice.add(info.getData());
					}
					Ulog.i("kaqi", "addChatInfo:" + info.getMessage());
					if (to_user_type.equals("user")) {
						if (info.getTtype().equals("user")
								&& info.getTtype().equals("user")) {
							// A user conversation accepts messages in either direction, matching
							// the target as receiver or as sender. Group and team messages must be
							// addressed to the target, and company messages may come from it or go
							// to it.
							if(info.getTid().equals(to_user_id) || info.getFid().equals(to_user_id)){
								mMsgListData.add(info);
								if (mAdapter == null) {
									mAdapter = new ChatMsgListAdapter();
								}
								mAdapter.notifyDataSetChanged();
								moveToLast();
							}
						}
					} else if (to_user_type.equals("group")) {
						if (info.getTtype().equals("group")
								&& info.getTid().equals(to_user_id)) {
							mMsgListData.add(info);
							if (mAdapter == null) {
								mAdapter = new ChatMsgListAdapter();
							}
							mAdapter.notifyDataSetChanged();
							moveToLast();
						}
					} else if (to_user_type.equals("team")) {
						if (info.getTtype().equals("team")
								&& info.getTid().equals(to_user_id)) {
							mMsgListData.add(info);
							if (mAdapter == null) {
								mAdapter = new ChatMsgListAdapter();
							}
							mAdapter.notifyDataSetChanged();
							moveToLast();
						}
					} else if (to_user_type.equals("company")) {
						if ((info.getTtype().equals("company") && info
								.getTid().equals(to_user_id))
								|| (info.getFtype().equals("company") && 
										info.getFid().equals(to_user_id))) {
							// Company rich messages are parsed before they are inserted, so
							// getView finds their items under the same iid.
							if (info.getMtype().equals("msgMedium")) {
								Gson gson = new Gson();
								List<CompanyMsgItem> list = gson.fromJson(
										info.getData(),
										new TypeToken<List<CompanyMsgItem>>() {
										}.getType());
								mCompanyMsgList.put(info.getIid(), list);
							}
							mMsgListData.add(info);
							if (mAdapter == null) {
								mAdapter = new ChatMsgListAdapter();
							}
							mAdapter.notifyDataSetChanged();
							moveToLast();
						}
					}
				}
			});
		}
	}

	@Override
	protected void sendFile(File file, int which) {
		// Builds and sends a message that is not voice, with which selecting the kind. 3001
		// classifies the file as image or file by its extension, 3000 always treats it as an
		// image, 3002 sends the stored coordinates and address, and 3004 sends the stored card
		// IDs. For 3000 and 3001 the file must be non-null, because the extension checks read its
		// path.
		ChatInfo info = new ChatInfo();
					if (file != null) {
						info.setData(file.getAbsolutePath());
						info.setSize(file.length()); 
					}
						if(which == 3001){
							// endsWith is case-sensitive, so "photo.JPG" is sent here as msgFile.
							if (info.getData().endsWith(".gif")
									|| info.getData().endsWith(".jpg")
									|| info.getData().endsWith(".jpeg")
									|| info.getData().endsWith(".png")) {
								info.setMtype("msgImage");
								if (info.getData().endsWith(".gif")) {
									info.setMessage("[动画]"); // 发送字符串
								} else {
									info.setMessage("[图片]"); // 发送字符串
								}
							} else {
								info.setMtype("msgFile");
								info.setMessage("[文件]"); // 发送字符串
							}
						}else if(which == 3000){
							info.setMtype("msgImage");
							if (info.getData().endsWith(".gif")) {
								info.setMessage("[动画]"); // 发送字符串
							} else {
								info.setMessage("[图片]"); // 发送字符串
							}
						}else if(which == 3002){
							// Location data is the string "jingdu,weidu" built from inherited
							// fields. ChatDoItemClick later passes it unchanged to the map screen.
							info.setData(jingdu+","+weidu);
							info.setMessage(address); // 发送字符串
							info.setMtype("msgLocation");
						}else if(which == 3004){
							info.setData(mFuids);
							info.setMessage("推荐名片"); // 发送字符串
							info.setMtype("msgShareCard");
						}

						info.setFid(mApp.userinfo.getUid());
						info.setFname(mApp.userinfo.getName());
						info.setFtype("user");
						if(to_user_type.equals("user")){
							info.setTtype("user");
						}
						else if (to_user_type.equals("group")) {
							info.setTtype("group");
						}else if (to_user_type.equals("company")) {
							info.setTtype("company");
						}else if (to_user_type.equals("team")) {
							info.setTtype("team");
						}
						info.setTid(to_user_id);
						info.setTname(to_user_name);

						// The creation time is the local clock in milliseconds until the server
						// reply in doData overwrites it.
						info.setCreatetime(System.currentTimeMillis() + "");
						info.setLen(0);
						info.setIsRead(0);

						info.setIid(mGroupChatService.saveMessage(info,false));
						mMsgListData.add(info);
						mMsgEdit.setText("");
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
							moveToLast();
						}
						sendMsg(info);
	}
	
	@Override
	protected void sendVoiceFile(long time, int len) {
		ChatInfo info = new ChatInfo();
						info.setMessage("[语音]"); // 发送字符串
						info.setMtype("msgAudio");
						info.setCreatetime(System.currentTimeMillis() + "");
						info.setLen(len);
						// The recording is expected at the FileTools path named by its start time
						// plus .amr, for example time 1234 gives 1234.amr. len is the duration
						// that the row shows as "len s".
						info.setData(FileTools.getFilePath(time + ".amr"));
						info.setIsRead(0);
						Ulog.i("kaqi", "语音长度:" + len);
						Ulog.i("kaqi", "语音位置:" + info.getData());
						info.setFid(mApp.userinfo.getUid());
						info.setFname(mApp.userinfo.getName());
						info.setFtype("user");
						if(to_user_type.equals("user")){
							info.setTtype("user");
						}
						else if (to_user_type.equals("group")) {
							info.setTtype("group");
						}else if (to_user_type.equals("company")) {
							info.setTtype("company");
						}else if (to_user_type.equals("team")) {
							info.setTtype("team");
						}
						info.setTid(to_user_id);
						info.setTname(to_user_name);
						info.setIid(mGroupChatService.saveMessage(info,false));
						mMsgListData.add(info);
						mMsgEdit.setText("");
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
							moveToLast();
						}
						sendMsg(info);
	}
	
	@Override
	protected void sendShareCard(String fuids,String names){
		// Sends one share-card message for each ID in fuids, paired with the name at the same
		// index in names. For example fuids "7,9" and names "A,B" give data "user,7,A" and
		// "user,9,B". Each message is stored and shown locally, then sent with messageShareCard
		// using type/id paths such as "group/42" for the target and "user/7" for the shared card.
		if(!fuids.equals("")){
			String[] fuid = fuids.split(",");
			String[] name = names.split(",");
			String toid = "";
			for (int i = 0; i < fuid.length; i++) {
				final ChatInfo info = new ChatInfo();
				info.setMessage("我分享了 "+name[i]+" 的名片"); // 发送字符串
				info.setMtype("msgShareCard");
				info.setCreatetime(System.currentTimeMillis() + "");
				info.setIsRead(0);
				info.setData("user" +","+ fuid[i]+","+name[i]);
				info.setFid(mApp.userinfo.getUid());
				info.setFname(mApp.userinfo.getName());
				info.setFtype("user");
				if(to_user_type.equals("user")){
					info.setTtype("user");
					toid = "user"+"/"+to_user_id;
				}
				else if (to_user_type.equals("group")) {
					info.setTtype("group");
					toid = "group"+ "/"+to_user_id;
				}else if (to_user_type.equals("company")) {
					info.setTtype("company");
					toid = "company"+ "/"+to_user_id;
				}else if (to_user_type.equals("team")) {
					info.setTtype("team");
					toid = "team"+ "/"+to_user_id;
				}
				
				info.setTid(to_user_id);
				info.setTname(to_user_name);
				
				info.setIid(mGroupChatService.saveMessage(info,false));
				mMsgListData.add(info);
				mMsgEdit.setText("");
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					moveToLast();
				}
				
				final String shareid = "user"+ "/"+fuid[i];
				mGroupChatService.messageShareCard(toid,shareid,new AjaxCallBack<ListChatInfo>(ListChatInfo.class) {
							@Override
							public void onSuccess(ListChatInfo t) {
								Ulog.i("kaqi", "sendMsg,onSuccess:"+ t.getMsg());
								if (t.getResult() == -99) {
									Toast.makeText(
											MApplication.self,
											getResources().getString(
													R.string.common_loginout), Toast.LENGTH_SHORT).show();
								}
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i("kaqi", "发送错误：" + strMsg);
								info.setIsSend(2);
								mGroupChatService.updateMessageState(info);
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onStart() {
								super.onStart();
								// Upload progress: onStart shows the indicator as 0 of 100, and
								// each loading tick passes current and total to updateUploadView,
								// which hides the indicator once current reaches total.
								updateUploadView(info, 0, 100);
							}

							@Override
							public void onLoading(long count, long current) {
								super.onLoading(count, current);
								updateUploadView(info,(int) current,(int) count);
							}

							@Override
							public ListChatInfo doData(ListChatInfo data) {
								if (data.getResult() == 1) {
									info.setIsSend(1);
									info.setId(data.getData().get(0).getId());
									info.setMid(data.getData().get(0).getMid());
									info.setCreatetime(data.getData().get(0).getCreatetime()+ "" + "000");
								} else if (data.getResult() == -100) {
									info.setIsSend(1);
									addGreetInfo();
								} else {
									info.setIsSend(2);
								}
								mGroupChatService.updateMessage(info);
								return data;
							}
						});
				// The calling thread pauses 100 ms between messages, which also spaces their local
				// creation times at least that far apart.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}
		}

	
	@SuppressLint("NewApi")
	private void moveToLast() {
		// Scrolls to the end after 150 ms so the adapter change has been laid out first. With one
		// row or none there is nothing to scroll.
		if (mAdapter.getCount() > 1) {
			mChatMsgListLv.postDelayed(new Runnable() {
				public void run() {
					mChatMsgListLv
							.setSelection(mAdapter.getCount());
				}
			}, 150);
		}
	}

	private void updateUploadView(final ChatInfo info, final int pros,final int max) {
		// info.getView is the row that getView last bound to this message. Rows are recycled, so
		// the tag check confirms the row still shows this message's data before its progress
		// indicator is changed.
		final View view = info.getView();
		if (view != null) {
			final LinearLayout myPro = (LinearLayout) view.findViewById(R.id.chat_load_progressbar_layout);
			// Progress that reaches the maximum hides the indicator, for example 100 of 100; any
			// smaller value shows it.
			if(pros >= max){
				if(myPro.getTag().equals(info.getData())){
					myPro.setVisibility(View.GONE);   
				}
			}else{
				if(myPro.getTag().equals(info.getData())){
					myPro.setVisibility(View.VISIBLE);
				}
					
			}
			
		}
	}
	
	/**
	 * Asks for confirmation, then resends a failed message. The state goes back to 0 (pending),
	 * the failure icon is hidden, and the same object is posted again through sendMsg.
	 */
	private void reSendMsg(final ChatInfo msg,final View view,final int position){
		CommonDialog cd = new CommonDialog(getActivity());
		cd.setTitleString("提示");
		cd.setMessageString("是否重新发送?");
		cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {

			@Override
			public void clicked(Object obj) {
				msg.setIsSend(0);
				view.setVisibility(View.GONE);
				sendMsg(msg);
			}

		});
		
		cd.show();
	}

	/**
	 * Adapter over mMsgListData with two view types, own messages and others' messages. Both
	 * layouts are searched for the same set of sub-view IDs, and getView shows only the ones that
	 * match the message type.
	 */
	public class ChatMsgListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMsgListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ChatInfo info = mMsgListData.get(position);
			int type = getItemViewType(position);
			HolderView holder;
			String head_url = "";
			// A new row is inflated for its view type and its sub-views are cached in a HolderView
			// tag. Recycled rows reuse that holder, which is why every branch below resets the
			// visibility and listeners the row may have kept.
			if (convertView == null) {
				switch (type) {
				case 0:
					convertView = inflater.inflate(R.layout.group_chat_list_my_item, null, false);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.group_chat_list_his_item, null, false);
					break;
				}
				holder = new HolderView();
				holder.myHeadImage = (ImageView) convertView
						.findViewById(R.id.chat_myself_headimage_imgbtn);
				holder.myLayout = (LinearLayout) convertView.findViewById(R.id.group_chat_my);
				holder.myContentLayout = (RelativeLayout) convertView.findViewById(R.id.chat_my_content_layout);
				holder.myTimeLayout = (LinearLayout) convertView.findViewById(R.id.messageTimeLayout1);
				holder.myTimeText = (TextView) convertView.findViewById(R.id.chat_myself_time);
				holder.myUserNameText = (TextView) convertView.findViewById(R.id.chat_myself_username_tv);
				holder.failView = (ImageView) convertView.findViewById(R.id.message_failsend);
				holder.myLoadProLayout = (LinearLayout) convertView.findViewById(R.id.chat_load_progressbar_layout);
				
				holder.myTextLayout = (LinearLayout) convertView.findViewById(R.id.chat_text_layout);
				holder.myText = (TextView) convertView.findViewById(R.id.MessageText);
				
				holder.myFilelayout = (LinearLayout) convertView.findViewById(R.id.chat_file_layout);
				holder.myFileNameText = (TextView) convertView.findViewById(R.id.chat_message_file_name);
				holder.myFileSizeText = (TextView) convertView.findViewById(R.id.chat_message_file_size);
				holder.myFileImage = (ImageView) convertView
						.findViewById(R.id.chat_message_file_img);

				holder.myImageLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_image_layout);
				holder.myImagePlay = (ImageView) convertView.findViewById(R.id.chat_others_message_imgPlay);

				holder.myVoiceLayout = (RelativeLayout) convertView
						.findViewById(R.id.chat_voice_layout);
				holder.myVoiceText = (TextView) convertView
						.findViewById(R.id.chat_others_message_voice_size_left);
				holder.myVoiceImage = (ImageView) convertView
						.findViewById(R.id.chat_others_message_img_voice);
				holder.hisVoiceUnread = (ImageView) convertView
						.findViewById(R.id.chat_others_message_voice_unread);
				holder.hisVoiceText = (TextView) convertView
						.findViewById(R.id.chat_others_message_voice_size);

				holder.myMapLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_map_layout);
				holder.myMapImage = (ImageView) convertView
						.findViewById(R.id.chat_map_image);
				holder.myMapText = (TextView) convertView
						.findViewById(R.id.chat_map_address);
				holder.myMapImagePin = (ImageView) convertView
						.findViewById(R.id.chat_map_image_pin);
				
				holder.myCompanyLayout = (LinearLayout) convertView.findViewById(R.id.group_chat_company);
				holder.myCompanyTitle = (TextView) convertView.findViewById(R.id.chat_company_message_title);
				holder.myCompanyTime = (TextView) convertView.findViewById(R.id.chat_company_message_time);
				holder.myCompamyDesc = (TextView) convertView.findViewById(R.id.chat_company_message_desc);
				holder.myCompanyImage = (ImageView) convertView.findViewById(R.id.chat_company_message_image);
				holder.myCompanyClick = (LinearLayout) convertView.findViewById(R.id.chat_company_click_layout);
				
				// Avatar size comes from ViewUtil and is square; the name label gets the same
				// width as the avatar.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.myHeadImage.getLayoutParams();
				params.width = ViewUtil.getHeadImgWidth(getActivity());
				params.height = params.width;
				holder.myHeadImage.setLayoutParams(params);
				
				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.myUserNameText.getLayoutParams();
				params1.width = ViewUtil.getHeadImgWidth(getActivity());
				holder.myUserNameText.setLayoutParams(params1);
				
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			String msgType = info.getMtype();
			int msgIsMy = info.getIsMy();//1的话为别人信息显示左边
			// Listeners are bound again on every call because the row may earlier have shown
			// another message. The time label's click is cleared here, and only msgGreet rows set
			// it again.
			holder.myTimeText.setOnClickListener(null);
			holder.myContentLayout.setOnClickListener(new ChatDoItemClick(info, holder.myVoiceLayout));
			holder.myContentLayout.setOnLongClickListener(new ChatDoLongClick(info,position));
			holder.myUserNameText.setVisibility(View.VISIBLE);
			holder.myHeadImage.setVisibility(View.VISIBLE);
			holder.myHeadImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping an avatar opens the sender's card only in user and group chats, and
					// never for the user's own messages.
					if(to_user_type.equals("user") || to_user_type.equals("group")){
						if(!info.getFid().equals(mApp.userinfo.getUid())){
							Intent intent = new Intent();
							intent.setClass(mApp, CardInfoActivity.class);
							intent.putExtra("uid", info.getFid());
							intent.putExtra("data_type", "get");
							startActivity(intent);
						}
					}
				}
			});

			// The progress layout is tagged with the message data, and the message keeps a link to
			// this row. This is how updateUploadView finds the row later and checks it.
			holder.myLoadProLayout.setTag(info.getData());
			info.setView(convertView);
			// The upload indicator shows only on the user's own messages that are still pending
			// (isSend 0).
			if(msgIsMy == 0 && info.getIsSend() == 0){
				holder.myLoadProLayout.setVisibility(View.VISIBLE);
			}else{
				holder.myLoadProLayout.setVisibility(View.GONE);
			}

			if(tempTime.contains(info.getTime_group())){
				holder.myTimeText.setText("  " + DateUtil.formatTimeToString(info.getCreatetime()));
				holder.myTimeText.setVisibility(View.VISIBLE);
				holder.myTimeText.setBackgroundResource(R.color.transparent);
			}else{
				holder.myTimeText.setVisibility(View.INVISIBLE);
			}
			if (position == (0)) {
				holder.myTimeText.setText("  " + DateUtil.formatTimeToString(info.getCreatetime()));
				holder.myTimeText.setVisibility(View.VISIBLE);
				holder.myTimeText.setBackgroundResource(R.color.transparent);
			} 
			holder.myUserNameText.setText(info.getFname());
			
			// Avatar URLs carry a version query, so a changed avatar gives a new URL. Own messages
			// use the user's version, user chats look up friendVersionMap, groups and teams use
			// memberVersionMap and companies use companyVersionMap, each falling back to "1".
			if (info.getIsMy() == 0) {
				head_url = "http://files.app-host.example/"
						+ FileUtil.getSeparatePath(info.getFid(), "user")
						+ "s_user_" + info.getFid()+ ".jpg?v=" + mApp.userinfo.getVersion();
			} else if (to_user_type.equals("user")) {
				String version = mApp.friendVersionMap.get(info.getFid());
				if(version == null || version.equals("")){
					version = "1";
				}
				// A received row whose sender ID equals the user's own uid also uses the user's
				// current version.
				if(info.getFid().equals(mApp.userinfo.getUid())){
					version = mApp.userinfo.getVersion();
				}
				head_url = "http://files.app-host.example/"
						+ FileUtil.getSeparatePath(info.getFid(), "user")
						+ "s_user_" + info.getFid() +".jpg"+ "?v=" + version;
			} else if (to_user_type.equals("group")) {
				String version = "";
				if (memberVersionMap.containsKey(info.getFid())) {
					version = memberVersionMap.get(info.getFid());
				}else{
					version = "1";
				}
				head_url = "http://files.app-host.example/"
						+ FileUtil.getSeparatePath(info.getFid(), "user")
						+ "s_user_" + info.getFid() +".jpg"+ "?v=" + version;
			}else if (to_user_type.equals("team")) {
				String version = "";
				if (memberVersionMap.containsKey(info.getFid())) {
					version = memberVersionMap.get(info.getFid());
				}else{
					version = "1";
				}
				head_url = "http://files.app-host.example/"
						+ FileUtil.getSeparatePath(info.getFid(), "user")
						+ "s_user_" + info.getFid() +".jpg"+ "?v=" + version;
			}else if (to_user_type.equals("company")) {
				String version = mApp.companyVersionMap.get(info.getFid());
				if(version == null || version.equals("")){
					version = "1";
				}
				head_url = "http://files.app-host.example/"
						+ FileUtil.getSeparatePath(info.getFid(), "company")
						+ "s_company_" + info.getFid() +".jpg"+  "?v=" + version;
			}
			head_fb.display(holder.myHeadImage, head_url, true);
			// Each type branch sets every sub-layout's visibility explicitly, because a recycled
			// row may have been showing a different type.
			if (msgType.equals("msgText")) {
				holder.myTextLayout.setVisibility(View.VISIBLE);
				holder.myFilelayout.setVisibility(View.GONE);
				holder.myImageLayout.setVisibility(View.GONE);
				holder.myVoiceLayout.setVisibility(View.GONE);
				holder.myMapLayout.setVisibility(View.GONE);
				holder.myLayout.setVisibility(View.VISIBLE);
				holder.myCompanyLayout.setVisibility(View.GONE);
				// Text is rendered with emoticon images sized at twice the text size.
				holder.myText.setText(FaceUtil.showImage(mApp, info.getMessage(),(int)(holder.myText.getTextSize()*2),info.getMessage()));
			} else if (msgType.equals("msgAudio")) {
				holder.myTextLayout.setVisibility(View.GONE);
				holder.myFilelayout.setVisibility(View.GONE);
				holder.myImageLayout.setVisibility(View.GONE);
				holder.myVoiceLayout.setVisibility(View.VISIBLE);
				holder.myMapLayout.setVisibility(View.GONE);
				holder.myLayout.setVisibility(View.VISIBLE);
				holder.myCompanyLayout.setVisibility(View.GONE);
				AnimationDrawable mSpalshDrawable;
				// Own clips show only their length. Received clips show the length when it is
				// positive, and the unread dot while isDowned is 0. Only the row matching
				// audioPosition gets the animated background, so scrolling back to a playing clip
				// keeps its animation.
				if (msgIsMy == 0) {
					holder.myVoiceText.setText(info.getLen()+ "s");
					holder.myVoiceText.setVisibility(View.VISIBLE);
					holder.hisVoiceText.setVisibility(View.GONE);
					holder.hisVoiceUnread.setVisibility(View.GONE);
					if (audioPosition.equals(info.getData())) {
						holder.myVoiceImage.setBackgroundResource(R.anim.voice_anim);
						mSpalshDrawable = (AnimationDrawable) holder.myVoiceImage.getBackground();
						mSpalshDrawable.start();
					} else {
						holder.myVoiceImage.setBackgroundResource(R.drawable.voice_me_normal);
					}
				} else {
					holder.hisVoiceText.setVisibility(View.VISIBLE);
					holder.myVoiceText.setVisibility(View.GONE);
					if (info.getLen() > 0) {
						holder.hisVoiceText.setText(info.getLen()+ "s");
						holder.hisVoiceText.setVisibility(View.VISIBLE);
					} else {
						holder.hisVoiceText.setVisibility(View.GONE);
					}
					if (audioPosition.equals(info.getData())) {
						holder.myVoiceImage.setBackgroundResource(R.anim.voice_anim_left);
						mSpalshDrawable = (AnimationDrawable) holder.myVoiceImage.getBackground();
						mSpalshDrawable.start();
					}else{
						holder.myVoiceImage.setBackgroundResource(R.drawable.voice_other_normal);
					}
					
					if(info.getIsDowned() == 0){
						holder.hisVoiceUnread.setVisibility(View.VISIBLE);
					}else{
						holder.hisVoiceUnread.setVisibility(View.INVISIBLE);
					}
				}

				// Auto-play fires the first time the row is bound after the message arrives. The
				// entry is removed first, then the same handler that a tap would use is called.
				if(isAutoPlayVoiceMsg && autoPlayVoice.contains(info.getData())){
					autoPlayVoice.remove(info.getData());
					new ChatDoItemClick(info,holder.myVoiceLayout).onClick(holder.myContentLayout);
				}
			} else if (msgType.equals("msgImage")) {
				holder.myTextLayout.setVisibility(View.GONE);
				holder.myFilelayout.setVisibility(View.GONE);
				holder.myImageLayout.setVisibility(View.VISIBLE);
				holder.myVoiceLayout.setVisibility(View.GONE);
				holder.myMapLayout.setVisibility(View.GONE);
				holder.myLayout.setVisibility(View.VISIBLE);
				holder.myCompanyLayout.setVisibility(View.GONE);
				if(info.getData().endsWith(".gif")){
					holder.myImagePlay.setVisibility(View.VISIBLE);
				}else{
					holder.myImagePlay.setVisibility(View.GONE);
				}

				// Images are loaded at one fifth of the screen width in both dimensions, for
				// example 216 by 216 on a screen 1080 pixels wide.
				chatUtil.loadMyImage(info, mApp.screenW*1/5, mApp.screenW*1/5);
			} else if (msgType.equals("msgFile")) {
				holder.myTextLayout.setVisibility(View.GONE);
				holder.myFilelayout.setVisibility(View.VISIBLE);
				holder.myImageLayout.setVisibility(View.GONE);
				holder.myVoiceLayout.setVisibility(View.GONE);
				holder.myMapLayout.setVisibility(View.GONE);
				holder.myLayout.setVisibility(View.VISIBLE);
				holder.myCompanyLayout.setVisibility(View.GONE);
				long size = info.getSize();
				String fSize = "";
				DecimalFormat fnum = new DecimalFormat("##0.00");
				// Sizes under 1 MiB are shown in KB and larger ones in MB, both with two decimals.
				// For example 1536 bytes gives "1.50KB" and 2621440 bytes gives "2.50MB".
				if (size < (1024 * 1024)) {
					fSize = fnum.format(((float) size / 1024)) + "KB";
				} else {
					fSize = fnum.format(((float) size / (1024 * 1024))) + "MB";
				}
				holder.myFileNameText.setText("文件: " + info.getData());
				holder.myFileSizeText.setText("大小: " + fSize);
				chatUtil.loadFileImage(info);
			} else if (msgType.equals("msgLocation")) {
						holder.myTextLayout.setVisibility(View.GONE);
						holder.myFilelayout.setVisibility(View.GONE);
						holder.myImageLayout.setVisibility(View.GONE);
						holder.myVoiceLayout.setVisibility(View.GONE);
						holder.myMapLayout.setVisibility(View.VISIBLE);
						holder.myLayout.setVisibility(View.VISIBLE);
						holder.myCompanyLayout.setVisibility(View.GONE);
						holder.myMapImage.setTag(info.getData()+ ".png");
								// An empty address hides the caption under the map.
								if (info.getMessage().equals("")) {  //地图显示位置
									holder.myMapText.setVisibility(View.GONE);
								}else {
									holder.myMapText.setVisibility(View.VISIBLE);
									holder.myMapText.setText(info.getMessage());
								}
								// The map preview is half the screen wide and three fifths as tall
								// as it is wide, for example 540 by 324 on a 1080-pixel screen.
								// The map layout is widened to match.
								FrameLayout.LayoutParams lap = (FrameLayout.LayoutParams) holder.myMapImage.getLayoutParams();
								holder.myMapImage.setVisibility(View.VISIBLE);
								holder.myMapImagePin.setVisibility(View.VISIBLE);
								chatUtil.loadMap(holder.myMapImage, info.getData(),zoom);
								lap.width = mApp.screenW / 2;
								holder.myMapLayout.getLayoutParams().width = lap.width;
								lap.height = (lap.width * 3 / 5);
								holder.myMapImage.setLayoutParams(lap);
						} else if (msgType.equals("msgShareCard") || msgType.equals("msgShareCompany")) {
						holder.myTextLayout.setVisibility(View.GONE);
						holder.myFilelayout.setVisibility(View.GONE);
						holder.myImageLayout.setVisibility(View.GONE);
						holder.myVoiceLayout.setVisibility(View.GONE);
						holder.myMapLayout.setVisibility(View.VISIBLE);
						// Shared cards reuse the map layout without its pin. The shared ID sits in
						// the second comma-separated field, so a card URL is built only when there
						// are at least two fields; otherwise the loader gets an empty URL.
						holder.myMapImagePin.setVisibility(View.GONE);
						holder.myLayout.setVisibility(View.VISIBLE);
						holder.myCompanyLayout.setVisibility(View.GONE);
						holder.myMapImage.setTag(info.getData()+ ".png");
						holder.myMapText.setText(info.getMessage());
						String[] cards = info.getData().split(",");
						String card_url = "";
						if(msgType.equals("msgShareCard")){
							if(cards.length > 1){
								card_url = "http://files.app-host.example/"
								+ FileUtil.getSeparatePath(cards[1],"user")
								+ "user_card_"+ cards[1] +".jpg";
							}
						}else{
							if(cards.length > 1){
								card_url = "http://files.app-host.example/"
								+ FileUtil.getSeparatePath(cards[1],"company")
								+ "s_company_"+ cards[1] +".jpg";
							}
						}
								
								card_fb.display(holder.myMapImage,card_url,false);
								FrameLayout.LayoutParams lap = (FrameLayout.LayoutParams) holder.myMapImage.getLayoutParams();
								holder.myMapImage.setVisibility(View.VISIBLE);
								lap.width = mApp.screenW / 2;
								holder.myMapLayout.getLayoutParams().width = lap.width;
								lap.height = (lap.width * 3 / 5);
								holder.myMapImage.setLayoutParams(lap);
								
								Ulog.i(TAG, "card_url,Data:" + info.getData());
								Ulog.i(TAG, "card_url:" + card_url);
						}else if(msgType.equals("msgMedium")){
								holder.myCompanyLayout.setVisibility(View.VISIBLE);
								holder.myLayout.setVisibility(View.GONE);
								// A company rich message replaces the normal bubble with a card.
								// The card is filled only when the parsed list has exactly one
								// item, and tapping it opens that item's URL in the web view under
								// the company's name. A message with no parsed items hides the
								// card.
								if (mCompanyMsgList.containsKey(info.getIid())) {
									final List<CompanyMsgItem> list = mCompanyMsgList.get(info.getIid());
									if (list.size() == 1) {
										holder.myCompanyTitle.setText(list.get(0).getTitle());
										holder.myCompanyTime.setText(list.get(0).getTime());
										holder.myCompamyDesc.setText(list.get(0).getDesc());
										String image = list.get(0).getImg();
										company_fb.display(holder.myCompanyImage, image);
										holder.myCompanyClick.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(getActivity(),WebViewActivity.class);
												intent.putExtra("web_url",list.get(0).getUrl());
												intent.putExtra("web_name",to_user_name);
												startActivity(intent);
											}
										});
									}
								}else{
									holder.myCompanyLayout.setVisibility(View.GONE);
								}
						} else if(msgType.equals("msgGreet")){
							SpannableString slawDescribe = new SpannableString(info.getMessage());
							// The last seven characters are coloured red and underlined, which
							// covers the space followed by six characters that addGreetInfo
							// appends. The message therefore needs at least seven characters.
							// Tapping the label opens the greeting screen for the conversation
							// target.
							int begin = slawDescribe.length() - 6;
							
							slawDescribe.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), begin-1, slawDescribe.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							slawDescribe.setSpan(new UnderlineSpan(), begin-1, slawDescribe.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							holder.myLayout.setVisibility(View.GONE);
							holder.myCompanyLayout.setVisibility(View.GONE);
							holder.myTimeText.setVisibility(View.VISIBLE);
							holder.myTimeText.setBackgroundResource(R.drawable.info_btn_flatgray_disable);
							holder.myTimeText.setText(slawDescribe);
							holder.myTimeText.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),GreetActivity.class);
									intent.putExtra("uid", to_user_id);
									startActivity(intent);
								}
							});
						} else if(msgType.equals("sysAddGroupMember")
								|| msgType.equals("sysDeleteGroupMember")
								|| msgType.equals("sysUpdateGroup") 
								|| msgType.equals("sysUpdateGroupMember")){
							// Group system events and any type not handled above appear only as
							// text in the time label, with a notice background, and the bubble is
							// hidden.
							holder.myLayout.setVisibility(View.GONE);
							holder.myCompanyLayout.setVisibility(View.GONE);
							holder.myTimeText.setVisibility(View.VISIBLE);
							holder.myTimeText.setBackgroundResource(R.drawable.info_btn_flatgray_disable);
							holder.myTimeText.setText("  " + info.getMessage());
						} else {
							holder.myLayout.setVisibility(View.GONE);
							holder.myCompanyLayout.setVisibility(View.GONE);
							holder.myTimeText.setVisibility(View.VISIBLE);
							holder.myTimeText.setBackgroundResource(R.drawable.info_btn_flatgray_disable);
							holder.myTimeText.setText("  " + info.getMessage());
				}
			if(msgIsMy == 0){
				// Own messages in state 2 show the failure icon, and tapping it offers to resend.
				if (info.getIsSend() == 2) {
					holder.failView.setVisibility(View.VISIBLE);
					holder.failView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reSendMsg(info,v,position);
						}
					});
				} else {
					holder.failView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			ChatInfo info = mMsgListData.get(position);
			// isMy 1 selects the others' layout (type 1). Every other value, including 0, selects
			// the own layout, matching the two cases inflated in getView.
			return (info.getIsMy() != 1) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	/**
	 * Cached sub-views of one row; the same holder shape serves both layouts.
	 */
	private final class HolderView {
		LinearLayout myLayout;
		RelativeLayout myContentLayout;
		LinearLayout myTimeLayout;
		TextView myTimeText;
		ImageView myHeadImage;
		LinearLayout myLoadProLayout;
		TextView myUserNameText;
		ImageView failView;

		LinearLayout myTextLayout;
		TextView myText;

		LinearLayout myFilelayout;
		TextView myFileNameText, myFileSizeText;
		ImageView myFileImage;

		LinearLayout myImageLayout;
		ImageView myImagePlay;

		RelativeLayout myVoiceLayout;
		TextView myVoiceText;
		ImageView myVoiceImage;

		TextView hisVoiceText;
		ImageView hisVoiceUnread;

		LinearLayout myMapLayout;
		ImageView myMapImage;
		TextView myMapText;
		ImageView myMapImagePin;
		
		LinearLayout myCompanyLayout;
		TextView myCompanyTitle,myCompanyTime,myCompamyDesc;
		ImageView myCompanyImage;
		LinearLayout myCompanyClick;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling stops with the first row visible, advancing iStart by
		// 10, for example from 0 to 10. Company rich messages in that page are parsed before they
		// are shown.
		if(isFirstRow && scrollState == 0 ){
			isFirstRow = false;
			loadingLayout.setVisibility(View.VISIBLE);
			iStart += 10;
			Ulog.i(TAG, "onScrollStateChanged,loadChatInfoLocal");
			final List<ChatInfo> list = mGroupChatService.loadChatInfoLocal(to_user_type,to_user_id, iStart, iEnd, sOrderStr);
			try {
				if (to_user_type.equals("company")) {
					Gson gson = new Gson();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getMtype().equals("msgMedium")) {
							String data = list.get(i).getData();
							List<CompanyMsgItem> clist = gson.fromJson(data,new TypeToken<List<CompanyMsgItem>>(){}.getType());
							mCompanyMsgList.put(list.get(i).getIid(), clist);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The page is inserted on the UI thread after one second, while the loading header
			// stays visible. A page shorter than ten removes the header and the listener, which
			// ends paging.
			mMsgEdit.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(list == null || list.size() < 10){
						mChatMsgListLv.removeHeaderView(loadingLayout);
						mChatMsgListLv.setOnScrollListener(null);
					}
					mMsgListData.addAll(0, list);
					if(mAdapter !=null){
						mAdapter.notifyDataSetChanged();
					}
					// The selection moves down by the inserted count plus one for the header row,
					// and is offset by the header's height, so the row that was at the top stays
					// in place. For example, inserting 10 rows while the first visible position is
					// 0 selects position 11.
					mChatMsgListLv.setSelectionFromTop(mChatMsgListLv.getFirstVisiblePosition()+ (list.size() + 1),loadingLayout.getHeight());
					loadingLayout.setVisibility(View.INVISIBLE);
				}
			}, 1000);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reaching row 0 arms the page load in onScrollStateChanged; the flag is cleared only when
		// a load starts.
		if(firstVisibleItem == 0){
			isFirstRow = true;
		}
		mLastPostion = firstVisibleItem + visibleItemCount;
	}
	
	private void updateChatRead(){
	}

	/**
	 * 消息 点击事件
	 */
	class ChatDoItemClick implements View.OnClickListener {
		/**
		 * The message whose row was tapped.
		 */
		private ChatInfo user;
		private RelativeLayout voiceLayout;

		public ChatDoItemClick(ChatInfo info, RelativeLayout layout) {
			this.user = info;
			this.voiceLayout = layout;
		}

		/**
		 * Each message type has its own tap action; text does nothing.
		 */
		public void onClick(View v) {
			if (user.getMtype().equals("msgText")) {
			} else if (user.getMtype().equals("msgAudio")) {
				// Before any voice toggle, the icon that was animating last is reset to its idle
				// drawable.
				if (tempView != null) {
					tempView.clearAnimation();
					tempView.setBackgroundResource(resoudid);
				}

				final ImageView imageView = (ImageView) voiceLayout
						.findViewById(R.id.chat_others_message_img_voice);

				Ulog.i(TAG, "playVoice,audioPosition:" + audioPosition);
				Ulog.i(TAG, "playVoice,user.getData():" + user.getData());
				
				// Tapping the clip that is playing stops it and clears audioPosition. Tapping any
				// other clip starts it and records it as playing. For a received clip with
				// isDowned still at 0 or below, it also sets isDowned to 1, hides the unread dot
				// and saves that state.
				if (audioPosition.contains(user.getData())) {
					if (user.getIsMy() == 0) {
						imageView.setBackgroundResource(R.drawable.voice_me_normal);
					} else {
						imageView.setBackgroundResource(R.drawable.voice_other_normal);
					}
					vTools.stopPlay1();
					audioPosition="";
				} else {
					tempView = imageView;
					if (user.getIsMy() == 0) {
						imageView.setBackgroundResource(R.anim.voice_anim);
						resoudid = R.drawable.voice_me_normal;
						audioPosition = user.getData();
					} else {
						imageView
								.setBackgroundResource(R.anim.voice_anim_left);
						resoudid = R.drawable.voice_other_normal;
						audioPosition = user.getData();
						
						if(user.getIsDowned() <= 0){
							final ImageView unRead = (ImageView) voiceLayout.findViewById(R.id.chat_others_message_voice_unread);
							unRead.setVisibility(View.INVISIBLE);
							user.setIsDowned(1);
							mGroupChatService.updateMessageState(user);
						}
					}
					vTools.startPlaying(user, mGroupChatService,
							new VoiceTools.CallBack() {
								@Override
								public void playEnd(int result) {
									// When playback ends, the clip leaves the auto-play queue.
									// Result 1 stops the animation, restores the idle icon and
									// clears audioPosition; result 0 starts the animation again.
									if(autoPlayVoice.contains(user.getData())){
										autoPlayVoice.remove(user.getData());
									}
									if (imageView.getBackground() instanceof AnimationDrawable) {
										AnimationDrawable mSpalshDrawable = (AnimationDrawable) imageView
												.getBackground();
										if (result == 1) {
											if (mSpalshDrawable != null
													&& mSpalshDrawable
															.isRunning()) {
												mSpalshDrawable.stop();
											}
											if (user.getIsMy() == 0) {
												imageView
														.setBackgroundResource(R.drawable.voice_me_normal);
											} else {
												imageView
														.setBackgroundResource(R.drawable.voice_other_normal);
											}
											audioPosition="";
											if(autoPlayVoice.contains(user.getData())){
												autoPlayVoice.remove(user.getData());
											}
										} else if (result == 0) {
											mSpalshDrawable.start();
										}
									}
								}
							}, chatUtil, mAdapter);
				}
				
			} else if (user.getMtype().equals("msgImage")
					|| user.getMtype().equals("msgFile")) {
				// Downloads the attachment if needed, and selection 2 then opens it. The copy
				// under FileTools' path with the same file name is used when it exists. Non-image
				// files go to OpenFiles, and images open the photo viewer with the row's current
				// drawable handed over through mApp.tempDrawable.
				chatUtil.downLoadFile(user, mGroupChatService, mAdapter,new ChatUtil.CommanDialogSelectListener() {
							@Override
							public void select(int position) {
								if (position == 2) {
									String path = user.getData();
									// Takes the text after the last slash, for example
									// "/a/b/pic.png" gives "pic.png".
									String filePath = FileTools.getFilePath(path.substring(path.lastIndexOf("/") + 1, path.length()));
									File f = new File(filePath);
									if(f.exists()){
										path = filePath;
									}
									
									if (user.getMtype().equals("msgFile")
											&& !path.toLowerCase().endsWith(".gif")
											&& !path.toLowerCase().endsWith(".jpg")
											&& !path.toLowerCase().endsWith(".jpeg")
											&& !path.toLowerCase().endsWith(".png")) {
										OpenFiles openFiles = new OpenFiles();
										openFiles.openFile(new File(path), getActivity());
									} else {
										Intent intent = new Intent(getActivity(), InfoLookPhotoActivity.class);
										if (user.getView() != null) {
											ImageView imageView = (ImageView) user
													.getView().findViewById(R.id.chat_others_message_img);
											mApp.tempDrawable = imageView.getDrawable();
										}
										 
										 intent.putExtra("path",path);
										 startActivity(intent);
										 getActivity().overridePendingTransition(R.anim.activity_start, R.anim.small_to_big);

									}
								}
							}
						}
							);
			} else if (user.getMtype().equals("msgLocation")) {
				Intent intent = new Intent(getActivity(),LocationMapActivity.class);
				intent.putExtra("what", 1);
				intent.putExtra("address", user.getMessage());
				intent.putExtra("loca",user.getData()); 
				startActivity(intent);
			}else if (user.getMtype().equals("msgShareCard")) {
				// Shared card data has the form "type,id,name". Only user cards open a card
				// screen, and data with fewer than two fields is ignored.
				String[] datas = user.getData().split(",");
				if(datas.length > 1){
					if(datas[0].equals("user")){
						Intent intent = new Intent();
						intent.setClass(mApp, CardInfoActivity.class);
						intent.putExtra("uid", datas[1]);
						intent.putExtra("data_type", "get");
						startActivity(intent);
					}
				}
			}else if (user.getMtype().equals("msgShareCompany")) {
				try {
					// Shared company data carries the company ID in the second field, the name in
					// the third and an optional description in the fourth. A company not stored
					// locally opens its shared card, and one stored locally opens a company chat.
					// Data with fewer than three fields throws inside the try and is caught and
					// printed.
					String[] datas = user.getData().split(",");
					Ulog.i(TAG, "msgShareCompany,datas:"+ datas.length);
					if(datas.length > 0){
						String desc = "";
						if(datas.length < 4){
							desc = "";
						}else{
							desc = datas[3];
						}
						CompanyInfo info = CompanyServicesImpl.getInstance(mApp).getCompanyByLocal(datas[1]);
						if(info ==null){
							Intent cinfointent = new Intent(getActivity(),BusinessCardInfoActivity.class);
							cinfointent.putExtra("type", "share");
							cinfointent.putExtra("cid", datas[1]);
							cinfointent.putExtra("cName", datas[2]);
							cinfointent.putExtra("cDesc", desc);
							startActivity(cinfointent);
						}else{
							Intent intent = new Intent(getActivity(),InfoChatActivity.class);
							intent.putExtra("to_user_id", datas[1]);
							intent.putExtra("to_user_type", "company");
							intent.putExtra("to_user_name", datas[2]);
							intent.putExtra("data", info);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 删除记录长按弹出菜单
	 */
	class ChatDoLongClick implements View.OnLongClickListener {
		private ChatInfo info;
		private int position;
		public ChatDoLongClick(ChatInfo info,int position) {
			this.info = info;
			this.position = position;
		}
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the click listener does not also fire.
			showMessageMenu(info, v, position);
			return true;
		}
	}
	@Override
	protected void saveAutoSendVoice(final boolean isCheck1) {
		// Saves the auto-send flag under the same key scheme that initUserType reads. A team
		// conversation only updates the in-memory flag.
		if(to_user_type.equals("user")){
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_userSendAuto", isCheck1)
			.commit();
		}else if(to_user_type.equals("group")){
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_groupSendAuto", isCheck1)
			.commit();
		}else if(to_user_type.equals("company")){
			mApp.setting_sp.edit().putBoolean(mApp.userinfo.getUid()+ "_" +to_user_id+"_companySendAuto", isCheck1)
			.commit();
		}
		isAutoSendVoiceMsg = isCheck1;
	}
	
	public void clearChatMessage() {
		// Empties the on-screen list only; the local store is not touched here.
		mMsgListData.clear();
		if (mAdapter == null) {
			mAdapter = new ChatMsgListAdapter();
		}
		mAdapter.notifyDataSetChanged();
	}

	public void setAutoPlayVoice(boolean isAutoPlayVoice) {
		isAutoPlayVoiceMsg = isAutoPlayVoice;
	}

	public void setAutoSendVoice(boolean isAutoSendVoice) {
		isAutoSendVoiceMsg = isAutoSendVoice;
	}

	@Override
	protected void changeChatBottomVisible(int chatBottomType) {
		super.changeChatBottomVisible(chatBottomType);
		// Every change of the bottom panel also scrolls to the last row.
		moveToLast();
	}
	
	public void setToUserName(String userId,String userName){
		// Renames only when the update is for the current target and the new name is non-null.
		if(userName != null && userId.equals(to_user_id)){
			to_user_name = userName;
			mHeadTitle.setText(to_user_name);
		}
	}
	public void closeGroupChat(final String ttype ,final String tid){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Acts only if the closed conversation is the one on screen. The loading dialog is
				// built on InfoChatActivity.self, and finishing the activity in its result
				// callback closes the chat screen.
				if(ttype.equals(to_user_type) && tid.equals(to_user_id)){
					final LoadingDialog load_dialog = new LoadingDialog(InfoChatActivity.self);
					load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
						
						@Override
						public void dialogResult(int tag, int state) {
							getActivity().finish();
						}
					});
					load_dialog.show();
					load_dialog.setText("");
					load_dialog.setFinishSuccess(getResources().getString(R.string.info_chat_closechat));
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode ==Activity.RESULT_OK){
		switch (requestCode) {
				default:
				break;
			}
		}
	}
		
	private void forWard(String oFuids,String names){
	}
	
	public void loadGroupMember(){
		// Rebuilds the map from uid to version using the locally stored members of the current
		// group; it does nothing for other types.
		if (to_user_type.equals("group")) {
			memberList = GroupServicesImpl.getInstance(mApp)
					.getGroupMemberListByLocal(to_user_id);
			memberVersionMap.clear();
			Iterator<GroupMember> itr = memberList.iterator();
			while (itr.hasNext()) {
				GroupMember groupMember = itr.next();
				memberVersionMap.put(groupMember.getUid(),groupMember.getVersion());
			}
		}
	}
	
	public void loadTeamMember() {
		if (to_user_type.equals("team")) {
			teamMemberList = TeamServicesImpl.getInstance(mApp).getTeamMemberByLocal(to_user_id);
			memberVersionMap.clear();
			Iterator<TeamMember> itr = teamMemberList.iterator();
			while (itr.hasNext()) {
				TeamMember groupMember = itr.next();
				memberVersionMap.put(groupMember.getUid(),groupMember.getVersion());
			}
		}
	}
	
	public void updateHeadImageVersion(){
		// Reloads member versions, then redraws on the UI thread so rows rebuild avatar URLs with
		// the new versions.
		if(to_user_type.equals("group")){
			loadGroupMember();
		}else if (to_user_type.equals("team")) {
			loadTeamMember();
		}
			
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mAdapter == null) {
					mAdapter = new ChatMsgListAdapter();
				}
				mAdapter.notifyDataSetChanged();

			}
		});
	}
	
	public void addGroupMemberVersion(String tType,String tId,String uid,String version){
		// Applies one version update only when it targets the open group or team.
		if(to_user_type.equals(tType) && to_user_id.equals(tId) && to_user_type.equals("group")){
			memberVersionMap.put(uid,version);
		}
		if(to_user_type.equals(tType) && to_user_id.equals(tId) && to_user_type.equals("team")){
			memberVersionMap.put(uid,version);
		}
	}

	/**
	 * 返回 to_User_Id
	 */
	public String getTo_User_Id() {
		return to_user_id;
	}

	/**
	 * 返回 to_User_Type
	 */
	public String getTo_User_Type() {
		return to_user_type;
	}
	
	private void addGreetInfo(){
		// Adds a greeting notice (msgGreet) after the server returns -100. It is saved and listed
		// directly, and this method does not send it. The redraw is posted to the UI thread
		// because it changes the adapter.
		final String msg = to_user_name + getResources().getString(R.string.info_chat_addgreet_txt) + " 发送好友验证";
		final ChatInfo info = new ChatInfo();
		info.setMessage(msg);
		info.setMtype("msgGreet");
		info.setIsRead(0);
		info.setCreatetime(System.currentTimeMillis()+"");
		info.setIsMy(0);
		
		info.setFid(mApp.userinfo.getUid());
		info.setFname(mApp.userinfo.getName());
		info.setFtype("user");
		Ulog.i("kaqi", "userinfo:" + mApp.userinfo.getName());
		if (to_user_type.equals("user")) {
			info.setTtype("user");
		}else if (to_user_type.equals("group")) {
			info.setTtype("group");
		}else if (to_user_type.equals("company")) {
			info.setTtype("company");
		}else if (to_user_type.equals("team")) {
			info.setTtype("team");
		}
		info.setTid(to_user_id);
		info.setTname(to_user_name);

		info.setIid(mGroupChatService.saveMessage(info,false));
		mMsgListData.add(info);
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					moveToLast();
				}
			}
		});

	}
	
	private void initIsFriend(){
		// Only user conversations can show the not-a-friend banner. It appears when the target is
		// missing from the local friend list, and bringToFront keeps it drawn above its siblings.
		if(to_user_type.equals("user")){
			FriendInfo info = FriendServicesImpl.getInstance(mApp).getFriendByLocal(to_user_id);
			if(info ==null){
				mIsFriendLayout.bringToFront();
				String str =to_user_name+" 还不是你的好友";
				mIsFriend_Tv.setText(str);
				mIsFriendLayout.setVisibility(View.VISIBLE);
			}else{
				mIsFriendLayout.setVisibility(View.GONE);
			}
		}else{
			mIsFriendLayout.setVisibility(View.GONE);
		}
	}
      
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Audio routing changes only while a clip plays. A reading equal to the sensor's maximum
		// range selects normal mode and shows a speaker toast; any other reading selects in-call
		// mode.
		if(!audioPosition.equals("")){
		float range = event.values[0];
        if(range == mSensor.getMaximumRange()){  
            Toast.makeText(getActivity(), "扬声器模式", Toast.LENGTH_SHORT).show();
            audio.setMode(AudioManager.MODE_NORMAL);//正常普通模式  
        }else{  
            audio.setMode(AudioManager.MODE_IN_CALL);//听筒模式  
        } 
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}

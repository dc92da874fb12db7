/*
 * Hosts the app's main screen: a four-page fragment pager in the middle, sliding left and right
 * panels, a bottom tab bar with an animated cursor, and the handlers for pushed messages and
 * connection status. onCreate sends the user to a guide or welcome screen, starts a version
 * request, binds the message, status and connectivity receivers and starts the message service.
 * The pager and panels are built only when initMain runs, which needs mApp.userinfo to be set
 * because initView, initLeftLayout and the adapters read it. Page selection and tab clicks share
 * currIndex and the cursor offsets and keep main_view's edge flags in step. onDestroy unregisters
 * the receivers and clears the static self.
 */
package net.miralio.view.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.AppManager;
import net.miralio.base.CustomCrashHandler;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.db.TagInfo;
import net.miralio.model.db.TeamInfo;
import net.miralio.model.db.UserInfo;
import net.miralio.model.db.VersionInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.model.json.ListVersion;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.implement.SystemServicesImpl;
import net.miralio.service.implement.TeamServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.SystemServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.service.services.MessageManager;
import net.miralio.service.services.MqttService;
import net.miralio.service.services.MqttServiceDelegate;
import net.miralio.service.services.NotificationService;
import net.miralio.utils.FileUtil;
import net.miralio.utils.NetUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.TagUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.VersionUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseFragmentActivity;
import net.miralio.view.diyview.MainLayout;
import net.miralio.view.diyview.RejectDialog;
import net.miralio.view.login.GuideActivity;
import net.miralio.view.login.WelcomeActivity;
import net.miralio.view.more.CardEditActivity;
import net.miralio.view.more.MyCardInfoActivity;
import net.miralio.view.more.SettingActivity;
import net.miralio.view.more.ShakeActivity;
import net.miralio.view.more.UserInfoActivity;

public class MainActivity extends BaseFragmentActivity implements MqttServiceDelegate.MessageHandler, MqttServiceDelegate.StatusHandler {

	private static final String TAG = "MainActivity";
	public ViewPager pager;
	/**
	 * Static handle to the live instance, set at the start of onCreate and set back to null in
	 * onDestroy.
	 */
	public static MainActivity self;
	/**
	 * Set true by initView once initMain has started building the layout; nothing in this class
	 * resets it.
	 */
	public static boolean mApp_init = false;

	private LinearLayout bottom_layout1;
	private FrameLayout bottom_layout2;
	private LinearLayout bottom_layout3;
	private LinearLayout bottom_layout4;

	private MqttServiceDelegate.MessageReceiver msgReceiver;
	private MqttServiceDelegate.StatusReceiver statusReceiver;
	private NetUtil.ConnectivityChangeReceiver connetReceiver;

	public MApplication mApp; // 启动app
	private SystemServices sservices;
	/**
	 * Written only through setNetBarState, which also shows or hides the main fragment's net bar.
	 */
	public boolean isnet = false;// mqtt是否连接成功
	/**
	 * A caller must set this true before logout() sends anything; logout clears it again before
	 * the request goes out.
	 */
	public boolean is_logout = false;// app是否登出
	private UserServices uservices;
	private LayoutInflater inflater;
	private RelativeLayout middle_layout; // 主窗口

	private MainLayout main_view; // 自定义界面layout：layout_mainView
	private LinearLayout left_layout; // 左边界面layout：layout_left
	private LinearLayout right_layout;
	private ListView left_listview; // 左边界面listview
	private GridView right_gridview;

	public GroupFragment group_fragment; // 群(圈)
	private InfoFragment info_fragment; // 信息
	public SearchFragment search_fragment; // 搜索
	private MainFragment main_fragment;
	private List<Fragment> list_fragment; // fragment列表

	private ImageView left_head_img;// 左边界面头像imageview
	private TextView left_name_txt; // 左边界面用户名textview
	private ImageView cursor_img;// 滑动minageview
	/**
	 * Cursor geometry is computed by InitCursor from screen_width, so these values are valid only
	 * after initView; onPageSelected slides the cursor between them.
	 */
	private int bmpW;// 游标宽度
	private int offset;//
	private int one;// 一个div距离
	private int two;// 两个div距离
	private int three;// 三个div距离
	private int currIndex = 0;// 当前索引0-3
	private MyAdapter left_adapter;
	private String[] right_content;
	private TextView sysInfoCount_tv;// 系统消息未读数
	private int screen_width; // 窗口宽
	private int left_width;// 左边宽
	private int right_width;// 右边宽

	/**
	 * Created in initService; used by the checkVersion callback and by MyAdapter to decide on the
	 * update badge.
	 */
	private VersionUtil version_util;
	private FinalBitmap head_fb;
	private AbsListView.LayoutParams right_params;
	private MessageManager msgManager;
	/**
	 * Trade tags shown in the right grid; when null, intRightLayout leaves the grid without an
	 * adapter.
	 */
	private List<TagInfo> list_tag;
	private RightAdapter right_adapter;
	private int[] left_icons;
	private int[] right_icons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this runs first.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		Ulog.i(TAG, "onCreate0");
		self = this;
		// checkLogin also sets mApp, which checkVersion and initService use, so it must come
		// before them; it opens the guide or welcome screen on top of this activity.
		checkLogin();
		// Starts an asynchronous request; its callback stores the server version and redraws the
		// left list so the update badge can appear.
		checkVersion();
		// Passing null instead of savedInstanceState means no saved state is restored, so the
		// fragments are created fresh in initData.
		super.onCreate(null);
		CustomCrashHandler.getInstance().setCustomCrashHanler(getApplicationContext());
		Ulog.i(TAG, "onCreate1");
		// Registered with AppManager here and finished through it in onDestroy.
		AppManager.getAppManager().addActivity(this);
		NotificationService.setStackActivity(this);
		setContentView(R.layout.main_layout);

		initService();
		Ulog.i(TAG, "onCreate3");
		// Records an analytics event for each creation of the main screen.
		MobclickAgent.onEvent(this, "kqmain");
	}

	/**
	 * Re-registers with NotificationService whenever the activity comes back to the front, since
	 * onPause removes it; the analytics session is resumed alongside.
	 */
	protected void onResume() {
		NotificationService.setStackActivity(this);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		NotificationService.removeActivity(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	protected void onStart() {
		NotificationService.setStackActivity(this);
		super.onStart();
	}

	/**
	 * The status and message receivers are registered before the service starts, so broadcasts
	 * sent as it starts can already be received.
	 */
	private void initService() {
		Ulog.i(TAG, "initService1");
		main_fragment = MainFragment.instance();
		msgManager = MessageManager.instance(mApp);
		version_util = new VersionUtil(this);
		bindStatusReceiver();
		bindMessageReceiver();
		bindNetConReceiver();
		MqttServiceDelegate.startService(this);

		Ulog.i(TAG, "initService2");
	}

	/**
	 * Builds the UI in dependency order: initView sets screen_width, the panel widths and
	 * uservices; InitCursor needs screen_width; initData creates the fragments and the inflater
	 * the adapters use; loginUser needs uservices.
	 */
	public void initMain() {
		Ulog.i(TAG, "initMain");
		initView();
		InitCursor();
		initData();
		loginUser();
	}

	private void initView() {
		mApp_init = true;
		// 控件初始化方法
		main_view = (MainLayout) this.findViewById(R.id.main_mylayout);
		left_layout = (LinearLayout) this.findViewById(R.id.main_l_layout);
		right_layout = (LinearLayout) this.findViewById(R.id.main_r_layout);
		middle_layout = (RelativeLayout) this.findViewById(R.id.main_m_layout);

		pager = (ViewPager) this.findViewById(R.id.main_middle_pager);
		left_listview = (ListView) findViewById(R.id.main_left_listview);
		right_gridview = (GridView) findViewById(R.id.main_right_listview);
		left_head_img = (ImageView) findViewById(R.id.main_left_head_img);
		left_name_txt = (TextView) findViewById(R.id.main_left_name_txt);
		sysInfoCount_tv = (TextView) findViewById(R.id.main_sysInfo_count);
		// 导航
		bottom_layout1 = (LinearLayout) findViewById(R.id.main_middle_bottom_layout1);
		bottom_layout2 = (FrameLayout) findViewById(R.id.main_middle_bottom_layout2);
		bottom_layout3 = (LinearLayout) findViewById(R.id.main_middle_bottom_layout3);
		bottom_layout4 = (LinearLayout) findViewById(R.id.main_middle_bottom_layout4);
		// 导航监听
		BottomOnListener listener = new BottomOnListener();
		bottom_layout1.setOnClickListener(listener);
		bottom_layout2.setOnClickListener(listener);
		bottom_layout3.setOnClickListener(listener);
		bottom_layout4.setOnClickListener(listener);

		// 左边界面名片监听事件
		left_head_img.setOnClickListener(new HeadImageOnListener());
		// service_impl
		uservices = new UserServicesImpl(mApp);

		// 宽
		screen_width = ViewUtil.getScreenWidth(this);
		// For a 720 px screen the left panel is 480 px wide and the right 576 px; the middle
		// always spans the full screen width.
		left_width = (int) (screen_width * 2.0 / 3);
		right_width = (int) (screen_width * 4.0 / 5);
		main_view.setMiddleWidth(screen_width);
		main_view.setLeftWidth(left_width);
		main_view.setRightWidth(right_width);
		main_view.init();
		// 设置界面伸缩(中layout)
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(left_width, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(right_width, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(screen_width, LinearLayout.LayoutParams.FILL_PARENT);
		middle_layout.setLayoutParams(mparams);
		left_layout.setLayoutParams(lparams);
		right_layout.setLayoutParams(rparams);

		// 设置是否自动播放语音
		msgManager.setAutoMvoice(mApp.setting_sp.getBoolean(mApp.userinfo.getUid() + "_setting_mvoice", true));
		// 设置是否自动提醒
		msgManager.getAutoNotifacation();

	}

	@SuppressLint("NewApi")
	private void initData() {
		// Fills the version maps in mApp from the local company, group and friend lists before
		// msgManager loads its data.
		getCompanyVersion();
		getGroupVersion();
		getFriendVersion();
		msgManager.initData();
		// Must be set before initLeftLayout and intRightLayout create the adapters, because their
		// getView inflates rows with it.
		inflater = getLayoutInflater();
		Ulog.i(TAG, "initData");
		// 中fragment
		search_fragment = SearchFragment.instance();
		group_fragment = GroupFragment.instance();
		info_fragment = InfoFragment.instance();

		// List order defines the pages: 0 main, 1 info, 2 group, 3 search, matching bottom_layout1
		// to 4 and the cursor offsets.
		list_fragment = new ArrayList<Fragment>();
		list_fragment.add(main_fragment);
		list_fragment.add(info_fragment);
		list_fragment.add(group_fragment);
		list_fragment.add(search_fragment);
		// 设置adapter
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_fragment));
		pager.setOnPageChangeListener(new MyPagerChangeListener());

		setSelectLayout(0);// 设置选中为名片

		// 左边界面listview 设置显示
		initLeftLayout();
		// 右边界面gridview 设置显示
		intRightLayout();
	}

	private void checkLogin() {
		Ulog.i(TAG, "checkLogin");
		mApp = (MApplication) getApplication();
		// is_first_user defaults to true, so with nothing stored the guide is shown.
		if (mApp.sp.getBoolean("is_first_user", true)) {
			startActivity(new Intent(this, GuideActivity.class));
		} else {
			startActivity(new Intent(this, WelcomeActivity.class));
		}
		Ulog.i(TAG, "checkLogin1");
	}

	private void loginUser() {
		// Logs in only when a stored user exists, no login has succeeded yet and the network is
		// connected; otherwise no request is sent.
		if (mApp.userinfo != null && !mApp.is_login && NetUtil.isConnected(this)) {
			uservices.login(mApp.userinfo.getAccount(), mApp.userinfo.getPassword(), mApp, new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
				@Override
				public ListUserInfo doData(ListUserInfo userInfo) {
					if (userInfo != null) {
						// Result 1 means success; the first returned user replaces mApp.userinfo,
						// keeping the locally stored password and stamping lasttime with the
						// current time in milliseconds.
						if (userInfo.getResult() == 1) {
							mApp.is_login = true;
							UserInfo user = userInfo.getData().get(0);
							user.setPassword(mApp.userinfo.getPassword());
							user.setLasttime(System.currentTimeMillis() + "");
							mApp.userinfo = user;
							// If saving the user locally fails, the result is changed to 0 before
							// it is passed on to the base doData.
							if (!uservices.saveUserInfo(mApp, user, true)) {
								userInfo.setResult(0);
							}
						}
					}
					return super.doData(userInfo);
				}

				@Override
				public void onSuccess(ListUserInfo userInfo) {
				}
			});

		}
	}

	/**
	 * 检测版本方法
	 * 
	 * @过程： 1.获取服务上最新版本号 2.检测版本号
	 */
	private void checkVersion() {
		sservices = SystemServicesImpl.instance(mApp);
		sservices.androidLastVersion(mApp, new AjaxCallBack<ListVersion>(ListVersion.class) {
			@Override
			public void onSuccess(ListVersion data) { // 请求加载版本
				if (data != null) {
					// Needs result 1 and at least one entry; only the first entry is used, and any
					// exception while applying it is ignored.
					if (data.getResult() == 1 && data.getData().size() > 0) {
						try {
							VersionInfo version = data.getData().get(0);
							mApp.serVersion = version.getVersion();
							mApp.versionMsg = version.getUpdatelog();
							version_util.setMsg(mApp.versionMsg);
							version_util.setUrl(version.getUrl());
							// After the comparison the left list is redrawn so row 2 can show the
							// update text from MyAdapter.
							version_util.checkVersion(mApp, mApp.serVersion);
							if (left_adapter != null) {
								left_adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

	public void initLeftLayout() {
		// Head images are cached in a per-user directory, and a failed load falls back to
		// default_head.
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		refreshHeadImgAndName();
		// Drops the "#" topic filter and subscribes to this user's own topic, "user/<uid>".
		MqttServiceDelegate.unsubcribe(this, "#");
		MqttServiceDelegate.subcribe(this, "user/" + mApp.userinfo.getUid());
		msgManager.checkServiceData();

		// Icon order must match main_left_list_content and the positions in LeftListItemListener:
		// 0 user info, 1 shake, 2 settings.
		left_icons = new int[] { R.drawable.user_info_account_icon,
				R.drawable.main_left_near_shake_icon,
				R.drawable.main_left_near_setting_icon };

		String[] str_content = getResources().getStringArray(R.array.main_left_list_content);
		left_adapter = new MyAdapter(str_content, left_icons);
		left_listview.setAdapter(left_adapter);
		left_listview.setOnItemClickListener(new LeftListItemListener());
		// 是否创建名片
		if ("0".equals(mApp.userinfo.getIscreatecard())) {
			main_fragment.setWarnImg(true);
		} else {
			main_fragment.setWarnImg(false);
		}
	}

	private void intRightLayout() {
		// Tags of type "6" from uservices; a null result leaves the grid without an adapter.
		list_tag = uservices.getCardTag(mApp, "6");
		if (list_tag != null) {
			right_adapter = new RightAdapter();
			// Two columns, each half the right panel: a 576 px panel gives 288 px cells 259 px
			// tall, since 288 * 9 / 10 = 259.2 is cut to an int.
			int itme_width = (int) (right_width / 2.0);
			right_params = new AbsListView.LayoutParams(itme_width, (int) ((itme_width * 9) / 10.0));
			right_gridview.setColumnWidth((int) (right_width / 2.0));
			right_gridview.setAdapter(right_adapter);
			right_gridview.setOnItemClickListener(new RightListItemListener());
		}
	}

	/**
	 * Toggles the left panel; RightAnimation does the same for the right panel.
	 */
	public void LeftAnimation() {
		if (main_view.isLeftOpen()) {
			main_view.closeLeftAnimation();
		} else {
			main_view.openLeftAnimation();
		}
	}

	public void RightAnimation() {
		if (main_view.isRightOpen()) {
			main_view.closeRightAnimation();
		} else {
			main_view.openRightAnimation();
		}
	}

	public void refreshHeadImgAndName() {
		left_name_txt.setText(mApp.userinfo.getName());
		// The v parameter carries the user's version, so a new version gives a different URL for
		// the same user.
		String str_url = "http://file.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") + "s_user_" + mApp.userinfo.getUid() + ".jpg?v=" + mApp.userinfo.getVersion();
		head_fb.display(left_head_img, str_url, true);
	}

	/**
	 * Redraws the left list so row 0's badge follows iscreatecard, and sets the main fragment's
	 * warning to b.
	 */
	public void refreshCardWarn(boolean b) {
		left_adapter.notifyDataSetChanged();
		main_fragment.setWarnImg(b);
	}

	public void refreshName() {
		left_name_txt.setText(mApp.userinfo.getName());
	}

	/**
	 * 右边界面点击事件
	 * 
	 * @param str_search
	 *            关键词
	 */
	public void setRightSearch(String str_search) {
		// Runs a "trade" search for the tapped tag, then toggles the right panel, which is open
		// while its grid is tapped, so it closes.
		search_fragment.setTradeSearch(str_search, "trade");
		RightAnimation();
	}

	@SuppressWarnings("deprecation")
	private void InitCursor() {
		cursor_img = (ImageView) findViewById(R.id.main_middle_cursor);
		// The drawable is decoded only to read its width.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.tab_cursor).getWidth();// 获取图片宽度
		// Centres the cursor in a quarter of the screen: with 720 px and a 60 px cursor, offset =
		// (180 - 60) / 2 = 60, one = 180, two = 360, three = 540.
		offset = (screen_width / 4 - bmpW) / 2;// 计算偏移量
		one = offset * 2 + bmpW;// 一个div距离
		two = one * 2;// 两个div距离
		three = one * 3;// 三个div距离
		Matrix matrix = new Matrix();
		// The cursor starts at offset, under the first tab.
		matrix.postTranslate(offset, 0);
		cursor_img.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 设置选中背景
	 * 
	 * @param position
	 *            0名片枚举；1or2信息，圈；3电话本枚举；
	 */
	private void setSelectLayout(int position) {
		// For positions 0 to 3 exactly one tab is marked selected; any other value changes
		// nothing.
		switch (position) {
		case 0:
			bottom_layout1.setSelected(true);
			bottom_layout2.setSelected(false);
			bottom_layout3.setSelected(false);
			bottom_layout4.setSelected(false);
			break;
		case 1:
			bottom_layout1.setSelected(false);
			bottom_layout2.setSelected(true);
			bottom_layout3.setSelected(false);
			bottom_layout4.setSelected(false);
			break;
		case 2:
			bottom_layout1.setSelected(false);
			bottom_layout2.setSelected(false);
			bottom_layout3.setSelected(true);
			bottom_layout4.setSelected(false);
			break;
		case 3:
			bottom_layout1.setSelected(false);
			bottom_layout2.setSelected(false);
			bottom_layout3.setSelected(false);
			bottom_layout4.setSelected(true);
			break;
		default:
			break;
		}

	}

	/**
	 * 保存设置
	 */
	public void setSaveSetting(boolean b_au_show, boolean b_rec_scard, boolean b_rec_global, boolean b_rec_numcard, boolean b_dis_add, boolean b_rev_add) {
		// Sends the six setting flags; on result 1 with data, the returned user replaces
		// mApp.userinfo, carrying over the current password and key, with lasttime reset to now.
		uservices.saveSetting(mApp, b_au_show, b_rec_scard, b_rec_global, b_rec_numcard, b_dis_add, b_rev_add, new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
			@Override
			public ListUserInfo doData(ListUserInfo listuser) {
				if (listuser != null && listuser.getResult() == 1 && listuser.getData().size() > 0) {
					UserInfo user = listuser.getData().get(0);
					user.setPassword(mApp.userinfo.getPassword());
					user.setKey(mApp.userinfo.getKey());
					mApp.userinfo = user;
					mApp.userinfo.setLasttime(System.currentTimeMillis() + "");
				}
				return super.doData(listuser);
			}

			@Override
			public void onSuccess(ListUserInfo userInfo) {

			}
		});
	}

	/**
	 * 向服务器登出
	 */
	public void logout() {
		// The flag is cleared before the request, so further calls send nothing until a caller
		// sets it again.
		if (is_logout) {
			is_logout = false;
			uservices.logout(mApp, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if (t instanceof UnknownHostException) {
						logout();
					}
				}

				@Override
				public void onSuccess(BaseInfo base) {
				}
			});
		}
	}

	/**
	 * 设置显示网络状态
	 */
	public void setNetBarState(boolean state) {
		isnet = state;
		main_fragment.OpenNetBar(isnet);
	}

	public void handleStatus(MqttService.ConnectionStatus status, String reason) {
		Ulog.i(TAG, "ConnectionStatus:" + status + ",reason:" + reason);
		// Only a disconnect with an unknown reason restarts the service; other statuses are just
		// logged.
		if (status == MqttService.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON) {
			Ulog.i(TAG, "ConnectionStatus:restart");
			MqttServiceDelegate.startService(this);
		}
	}

	public void handleMessage(String topic, byte[] payload) {
		// Messages are dropped while no user is loaded.
		if (MApplication.self.userinfo != null) {
			// Payload bytes are decoded with the platform default charset.
			String message = new String(payload);
			if ("public/touch".equals(topic)) {// 长按 圈加好友
				msgManager.doLongTouchMessage(message);
			} else if ("public/shake".equals(topic)) {// 摇一摇
				msgManager.doShakeMessage(message);
			} else {
				// On any other topic the text "1" means there is new data to fetch; anything else
				// is parsed as a JSON object holding deviceno, uid and clienttype.
				if ("1".equals(message)) {
					msgManager.getMessageData();
				} else {
					// 判断是否同一手机,不同手机显示拒绝登陆
					try {
						// A parse error or a missing key ends in the empty catch, and the message
						// is ignored.
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) new JSONDeserializer<>().deserialize(message.toString());
						String str_device = SystemUtil.getMobileIMEIString(this);
						// Acts only while a login name is stored, the sending device differs from
						// this device's IMEI string and the uid is the current user's; clearing
						// login_name means a second such message does nothing.
						if (!"".equals(mApp.sp.getString("login_name", ""))) {
							if (!str_device.equals(map.get("deviceno"))) {
								if (mApp.userinfo.getUid().equals(map.get("uid").toString())) {
									// The user leaves both own and group topics before
									// RejectDialog shows which client type took over.
									MessageManager.instance(mApp).unsubcribeMySelf();
									MessageManager.instance(mApp).unsubcribeGroup();
									mApp.sp.edit().putString("login_name", "").commit();
									Intent intent = new Intent();
									intent.setClass(this, RejectDialog.class);
									intent.putExtra("device", map.get("clienttype").toString());
									startActivity(intent);
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void bindMessageReceiver() {
		msgReceiver = new MqttServiceDelegate.MessageReceiver();
		msgReceiver.registerHandler(this);
		// The handler is attached before the receiver is registered; unbindMessageReceiver
		// reverses both steps and nulls the field, so a second unbind does nothing.
		registerReceiver(msgReceiver, new IntentFilter("net.miralio.frame.service.mqtt.MSGRECVD"));
	}

	private void unbindMessageReceiver() {
		if (msgReceiver != null) {
			msgReceiver.unregisterHandler(this);
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
	}

	private void bindStatusReceiver() {
		statusReceiver = new MqttServiceDelegate.StatusReceiver();
		statusReceiver.registerHandler(this);
		registerReceiver(statusReceiver, new IntentFilter("net.miralio.frame.service.mqtt.STATUS"));
	}

	private void bindNetConReceiver() {
		connetReceiver = new NetUtil.ConnectivityChangeReceiver();
		NetUtil.registerReceiver(this, connetReceiver);
	}

	private void unbindNetConReceiver() {
		if (connetReceiver != null) {
			NetUtil.unregisterReceiver(this, connetReceiver);
			connetReceiver = null;
		}
	}

	private void unbindStatusReceiver() {
		if (statusReceiver != null) {
			statusReceiver.unregisterHandler(this);
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b_return = true;
		// Back closes an open left panel first, then an open right panel, and only then sends the
		// task to the background.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (main_view.isLeftOpen()) {
				main_view.closeLeftAnimation();
			} else if (main_view.isRightOpen()) {
				main_view.closeRightAnimation();
			} else {
				// Keeps the activity alive instead of finishing it; returning true marks the key
				// as handled.
				moveTaskToBack(true);
			}
		} else {
			b_return = super.onKeyDown(keyCode, event);
		}
		return b_return;
	}

	/**
	 * Each unbind checks its field for null, so a second call does nothing.
	 */
	public void quitSystem() {
		unbindMessageReceiver();
		unbindStatusReceiver();
		unbindNetConReceiver();
	}

	@Override
	protected void onDestroy() {
		quitSystem();
		super.onDestroy();
		// self is cleared after super.onDestroy, so static callers see null once the activity is
		// gone.
		self = null;
		AppManager.getAppManager().finishActivity(this);
	}

	class HeadImageOnListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// A user without a card goes to card editing; otherwise to the card view.
			if ("0".equals(mApp.userinfo.getIscreatecard())) {
				Intent card_intent = new Intent();
				card_intent.setClass(MainActivity.this, CardEditActivity.class);
				startActivity(card_intent);
			} else {
				Intent card_intent = new Intent();
				card_intent.setClass(MainActivity.this, MyCardInfoActivity.class);
				startActivity(card_intent);
			}
		}
	}

	class LeftListItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Positions follow left_icons and the string array: 0 user info, 1 shake, 2 settings;
			// other positions do nothing.
			switch (position) {
			case 0:
				Intent user_intent = new Intent();
				user_intent.setClass(MainActivity.this, UserInfoActivity.class);
				startActivity(user_intent);
				break;
			case 1:
				MobclickAgent.onEvent(MainActivity.this, "kq_shake");
				Intent shake_intent = new Intent();
				shake_intent.setClass(MainActivity.this, ShakeActivity.class);
				startActivity(shake_intent);
				break;
			case 2:
				MobclickAgent.onEvent(MainActivity.this, "kq_set");
				Intent setting_intent = new Intent();
				setting_intent.setClass(MainActivity.this, SettingActivity.class);
				startActivity(setting_intent);
				break;
			}
		}
	}

	/**
	 * Pages come straight from the list passed in, so a page index equals its list index.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentsList;

		@SuppressWarnings("unused")
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			fragmentsList = fragments;
		}

		public int getCount() {
			return fragmentsList.size();
		}

		public Fragment getItem(int arg0) {
			return fragmentsList.get(arg0);
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
			// Each scroll state change lets the group fragment update its side bar, when that
			// fragment exists.
			if (GroupFragment.self != null) {
				GroupFragment.self.setSideBarVisible();
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Slides the cursor from the old tab's offset, held in currIndex, to the new one: from tab
		 * 1 to tab 3 on a 720 px screen with a 60 px cursor it moves from 180 to 540 px.
		 */
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
				}
				break;
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, three, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
				}
				break;
			}
			currIndex = position;
			// fillAfter keeps the cursor at its end point once the 300 ms slide finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor_img.startAnimation(animation);
			setSelectLayout(position);
			// The last page sets main_view's end flag and page 0 its start flag; middle pages
			// clear only the start flag.
			if (position == (list_fragment.size() - 1)) {
				main_view.setPagerEnd(true);
			} else if (position == 0) {
				main_view.setPagerStart(true);
			} else {
				main_view.setPagerStart(false);
			}
			if (GroupFragment.self != null) {
				GroupFragment.self.setSideBarVisible();
			}
		}
	}

	class BottomOnListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// When the page changes, setCurrentItem also fires onPageSelected, which moves the
			// cursor and the tab highlight; the flags set here match what it sets.
			switch (arg0.getId()) {
			case R.id.main_middle_bottom_layout1:
				pager.setCurrentItem(0, true);
				main_view.setPagerStart(true);
				break;
			case R.id.main_middle_bottom_layout2:
				pager.setCurrentItem(1, true);
				main_view.setPagerStart(false);
				break;
			case R.id.main_middle_bottom_layout3:
				pager.setCurrentItem(2, true);
				main_view.setPagerStart(false);
				break;
			case R.id.main_middle_bottom_layout4:
				pager.setCurrentItem(3, true);
				main_view.setPagerEnd(true);
				break;
			}
		}
	}

	class RightListItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// position indexes list_tag directly, since RightAdapter shows the tags in list order.
			setRightSearch(list_tag.get(position).getName());
		}

	}

	class MyAdapter extends BaseAdapter {

		private String[] str_content;
		private int[] imgs;
		private String type;

		public MyAdapter(String[] strs, int[] imgs) {
			str_content = strs;
			this.imgs = imgs;
		}

		public int getCount() {
			return str_content.length;
		}

		public Object getItem(int arg0) {
			return str_content[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Rows are reused through the ViewHolder kept in the view's tag; any exception while
		 * filling a row is ignored and the row is returned as it is.
		 */
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_left_listitem, null);
				vh.warn_txt = (TextView) convertView.findViewById(R.id.main_left_listitem_warn_txt);
				vh.img = (ImageView) convertView.findViewById(R.id.main_left_listitem_img);
				vh.txt = (TextView) convertView.findViewById(R.id.main_left_listitem_txt);
				vh.warn_img = (ImageView) convertView.findViewById(R.id.main_left_listitem_warn_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			try {
				vh.txt.setText(str_content[position].toString());
				vh.img.setBackgroundResource(imgs[position]);
				// Row 2 shows the update text only once checkVersion has stored a non-empty server
				// version and version_util reports an update for it.
				if (position == 2 && !"".equals(mApp.serVersion) && version_util.isUpdate(mApp.serVersion)) {
					vh.warn_txt.setVisibility(View.VISIBLE);
				} else {
					vh.warn_txt.setVisibility(View.GONE);
				}
				// Row 0 shows the warning image while the user has no card.
				if (position == 0 && "0".equals(mApp.userinfo.getIscreatecard())) {
					vh.warn_img.setVisibility(View.VISIBLE);
				} else {
					vh.warn_img.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			return convertView;
		}

	}

	class RightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_tag.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list_tag.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_right_listitem, null);
				// Only new cells get right_params; reused cells keep it, so every cell has the
				// size set in intRightLayout.
				convertView.setLayoutParams(right_params);
				vh.img = (ImageView) convertView.findViewById(R.id.main_left_listitem_img);
				vh.txt = (TextView) convertView.findViewById(R.id.main_left_listitem_txt);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			try {
				TagInfo tag = list_tag.get(position);
				vh.txt.setText(tag.getName());
				// The icon is chosen by the tag's tid through TagUtil.
				vh.img.setBackgroundResource(TagUtil.getTradeImgByTid(tag.getTid()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * RightAdapter's own holder with only the image and text, separate from the four-field
		 * ViewHolder that MyAdapter uses.
		 */
		class ViewHolder {
			ImageView img;
			TextView txt;
		}
	}

	/**
	 * Holder for MyAdapter rows: the text, icon and both warning views.
	 */
	class ViewHolder {
		TextView warn_txt;
		ImageView img;
		TextView txt;
		ImageView warn_img;
	}

	/**
	 * 获取未读信息总数
	 */
	public void getMsgUnreadCount() {
		// The count is read on the calling thread; only the view updates are posted to the UI
		// thread, so callers may be off it.
		final int unreadCount = GroupChatServeicesImpl.getInstance(MApplication.self).getMsgUnreadCount();

		runOnUiThread(new Runnable() {// 更新ui
					@Override
					public void run() {
						if (sysInfoCount_tv != null) {
							// A count of 0 hides the badge and shows the plain title; 1 to 99 show
							// the number, such as "信息(5)"; above 99 both show "99+".
							if (unreadCount == 0) {
								sysInfoCount_tv.setVisibility(View.INVISIBLE);
							} else {
								if (unreadCount > 99) {
									sysInfoCount_tv.setText("99+");
								} else {
									sysInfoCount_tv.setText(unreadCount + "");
								}
								sysInfoCount_tv.setVisibility(View.VISIBLE);
							}
						}
						if (InfoFragment.self != null) {
							if (InfoFragment.self.mHeadTitle != null) {
								if (unreadCount == 0) {
									InfoFragment.self.mHeadTitle.setText("信息");
								} else {
									if (unreadCount > 99) {
										InfoFragment.self.mHeadTitle.setText("信息(99+)");
									} else {
										InfoFragment.self.mHeadTitle.setText("信息(" + unreadCount + ")");
									}
								}
							}
						}
					}
				});
	}

	/**
	 * 公司缓存
	 */
	public void getCompanyVersion() {
		try {
			// Maps each company cid to its local version, overwriting earlier entries; any
			// exception, such as a null list, is only printed.
			List<CompanyInfo> clist = CompanyServicesImpl.getInstance(mApp).getLocalList();
			Iterator<CompanyInfo> itr = clist.iterator();
			while (itr.hasNext()) {
				CompanyInfo info = itr.next();
				mApp.companyVersionMap.put(info.getCid(), info.getVersion());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 圈子缓存
	 */
	public void getGroupVersion() {
		try {
			// Same as getCompanyVersion for groups, keyed by gid.
			List<GroupInfo> list = GroupServicesImpl.getInstance(mApp).getGroupListLocal();
			Iterator<GroupInfo> itr = list.iterator();
			while (itr.hasNext()) {
				GroupInfo info = itr.next();
				mApp.groupVersionMap.put(info.getGid(), info.getVersion());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 朋友缓存
	 */
	public void getFriendVersion() {
		try {
			// Same again for friends, keyed by fuid.
			List<FriendInfo> list = FriendServicesImpl.getInstance(mApp).getFrientListLocal();
			Iterator<FriendInfo> itr = list.iterator();
			while (itr.hasNext()) {
				FriendInfo info = itr.next();
				mApp.friendVersionMap.put(info.getFuid(), info.getVersion());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 团队本地缓存 暂时不用 默认1
	 */
	public void getTeamVersion() {
		try {
			List<TeamInfo> list = TeamServicesImpl.getInstance(mApp).getTeamListByLocal();
			Iterator<TeamInfo> itr = list.iterator();
			while (itr.hasNext()) {
				TeamInfo info = itr.next();
				// Every team is recorded with version "1" whatever its stored version.
				mApp.teamVersionMap.put(info.getCid(), "1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

/*
 * Builds a chat screen's bottom input area, with text entry, hold-to-record voice, paged emoji
 * grids and an attachment grid, and leaves the actual sending to subclasses through empty hook
 * methods. Sizes are computed once in onCreate from the application's screen width and then
 * applied to the panels and grid cells in onCreateView. Panel switching runs through
 * changeChatBottomVisible, which records the shown panel in mChatBottomType and slides panels in
 * and out by mMoreHeight. Voice recording is driven by a touch listener and a once-a-second
 * countdown runnable that share isSend, time and voiceTimeSize. Results from the picker, camera,
 * crop, card and location activities come back in onActivityResult, with mNewPath carrying the
 * image path between those steps and across instance-state saves.
 */
package net.miralio.view.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.FaceUtil;
import net.miralio.utils.FileTools;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.utils.VoiceTools;
import net.miralio.view.group.CardFriendSelectActivity;

/**
 * 聊天基础页，子类重写需要的聊天功能就可以了
 * 
 */
public class BaseChatFragment extends Fragment implements OnClickListener {
	private static final String TAG = "BaseChatFragment";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * REQUEST_CODE_FORWARD is protected so subclasses can use it, while the rest are only handled
	 * here.
	 */
	private static final int REQUEST_CODE_PHOTO = 2000;
	private static final int REQUEST_CODE_CINMEA = 2001;
	private static final int REQUEST_CODE_FILE = 2002;
	private static final int REQUEST_CODE_LOCATION = 2003;
	private static final int REQUEST_CODE_SHARECARD = 2004;
	protected static final int REQUEST_CODE_FORWARD = 2005;
	private static final int REQUEST_CODE_CUTIMAGE = 2006;

	/**
	 * Panel identifiers stored in mChatBottomType and passed to changeChatBottomVisible; the
	 * business-menu value has no branch of its own there, so it only updates the stored type.
	 */
	protected static final int CHAT_BOTTOM_BUSINESSMENU = 1000;// 底部智能菜单
	protected static final int CHAT_BOTTOM_ENTERTEXT = 1001;// 底部普通对话栏
	protected static final int CHAT_BOTTOM_ENTERVOICE = 1002;// 底部语音对话栏
	protected static final int CHAT_BOTTOM_ENTERFACE = 1003;// 底部表情对话栏
	protected static final int CHAT_BOTTOM_ENTERMORE = 1004;// 底部更多对话栏

	/**
	 * Values a subclass receives as the which argument of sendFile; this class passes
	 * SEND_FILE_IMAGE with a file and SEND_FILE_LOCATION with a null file.
	 */
	protected static final int SEND_FILE_IMAGE = 3000;// 发送文件,图片类
	protected static final int SEND_FILE_FILE = 3001;// 发送文件，其他文件类
	protected static final int SEND_FILE_LOCATION = 3002;// 发送文件，位置信息
	protected static final int SEND_FILE_VOICE = 3003;// 发送文件，语音类
	protected static final int SEND_FILE_CARD = 3004;// 发送文件，名片类

	private MApplication mApp;
	protected View view;
	protected LayoutInflater inflater;
	protected LinearLayout loadingLayout;

	/**
	 * Starts as the plain text bar, so the first panel change goes through the text branch of
	 * changeChatBottomVisible.
	 */
	protected int mChatBottomType = CHAT_BOTTOM_ENTERTEXT;

	protected ListView mChatMsgListLv;
	protected ImageButton mHeadLeftBtn, mHeadRightBtn;
	protected TextView mHeadTitle;

	protected Sensor mSensor;// 距离感应器
	protected SensorManager mSensorManager;
	protected AudioManager audio;//音频大小控制器

	/**
	 * Path of the image being captured or cropped; it is set before the camera or crop activity
	 * starts and read when the result arrives, and is written to the saved state so it is still
	 * known if the fragment is recreated in between.
	 */
	private String mNewPath;
	/**
	 * Page indicator dots for the emoji pager, in page order, so index i in this list belongs to
	 * page i.
	 */
	private ArrayList<ImageButton> imgVies;
	private List<View> pageViews;// 表情分页视图

	protected LinearLayout mIsFriendLayout;
	protected TextView mIsFriend_Tv;
	protected Button mIsFriend_Btn;

	// 底部信息
	private GridView mBottomMoreGv;
	private LinearLayout mMoreLayout;
	private LinearLayout mFaceLayout;
	private LinearLayout mMoreBttomLayout;
	private ViewPager mFaceViewpaper;// 表情发送框
	protected ImageButton mVoiceBtn;// 切换到语音按钮
	protected ImageButton mMoreBtn;// 切换到更多对话按钮
	protected ImageButton mChangeMenuBtn;// 切换到菜单按钮
	protected EditText mMsgEdit;// 输入框
	protected ImageButton mRecordVoiceBtn;// 语音按钮

	private LinearLayout mBusinessMenuLayout;// 底部智能菜单
	private LinearLayout mEnterVoiceLayout;// 底部语音对话框
	private LinearLayout mEnterTextLayout;// 底部普通对话框

	/**
	 * Grid cell and icon sizes in pixels, filled by initSize in onCreate and read when the grids
	 * build their cells, so they must be set before onCreateView runs.
	 */
	private int height_more_item;
	private int height_more_image;
	private int width_more_item;
	private int width_more_image;

	private int width_face_item;
	private int height_face_item;
	private int width_face_image;
	private int height_face_image;
	protected Button mSendBtn;

	private LinearLayout mTitleLayout;
	private Drawable mEnterVoice, mEnterTxt;
	/**
	 * Height of the bottom panels and also the distance the slide animations travel, so a panel
	 * moves fully out of view; after initSize it equals twice height_more_item.
	 */
	private int mMoreHeight;

	/**
	 * Labels for the attachment grid cells; index 0 to 4 match the click branches in
	 * loadMoreBottomLayout and the icons in MoreBottomAdapter, and the empty last entry is a blank
	 * filler cell.
	 */
	private String[] descList = { "表情", "图片", "名片", "拍照", "位置", "" };

	/**
	 * Default zoom, matching the default read back from the location result; jingdu, weidu and
	 * address hold the last location result for subclasses to send.
	 */
	protected float zoom = 16;
	protected String mFuids = "";
	protected String mNames = "";
	protected double jingdu;
	protected double weidu;
	protected String address;

	//自动播放开关
	protected boolean isAutoPlayVoiceMsg=false;
	//自动发送开关
	protected boolean isAutoSendVoiceMsg=false;

	// 语音录制
	private boolean isSend;
	/**
	 * Value returned by vTools.startRecording; it names the recording file as time + ".amr" and is
	 * also used as the start of the elapsed-time check in milliseconds.
	 */
	long time;
	/**
	 * Seconds left before recording stops by itself; reset to 60 each time the recorder popup is
	 * shown and counted down by runnable.
	 */
	private int voiceTimeSize = 60;
	/**
	 * Popup shown while recording is in progress.
	 */
	private PopupWindow pop1 = null;
	public VoiceTools vTools;
	TextView voiceSizeView;// 语音时长
	private ImageView imageView1;// 录制动画
	Button voiceSendBtn; // 发送语音文件
	Button voiceCancelBtn; // 取消发送语音文件
	private PopupWindow voicePop;
	protected TextView mContentView;
	ImageView voicePalyBtn; // 播放语音文件
	private TextView voiceText;
	/**
	 * Record button handler: press starts recording, release stops it and either sends or deletes
	 * the file, and dragging outside the button toggles whether release will send.
	 */
	View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Fetched on every touch event because both the press and release branches vibrate.
			final Vibrator vib = (Vibrator) getActivity()
					.getSystemService(Context.VIBRATOR_SERVICE);//震动
			switch (event.getAction()) {
			// Pressing marks the recording as one to send unless the finger later moves off the
			// button.
			case MotionEvent.ACTION_DOWN:
				mRecordVoiceBtn
						.setBackgroundResource(R.drawable.info_basechat_enter_voice_press);
				isSend = true;
				// The thread only posts to the input box, so showing the popup and starting the
				// recorder run on the UI thread after the current touch event returns.
				new Thread() {
					@Override
					public void run() {
						mMsgEdit.post(new Runnable() {
							@Override
							public void run() {
								showVoiceRecoderLayout();
								// Passing the previous time in and storing the result keeps the
								// new file name and the start timestamp in one field.
								time = vTools.startRecording(time);
								vib.vibrate(30);// 震动
							}
						});
					}
				}.start();

				break;
			// Cancel falls through to the release branch with isSend cleared, so a cancelled
			// gesture stops the recorder and deletes the file instead of sending it.
			case MotionEvent.ACTION_CANCEL:
				isSend = false;
			case MotionEvent.ACTION_UP:
				mRecordVoiceBtn
						.setBackgroundResource(R.drawable.info_basechat_enter_voice);

				// When the countdown has already reached zero, runnable has stopped and handled
				// the recording, so release does not stop it a second time.
				if (voiceTimeSize > 0) {
					// isSend is copied here because it is reset below before the posted code runs.
					final boolean send = isSend;
					new Thread() {
						public void run() {
							mMsgEdit.post(new Runnable() {
								@Override
								public void run() {
									// Stops the countdown so it cannot fire again after this
									// release.
									voiceText
											.removeCallbacks(BaseChatFragment.this.runnable);
									dismissVoiceRecoderLayout();
									vTools.stopRecording();
									vib.vibrate(30);// 震动
									// Elapsed time in milliseconds since recording began; for
									// example, a release 2500 ms after the start gives a length of
									// 2 seconds, as the int cast truncates before the division.
									long nowTime = System.currentTimeMillis()
											- time;
									// Recordings shorter than one second, cancelled ones, or ones
									// with no start time are deleted instead of sent.
									if (send && nowTime >= 1000 && time != 0) {
										// 保存到数据库，发送到服务器
										sendVoiceFile(time,
												(int) nowTime / 1000);
									} else {
										deleteVoiceFile(time);
									}
								}
							});
						}
					}.start();
				}
				isSend = false;
				break;
			// Moving left of or above the button (negative local coordinates) arms
			// cancel-on-release; moving back clears it; only these two edges are checked.
			case MotionEvent.ACTION_MOVE:
				if (event.getX() < 0 || event.getY() < 0) {
					isSend = false;
				} else {
					isSend = true;
				}
				break;
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still runs.
			return false;
		}
	};
	/**
	 * Countdown that ticks once a second while recording; at zero it ends the recording itself
	 * with the same send-or-delete rule as a release, otherwise it reschedules itself on
	 * voiceText.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			voiceTimeSize--;
			voiceText.setText(voiceTimeSize + "s");
			// With voiceTimeSize starting at 60, this branch is reached on the sixtieth tick,
			// about 60 seconds after the popup appears.
			if (voiceTimeSize <= 0) {
				dismissVoiceRecoderLayout();
				vTools.stopRecording();
				Vibrator vib = (Vibrator) getActivity().getSystemService(
						Context.VIBRATOR_SERVICE);// 震动
				vib.vibrate(30);// 震动
				long nowTime = System.currentTimeMillis() - time;
				// Here isSend is read directly, so a finger dragged off the button at that moment
				// makes the recording be deleted.
				if (isSend && nowTime >= 1000 && time != 0) {
					sendVoiceFile(time, (int) nowTime / 1000);
				} else {
					deleteVoiceFile(time);
				}
				voiceText.removeCallbacks(this);
			} else {
				// Rescheduling only happens while time remains, so the chain stops by itself at
				// zero.
				voiceText.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Gets the system services and the application object, then computes sizes; mApp must be
	 * assigned before initSize because every size is derived from mApp.screenW.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera or crop output path saved by onSaveInstanceState, so a result that
		// arrives after recreation still knows where the image is.
		if (savedInstanceState != null) {
			mNewPath = savedInstanceState.getString("mNewPath");
		}
		audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		// Proximity sensor handle kept for subclasses; this class does not register a listener for
		// it.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mApp = (MApplication) getActivity().getApplication();
		initSize();
	}

	/**
	 * Inflates the chat layout, looks up its views, wires click and touch handlers and builds the
	 * bottom panels; the sizing fields from onCreate must already be set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStates) {
		this.inflater = inflater;
		// Inflated with no parent; the returned view is kept in the view field and reused by
		// loadFaceLayout to find the indicator dots.
		view = inflater.inflate(R.layout.base_chat_layout, null);

		mChatMsgListLv = (ListView) view.findViewById(R.id.chat_msg_list_lv);
		mSendBtn = (Button) view.findViewById(R.id.info_chat_send_btn);

		mMoreBtn = (ImageButton) view.findViewById(R.id.info_basechat_more_btn);
		mVoiceBtn = (ImageButton) view
				.findViewById(R.id.info_basechat_voice_btn);
		mChangeMenuBtn = (ImageButton) view
				.findViewById(R.id.info_basechat_menu_change_btn);
		mRecordVoiceBtn = (ImageButton) view
				.findViewById(R.id.info_chat_record_void_btn);// 声音录制按钮
		mMsgEdit = (EditText) view.findViewById(R.id.info_basechat_inputedit_et);
		mHeadTitle = (TextView) view.findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) view
				.findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) view
				.findViewById(R.id.common_title_imageBtn);

		mMoreLayout = (LinearLayout) view
				.findViewById(R.id.info_basechat_bottom_layout);
		mFaceViewpaper = (ViewPager) view
				.findViewById(R.id.info_basechat_face_viewpaper);
		mFaceLayout = (LinearLayout) view.findViewById(R.id.info_chat_face_layout);
		mMoreBttomLayout = (LinearLayout) view
				.findViewById(R.id.info_chat_more_bottom_layout);
		mEnterTextLayout = (LinearLayout) view
				.findViewById(R.id.info_basechat_enter_text_layout);
		mEnterVoiceLayout = (LinearLayout) view
				.findViewById(R.id.info_basechat_voice_layout);
		mBusinessMenuLayout = (LinearLayout) view
				.findViewById(R.id.info_basechat_business_menu_layout);// 智能菜单

		// 是否是好友
		mIsFriendLayout = (LinearLayout) view
				.findViewById(R.id.info_bastchat_isfriend_layout);
		mIsFriend_Tv = (TextView) view
				.findViewById(R.id.info_bastchat_isfriend_tv);
		mIsFriend_Btn = (Button) view
				.findViewById(R.id.info_basechat_isfriend_btn);

		mBottomMoreGv = (GridView) view
				.findViewById(R.id.info_chat_bottom_more_gv);

		mTitleLayout = (LinearLayout) view
				.findViewById(R.id.info_basechat_title_layout);

		mEnterTxt = getResources().getDrawable(
				R.drawable.info_chat_enter_txt_btn_bg);
		mEnterVoice = getResources().getDrawable(
				R.drawable.info_chat_voice_btn_bg);

		// 添加点击事件
		mHeadLeftBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mVoiceBtn.setOnClickListener(this);
		mChangeMenuBtn.setOnClickListener(this);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_more_bg);
		mTitleLayout.setVisibility(View.GONE);

		// Needs the inflater field, which is assigned at the top of this method.
		loadLoadingLayout();

		// Touching the message list hides the keyboard on finger down; returning false lets the
		// list still scroll and handle clicks.
		mChatMsgListLv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getWindow()
							.getDecorView().getWindowToken(), 0);
				}
				return false;
			}
		});
		// Order matters here: the panel heights must be applied before the emoji pager is sized,
		// and loadFaceLayout reads view and the face sizes set in initSize.
		loadMoreBottomLayout();
		initBottomLayoutHeight();
		loadFaceLayout(mApp.screenW, mMoreHeight);
		return view;
	}

	private void initView() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A new VoiceTools is created on each resume before recording can start, because the record
	 * button's listener uses vTools.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Keeps mNewPath across recreation while the camera or crop activity is in front.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mNewPath", mNewPath);
	}

	/**
	 * Stops any playback before the fragment goes away; vTools is set in onResume, which runs
	 * before destruction in the normal lifecycle.
	 */
	public void onDestroy() {
		vTools.stopPlay();
		super.onDestroy();
	}

	// 加载等待对话框
	private void loadLoadingLayout() {
		// Inflated with no parent and kept in loadingLayout for subclasses to attach.
		loadingLayout = (LinearLayout) inflater.inflate(
				R.layout.info_chat_load_layout, null, false);
	}

	/**
	 * Creates the voice helper and attaches the record button listener, which both rely on the new
	 * vTools.
	 */
	private void initData() {
		this.vTools = new VoiceTools(mApp);
		mRecordVoiceBtn.setOnTouchListener(voiceTouchListener);
	}

	/**
	 * Derives all grid sizes from screen width; for example, with screenW 720 the attachment icon
	 * is 720/3*3/4 = 180 capped to 90, and if dip2px(35) gave 70 a cell is 160 high and
	 * mMoreHeight is 320.
	 */
	private void initSize() {

		// This first value is replaced below once the grid cell height is known.
		mMoreHeight = mApp.screenW * 5 / 12;

		width_more_item = mApp.screenW / 3;
		width_more_image = width_more_item * 3 / 4;
		if (width_more_image > 90) {
			width_more_image = 90;
		}
		height_more_image = width_more_image;
		height_more_item = height_more_image
				+ ViewUtil.dip2px(getActivity(), 35);

		// Emoji cells take a sixth of the width; their height is two attachment rows minus a
		// margin, split into three rows, so with height_more_item 160 and a margin of 30 pixels it
		// is (320 - 30) / 3 = 96.
		width_face_item = mApp.screenW / 6;
		height_face_item = (height_more_item * 2 - ViewUtil.dip2px(
				getActivity(), 15)) / 3;
		// Emoji icons are three quarters of the cell width, capped at 75 pixels, and square.
		width_face_image = width_face_item * 3 / 4;
		if (width_face_image > 75) {
			width_face_image = 75;
		}

		height_face_image = width_face_image;
		// Setting mMoreHeight to two attachment rows makes the emoji pages (three face rows) and
		// the attachment grid fit the same panel height.
		mMoreHeight = height_more_item * 2;// 确保两个高度相同

		InputMethodManager systemService = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	/**
	 * 录制提示，语音录制
	 */
	private void showVoiceRecoderLayout() {
		// Builds the recording popup with its animation and countdown text, shows it centred over
		// the window, and starts the countdown.
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.info_chat_voice_record_layout, null);
		imageView1 = (ImageView) view.findViewById(R.id.more_update_probar);
		voiceText = (TextView) view.findViewById(R.id.more_update_protext);
		// Each new recording gets the full 60 seconds again.
		voiceTimeSize = 60;
		voiceText.setText(voiceTimeSize + "s");
        // The input bar's height is used both as padding around the popup content and as the
        // upward offset from the centre.
        int height = ((View)mMsgEdit.getParent()).getHeight();
        pop1 = new PopupWindow(view, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
        view.setPadding(height, height, height, height);
        pop1.setAnimationStyle(R.style.popmenuAnimationPreview);
        pop1.setTouchable(true);
        pop1.setFocusable(false);
        pop1.setBackgroundDrawable(new BitmapDrawable(mApp.resources));
    	// Shown on the window's decor view, so the popup does not depend on any particular child
    	// view being laid out.
    	pop1.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, -height);
    	// The frame animation is started in a posted runnable so it begins after the popup has
    	// been attached and laid out.
    	mMsgEdit.post(new Runnable() {
            @Override
            public void run() {
                if (null != imageView1) {
                    imageView1.setBackgroundResource(R.anim.voice_speak);
                    AnimationDrawable mSpalshDrawable = (AnimationDrawable) (imageView1)
                            .getBackground();
                    mSpalshDrawable.start();
                }
            }
        });
        // Schedules the first tick one second from now.
        updateVoiceReTextView();
		
	}

	/**
	 * Skips scheduling when the popup text view has not been created yet.
	 */
	private void updateVoiceReTextView() {
		if (voiceText != null) {
			voiceText.postDelayed(this.runnable, 1000);
		}
	}

	/**
	 * Dismisses the popup and stops its frame animation; does nothing if the popup is missing or
	 * already closed, so calling it twice is harmless.
	 */
	private void dismissVoiceRecoderLayout() {
		if (pop1 != null && pop1.isShowing()) {
			pop1.dismiss();
			AnimationDrawable mSpalshDrawable = (AnimationDrawable) (imageView1)
                    .getBackground();
			if ( mSpalshDrawable!=null && mSpalshDrawable.isRunning()) {
				mSpalshDrawable.stop();
			}

		}
	}

	/**
	 * 删除语音文件
	 */
	private void deleteVoiceFile(final long time) {
		// Deletion runs on a background thread so the file system call is kept off the UI thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Rebuilds the same name used for recording, time + ".amr", through FileTools.
				File file = new File(FileTools.getFilePath(time + ".amr"));
				file.delete();
				try {
					Thread.sleep(1000);
					mMsgEdit.post(new Runnable() {
						public void run() {
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * 显示语音选择按钮
	 */
	private void showVoiceBtnLayout(final long time, final int shijian) {
		View view = inflater.inflate(R.layout.info_chat_voice_btn_layout, null);
		voicePop = new PopupWindow(view, mChatMsgListLv.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		voicePop.setTouchable(true);
        mMsgEdit.post(new Runnable() {
            @Override
            public void run() {
        		voicePop.showAtLocation( getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0,((View) mMoreBtn.getParent()).getHeight()+ViewUtil.dip2px(mApp, 5));;                
            }
        });
		voicePalyBtn = (ImageView) view.findViewById(R.id.chat_voice_playbtn);
		voiceSizeView = (TextView) view.findViewById(R.id.chat_voice_playbtn_size);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chat_voice_autosend_checkbox);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	saveAutoSendVoice(isChecked);
            }
        });
		voiceSizeView.setText(shijian + "s");
		voicePalyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voicePalyBtn.setImageResource(R.anim.voice_anim_left);
				final AnimationDrawable mSpalshDrawable = (AnimationDrawable) voicePalyBtn
						.getDrawable();
				BaseChatFragment.this.vTools.startPlaying(FileTools
						.getFilePath(time + ".amr"), 0,
						new VoiceTools.CallBack() {
							@Override
							public void playEnd(int result) {
								if (mSpalshDrawable!=null && mSpalshDrawable.isRunning()) {
									mSpalshDrawable.stop();
									voicePalyBtn
											.setImageResource(R.drawable.voice_other_normal);
								}
							}
						}, mSpalshDrawable);
			}
		});
		voiceSendBtn = (Button) view.findViewById(R.id.chat_voice_msgbtn);
		voiceSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseChatFragment.this.vTools.stopPlay1();
				voicePop.dismiss();
				sendVoiceFile(time, shijian);
				voiceText
						.removeCallbacks(BaseChatFragment.this.runnable);
				checkBox.isChecked();
			}
		});
		voiceCancelBtn = (Button) view.findViewById(R.id.chat_voice_cancelbtn);
		voiceCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseChatFragment.this.vTools.stopPlay1();
				voicePop.dismiss();
				deleteVoiceFile(time);
				if(checkBox.isChecked()){
					saveAutoSendVoice(false);
					checkBox.setChecked(false);
				}
			}
		});
		voiceCancelBtn.post(new Runnable() {
			@Override
			public void run() {
				voicePalyBtn.setImageResource(R.anim.voice_anim_left);
				final AnimationDrawable mSpalshDrawable = (AnimationDrawable) voicePalyBtn
						.getDrawable();
				BaseChatFragment.this.vTools.startPlaying(FileTools
						.getFilePath(time + ".amr"), 0,
						new VoiceTools.CallBack() {
							@Override
							public void playEnd(int result) {
								if (mSpalshDrawable!=null && mSpalshDrawable.isRunning()) {
									mSpalshDrawable.stop();
									voicePalyBtn
											.setImageResource(R.drawable.voice_other_normal);
								}
							}
						}, mSpalshDrawable);
			}
		});
	}

	/**
	 * Each toggle button switches to its panel, or back to the text bar when that panel is already
	 * showing.
	 */
	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {

		} else if (v == mMoreBtn) {
			// For example, tapping more twice goes text to more and then more back to text.
			if (mChatBottomType == CHAT_BOTTOM_ENTERMORE) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERMORE);
			}

		} else if (v == mVoiceBtn) {
			if (mChatBottomType == CHAT_BOTTOM_ENTERVOICE) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERVOICE);
			}
		} else if (v == mChangeMenuBtn) {
			if (mChatBottomType == CHAT_BOTTOM_BUSINESSMENU) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_BUSINESSMENU);
			}
		}
	}


	// 加载表情视图
	@SuppressLint("NewApi")
	private void loadFaceLayout(final int sw, final int sh) {

		// Each page's adapter starts at f_01, f_18 or f_35 and adds the cell position to that id,
		// so the faces are taken as consecutive resource ids.
		GridView mGridViewGrid1 = new GridView(getActivity());
		mGridViewGrid1.setSelector(R.color.transparent);
		mGridViewGrid1.setNumColumns(6);
		FaceGridViewAdapter mAdapterGrid1 = new FaceGridViewAdapter(
				R.drawable.f_01, sw, sh);
		mGridViewGrid1.setAdapter(mAdapterGrid1);
		mGridViewGrid1.setOnItemClickListener(new GridOnItemClickListener(0));

		

		GridView mGridViewGrid2 = new GridView(getActivity());
		mGridViewGrid2.setSelector(R.color.transparent);
		mGridViewGrid2.setNumColumns(6);
		FaceGridViewAdapter mAdapterGrid2 = new FaceGridViewAdapter(
				R.drawable.f_18, sw, sh);
		mGridViewGrid2.setAdapter(mAdapterGrid2);
		mGridViewGrid2.setOnItemClickListener(new GridOnItemClickListener(1));

		GridView mGridViewGrid3 = new GridView(getActivity());
		mGridViewGrid3.setSelector(R.color.transparent);
		mGridViewGrid3.setNumColumns(6);
		FaceGridViewAdapter mAdapterGrid3 = new FaceGridViewAdapter(
				R.drawable.f_35, sw, sh);
		mGridViewGrid3.setAdapter(mAdapterGrid3);
		mGridViewGrid3.setOnItemClickListener(new GridOnItemClickListener(2));

		// Pages are created once and kept here; the pager adapter adds and removes these same
		// views rather than building new ones.
		pageViews = new ArrayList<View>();
		pageViews.add(mGridViewGrid1);// 表情一
		pageViews.add(mGridViewGrid2);// 表情二
		pageViews.add(mGridViewGrid3);// 表情三
		imgVies = new ArrayList<ImageButton>();
		// The three dots come from the inflated layout; the first starts selected to match page 0.
		ImageButton img = (ImageButton) view.findViewById(R.id.help_the_one);
		img.setBackgroundResource(R.drawable.dot_selected);
		imgVies.add(img);
		img = (ImageButton) view.findViewById(R.id.help_the_two);
		img.setBackgroundResource(R.drawable.dot_unselected);
		imgVies.add(img);
		img = (ImageButton) view.findViewById(R.id.help_the_three);
		img.setBackgroundResource(R.drawable.dot_unselected);
		imgVies.add(img);

		// Three face rows tall, so a page of 18 cells in six columns fits without scrolling; for
		// example 3 * 96 = 288 pixels.
		LayoutParams lap = (LayoutParams) mFaceViewpaper.getLayoutParams();
		lap.height = height_face_item * 3;
		lap.width = lap.width;
		mFaceViewpaper.setLayoutParams(lap);

		
		FaceViewPagerAdapter viewAdapter = new FaceViewPagerAdapter();
		mFaceViewpaper.setAdapter(viewAdapter);
		// On a page change the selected dot is set and the other two cleared; the loop bound 3
		// matches the three pages and dots.
		mFaceViewpaper.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				for (int i = 0; i < 3; i++) {
					if (arg0 == i) {
						mFaceViewpaper.setCurrentItem(i);
						imgVies.get(arg0).setBackgroundResource(
								R.drawable.dot_selected);
					} else {
						imgVies.get(i).setBackgroundResource(
								R.drawable.dot_unselected);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// While a finger moves on the emoji pager, InfoChatActivity.self.mViewPager is told not to
		// intercept, so horizontal swipes change emoji pages; the block is lifted on up or cancel.
		mFaceViewpaper.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					InfoChatActivity.self.mViewPager.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					InfoChatActivity.self.mViewPager.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Pager adapter over the prebuilt pageViews list; positions map directly to list indexes, and
	 * a page object is its own view.
	 */
	class FaceViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Removes the page view when the pager drops it, so it can be added again later by
		 * instantiateItem without already having a parent.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		/**
		 * Adds the stored page view to the pager and returns it as the key object checked by
		 * isViewFromObject.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}

	/**
	 * Grid adapter for one emoji page; cell positions 0 to 16 show faces from start + position,
	 * and position 17 shows the delete icon.
	 */
	private class FaceGridViewAdapter extends BaseAdapter {
		int start;
		int sw;
		int sh;

		public FaceGridViewAdapter(int start, int sw, int sh) {
			this.start = start;
			this.sw = sw;
			this.sh = sh;
		}

		@Override
		public int getCount() {
			// Fixed at 18 cells: three rows of six, the last being delete.
			int count = 18;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Sizes a new cell once when it is created and keeps its image view in a holder tag, so
		 * recycled cells reuse both the size and the lookup.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			FaceGridViewHolder holder = null;
			if (view == null) {
				holder = new FaceGridViewHolder();
				view = inflater.inflate(R.layout.info_chat_face_item, null);
				holder.imageView = (ImageView) view
						.findViewById(R.id.face_btn);
				AbsListView.LayoutParams lap = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				lap.width = width_face_item;
				lap.height = height_face_item;
				view.setLayoutParams(lap);
				LinearLayout.LayoutParams lap1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lap1.width = width_face_image;
				lap1.height = height_face_image;
				holder.imageView.setLayoutParams(lap1);

				view.setTag(holder);
			} else {
				holder = (FaceGridViewHolder) view.getTag();
			}
			// Faces are decoded only up to a fixed resource bound; a position past it, or a failed
			// decode, leaves bitmap null and the cell shows no image.
			Bitmap bitmap = null;
			try {
				// 只解码表情资源范围内的图片，最后一格是删除键
				if (position == 17 || start + position <= 2130837733) {
					if (position != 17) {
						bitmap = BitmapFactory.decodeResource(getResources(),
								start + position);
					}
				}

				if (position == 17) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.info_chat_delete_face);
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Background and image are both set on each call, so a recycled cell never keeps the
			// previous position's picture.
			holder.imageView.setBackgroundDrawable(null);
			holder.imageView.setImageBitmap(bitmap);
			return view;
		}

		class FaceGridViewHolder {
			private ImageView imageView;
		}
	}

	/**
	 * Handles taps on an emoji page; which is the page index 0, 1 or 2 and picks the base resource
	 * id, and position 17 acts as a delete key.
	 */
	class GridOnItemClickListener implements OnItemClickListener {
		private int which;

		public GridOnItemClickListener(int which) {
			this.which = which;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				String olddStr = this.which == 2?mMsgEdit.getText().toString()
						:mMsgEdit.getText().toString();
				// Text is split at the cursor: oldStr is what comes before it and lastStr what
				// comes after.
				int qqPosition = mMsgEdit.getSelectionStart();

				String oldStr = olddStr.substring(0, qqPosition);
				String lastStr = "";
				// For empty text lastStr stays empty and oldStr is also empty, so a delete tap
				// returns below with nothing changed.
				if (olddStr.length() > 0) {
					lastStr = olddStr.substring(qqPosition, olddStr.length());
				}

				// A face tap inserts a bracketed token, such as [name], at the cursor and rebuilds
				// the text through FaceUtil.showImage so tokens are drawn as images.
				if (position != 17) {
					String drawable = null;
					if (this.which == 0) {
						drawable = "["
								+ FaceUtil
										.getFaceString(R.drawable.f_01
												+ position) + "]";
					} else if (this.which == 1) {
						drawable = "["
								+ FaceUtil
										.getFaceString(R.drawable.f_18
												+ position) + "]";
					} else if (this.which == 2) {
						drawable = "["
								+ FaceUtil
										.getFaceString(R.drawable.f_35
												+ position) + "]";
					}
					// The whole text is replaced, so the cursor must be placed again afterwards.
					mMsgEdit.setText(FaceUtil.showImage(mApp, oldStr + drawable
							+ lastStr, (int) mMsgEdit.getTextSize(), null));
					// The cursor goes right after the new token; for text "hi" with the cursor at
					// 1 and a token of length L, the new length is L + 2 and the cursor goes to L
					// + 1.
					if (drawable.length() + qqPosition < (oldStr + drawable + lastStr)
							.length()) {
						mMsgEdit.setSelection(drawable.length() + qqPosition);
					} else {
						mMsgEdit.setSelection((oldStr + drawable + lastStr)
								.length());
					}
					return;
				}

				// Delete with nothing before the cursor has nothing to remove.
				if (oldStr == null || oldStr.length() <= 0) {
					return;
				}

				// When the text before the cursor ends in ']' and holds a '[', the part between
				// the last '[' and the end is checked as a face key.
				if (oldStr.lastIndexOf("]") == oldStr.length() - 1
						&& oldStr.indexOf("[") != -1) {
					// For example, "ab[x]" before the cursor gives key "x".
					String key = oldStr.substring(oldStr.lastIndexOf("[") + 1,
							oldStr.length() - 1);
					// A known key removes the whole token; with "ab[x]c" and the cursor at 5 the
					// text becomes "abc" and the cursor moves to 5 - 3 = 2.
					if (FaceUtil.getMap().containsKey(key)) {
						mMsgEdit.setText(FaceUtil.showImage(
								mApp,
								oldStr.substring(0, oldStr.lastIndexOf("["))
										+ lastStr,
								(int) mMsgEdit.getTextSize(), null));
						// The 2 accounts for the two brackets around the key.
						if (qqPosition > key.length() + 2) {
							mMsgEdit.setSelection(qqPosition - key.length() - 2);
						} else {
							mMsgEdit.setSelection(mMsgEdit.getText().length());
						}
					} else {
						// An unknown bracketed text is not treated as a face, so only the single
						// ']' before the cursor is removed.
						mMsgEdit.setText(FaceUtil.showImage(mApp, oldStr
								.substring(0, oldStr.length() - 1) + lastStr,
								(int) mMsgEdit.getTextSize(), null));
						if (qqPosition > 0) {
							mMsgEdit.setSelection(qqPosition - 1);
						}
					}
				} else {
					// Plain text: removes the one character just before the cursor and moves the
					// cursor back by one.
					mMsgEdit.setText(FaceUtil.showImage(mApp, oldStr.substring(
							0, oldStr.length() - 1) + lastStr, (int) mMsgEdit
							.getTextSize(), null));
					if (qqPosition > 0) {
						mMsgEdit.setSelection(qqPosition - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the attachment grid and maps its cells to actions: 0 opens the emoji panel, 1 image
	 * picker, 2 card picker, 3 camera, 4 location; the blank last cell does nothing.
	 */
	private void loadMoreBottomLayout() {
		MoreBottomAdapter adapter = new MoreBottomAdapter();
		mBottomMoreGv.setAdapter(adapter);
		mBottomMoreGv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					changeChatBottomVisible(CHAT_BOTTOM_ENTERFACE);
				} else if (position == 1) {
					// Image picking is skipped when FileTools reports an empty SD card path.
					if (!FileTools.getSdCardPath().equals("")) {
						Intent imageintent = new Intent(Intent.ACTION_GET_CONTENT);
						imageintent.addCategory(Intent.CATEGORY_OPENABLE);
						imageintent.setType("image/*");
						startActivityForResult(
								Intent.createChooser(imageintent, "选择图片"),
								REQUEST_CODE_PHOTO);
					}
				} else if (position == 2) {
					// Opens the friend picker in card-sending mode with no group and no filter;
					// the chosen fuids and names return in onActivityResult.
					Intent intent = new Intent();
					intent.setClass(mApp, CardFriendSelectActivity.class);
					intent.putExtra("type", "sendCard");
					intent.putExtra("groupName", "");
					intent.putExtra("FilterFuids", "");
					startActivityForResult(intent, REQUEST_CODE_SHARECARD);
				} else if (position == 3) {
					Intent localIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The capture path is chosen before launching and stored in mNewPath, since
					// the camera writes to it and the result intent is not read for the path.
					mNewPath = FileTools.getSendFilePath(new Date().getTime()
							+ ".jpg");
					// "output" is the key the camera intent reads for where to save the photo.
					localIntent.putExtra("output", Uri.fromFile(new File(mNewPath)));
					startActivityForResult(localIntent, REQUEST_CODE_CINMEA);
				} else if (position == 4) {
					Intent intent = new Intent();
					intent.setClass(mApp, LocationMapActivity.class);
					startActivityForResult(intent, REQUEST_CODE_LOCATION);
				}
			}
		});
	}

	/*
	 * 改变对话版面
	 * 
	 * @param chatBottomType //标记更新那个对话面板
	 */
	@SuppressLint("NewApi")
	protected void changeChatBottomVisible(final int chatBottomType) {
		// Switches the bottom panel: from the text bar the target panel is shown and slid up at
		// once, while from face, more or voice the current panel first slides down and the target
		// is shown when that ends; the change always hides the menu button.
		Ulog.i(TAG, "chatBottomType:" + chatBottomType);
		Ulog.i(TAG, "mChatBottomType:" + mChatBottomType);
		mChangeMenuBtn.setVisibility(View.GONE);

		// Slide-in from mMoreHeight below the final position over 200 ms, kept at the end position
		// by setFillAfter.
		final TranslateAnimation inAnimation = new TranslateAnimation(0F, 0F,
				mMoreHeight, 0F);
		inAnimation.setInterpolator(new LinearInterpolator());
		inAnimation.setDuration(200);
		inAnimation.setFillAfter(true);
		inAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// When a slide-in ends, visibility is set again for the target panel and it is brought
			// to the front, so the panel left showing matches chatBottomType even if other changes
			// happened during the animation.
			@Override
			public void onAnimationEnd(Animation animation) {
				Ulog.i("kaqi", "inAnimation");
				if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {
					Ulog.i("kaqi", "inAnimation1");
					mMoreLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mFaceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.bringChildToFront(mFaceLayout);
					Ulog.i("kaqi", "inAnimation2");
				} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.bringChildToFront(mMoreBttomLayout);
				} else if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.bringChildToFront(mEnterVoiceLayout);
				} else {
					mMoreLayout.setVisibility(View.GONE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
				}
			}
		});
		// Slide-out to mMoreHeight below; its end listener shows the target panel and starts the
		// slide-in, chaining the two animations.
		TranslateAnimation outAnimation = new TranslateAnimation(0F, 0F, 0F,
				mMoreHeight);
		outAnimation.setInterpolator(new LinearInterpolator());
		outAnimation.setDuration(200);
		outAnimation.setFillAfter(false);
		outAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// Runs after the old panel has left: a panel target is made visible and slid in, and
			// the text target hides every panel and asks for the keyboard.
			@Override
			public void onAnimationEnd(Animation animation) {

				if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {
					mFaceLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.startAnimation(inAnimation);
				} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.startAnimation(inAnimation);
				} else if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.startAnimation(inAnimation);
				} else {
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.GONE);

					InputMethodManager inputManager = (InputMethodManager) mMsgEdit
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mMsgEdit, 0);
				}
			}
		});

		// From the text bar nothing has to slide out, so the target is shown at once and slid in,
		// or for the text target everything is hidden.
		if (mChatBottomType == CHAT_BOTTOM_ENTERTEXT) {

			// The keyboard is hidden before a panel appears, since both would compete for the
			// bottom of the screen.
			if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {

				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getWindow()
						.getDecorView().getWindowToken(), 0);

				// The face panel is brought to the front because the face, more and voice panels
				// share mMoreLayout.
				mMoreLayout.bringChildToFront(mFaceLayout);
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.VISIBLE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);

				// Button backgrounds show which panel is open; the more button gets its switch
				// look only while the more panel is targeted.
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
				mFaceLayout.startAnimation(inAnimation);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {

				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getWindow()
						.getDecorView().getWindowToken(), 0);

				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.VISIBLE);
				mEnterVoiceLayout.setVisibility(View.GONE);

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
				mMoreBttomLayout.startAnimation(inAnimation);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {

				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getWindow()
						.getDecorView().getWindowToken(), 0);

				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.VISIBLE);

				mVoiceBtn
						.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
				mEnterVoiceLayout.startAnimation(inAnimation);
			} else {

				// Staying on text hides all panels and shows the keyboard for the input box.
				mMoreLayout.setVisibility(View.GONE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);

				InputMethodManager inputManager = (InputMethodManager) mMsgEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mMsgEdit, 0);

			}
		} else if (mChatBottomType == CHAT_BOTTOM_ENTERFACE) {

			// Button backgrounds for the target are set now, before the slide-out, so they change
			// at the start of the transition.
			if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else {
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}

			// The face panel is kept visible so the slide-out can be seen; its end listener then
			// shows the target. Both branches start the same animation.
			if (chatBottomType != CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.VISIBLE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				
				mFaceLayout.startAnimation(outAnimation);
			
			} else {
				mFaceLayout.startAnimation(outAnimation);
			}
		} else if (mChatBottomType == CHAT_BOTTOM_ENTERMORE) {

			// Same handling as from the face panel, with the more grid as the panel that slides
			// out.
			if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}

			if (chatBottomType != CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.VISIBLE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.startAnimation(outAnimation);
			} else {
				mMoreBttomLayout.startAnimation(outAnimation);
			}
		} else if (mChatBottomType == CHAT_BOTTOM_ENTERVOICE) {

			// Same handling as from the face panel, with the voice panel sliding out.
			if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERMORE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			} else {

				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}

			if (chatBottomType != CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.VISIBLE);

				mEnterVoiceLayout.startAnimation(outAnimation);
			} else {
				mEnterVoiceLayout.startAnimation(outAnimation);
			}
		}

		 // Stored last so every branch above compares against the panel that was showing before
		 // this call.
		 mChatBottomType = chatBottomType;
	}

	/**
	 * Acts only on successful results, routing each request to sending, cropping or a follow-up
	 * activity; the super call runs for every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO:
				// The picked image's path is looked up through the content resolver, falling back
				// to the URI's own path when there is no cursor or no data column.
				Uri uri = data.getData();  
				String photoTemp = null;
				ContentResolver cr = getActivity().getContentResolver();  
	            Cursor c = cr.query(uri, null, null, null, null);  
	            // The cursor is read at its first row and closed before moving on.
	            if(c !=null){  
	                c.moveToFirst();  
	                int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
	                photoTemp = dataIndex != -1 ? c.getString(dataIndex) : uri.getPath();
	                c.close();
	            }else{  
	                photoTemp = uri.getPath();  
	            }  
	              
	            // GIF files are sent as they are, skipping the crop step; other images are cropped
	            // into a send-folder file with the same file name.
	            if(photoTemp.endsWith(".gif")){
	            	mNewPath = photoTemp;
	            	sendFile(new File(photoTemp), SEND_FILE_IMAGE);
	            }else{
	            	mNewPath = FileTools.getSendFilePath(new File(photoTemp).getName());
					Intent cinmeaIntent = new Intent(getActivity(),InfoCutImageActivity.class);
					cinmeaIntent.putExtra("path", photoTemp);
					cinmeaIntent.putExtra("userid", mApp.userinfo.getUid());
					cinmeaIntent.putExtra("save_path", mNewPath);
					cinmeaIntent.putExtra("where", "send");
					startActivityForResult(cinmeaIntent, REQUEST_CODE_CUTIMAGE);
	            }
				break;
			case REQUEST_CODE_CINMEA:
			try {
					// The camera's output file is created if missing, then cropped in place, since
					// path and save_path are both mNewPath.
					File f = new File(mNewPath);
					if (!f.exists()) {
						// 不存在创建出来
						f.createNewFile();
					}
					Intent imageIntent = new Intent(getActivity(),InfoCutImageActivity.class);
					imageIntent.putExtra("path", mNewPath);
					imageIntent.putExtra("userid", mApp.userinfo.getUid());
					imageIntent.putExtra("save_path", mNewPath);
					imageIntent.putExtra("where", "send");
					startActivityForResult(imageIntent, REQUEST_CODE_CUTIMAGE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_SHARECARD:
				try {
					// 接收返回Data,Data是个Intent对像
					mFuids = data.getStringExtra("fuids");
					mNames = data.getStringExtra("names");
					// A missing fuids extra is treated as empty, and an empty selection sends
					// nothing.
					if (mFuids == null) {
						mFuids = "";
					}
					if (!mFuids.equals("")) {
						sendShareCard(mFuids, mNames);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_LOCATION:
				try {
					// Extras that are missing read as zero; the location is sent only when both
					// jingdu and weidu are non-zero, with a null file.
					jingdu = data.getDoubleExtra("jingdu", 0);
					weidu = data.getDoubleExtra("weidu", 0);
					address = data.getStringExtra("address");
					zoom = data.getFloatExtra("zoom", 16);
					if (jingdu != 0 && weidu != 0) {

						sendFile(null, SEND_FILE_LOCATION);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_CUTIMAGE:
				try {
					// The cropped image is expected at mNewPath; an empty file is created when
					// none exists, and it is then sent as an image.
					File f = new File(mNewPath);
					if (!f.exists()) {
						f.createNewFile();
					}
					sendFile(f, SEND_FILE_IMAGE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hook for subclasses to send an image file or a location (file is null); which is one of the
	 * SEND_FILE values. Does nothing here.
	 */
	protected void sendFile(File file, int which) {
	}

	/**
	 * Hook for subclasses to send a recording, given the time that names its ".amr" file and its
	 * length in whole seconds. Does nothing here.
	 */
	protected void sendVoiceFile(long time, int len) {
	}

	/**
	 * Hook for subclasses to send the chosen cards, given the non-empty fuids and names from the
	 * picker. Does nothing here.
	 */
	protected void sendShareCard(String fuids,String names) {
	}
	
	/**
	 * Hook called when the auto-send checkbox changes, to store the choice. Does nothing here.
	 */
	protected void saveAutoSendVoice(boolean isCheck) {
		
	}

	/**
	 * 第一次默认打开的时候改变bottom布局的高度
	 */
	private void initBottomLayoutHeight() {
		// Sets the panel container and the voice panel to mMoreHeight, so the slide animations
		// that move by mMoreHeight take a panel fully out of view. Requires LinearLayout parents
		// because of the casts.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMoreLayout
				.getLayoutParams();
		params.height = mMoreHeight;
		mMoreLayout.setLayoutParams(params);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mEnterVoiceLayout
				.getLayoutParams();
		params1.height = mMoreHeight;
		mEnterVoiceLayout.setLayoutParams(params1);
	}

	/**
	 * Adapter for the attachment grid: one cell per descList entry, each cell height_more_item
	 * tall with a square icon.
	 */
	private class MoreBottomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Six cells, so two rows of height_more_item match mMoreHeight when the grid lays them
			// out three to a row.
			return descList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Cell and icon sizes are set once when a cell is created; recycled cells keep them
			// via the holder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.info_chat_more_bottom_item, null);

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.info_chat_morebottom_image);
				holder.descText = (TextView) convertView
						.findViewById(R.id.info_chat_morebottom_desc);

				AbsListView.LayoutParams lap = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				lap.width = lap.width;
				// Only the height is set; the width is left to the grid.
				lap.height = height_more_item;
				convertView.setLayoutParams(lap);
				// Casts the icon's params to LinearLayout.LayoutParams, so the item layout must
				// place the icon inside a LinearLayout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageView
						.getLayoutParams();
				params.width = width_more_image;
				params.height = height_more_image;
				holder.imageView.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Drawable drawable = null;
			try {
				// The icon order here must match the label order in descList and the action order
				// in loadMoreBottomLayout.
				if (position == 0) {
					drawable = getResources().getDrawable(
							R.drawable.info_chat_face_btn);
				} else if (position == 1) {
					drawable = getResources().getDrawable(
							R.drawable.info_chat_image_btn);
				} else if (position == 2) {
					drawable = getResources().getDrawable(
							R.drawable.info_chat_card_btn);
				} else if (position == 3) {
					drawable = getResources().getDrawable(
							R.drawable.info_chat_cinema_btn);
				} else if (position == 4) {
					drawable = getResources().getDrawable(
							R.drawable.info_chat_location_btn);
				}
			} catch (Exception e) {
			}
			holder.imageView.setImageDrawable(drawable);
			holder.descText.setText(descList[position].toString());
			// The sixth cell is a blank filler: icon and label hidden and a plain background.
			if (position == 5) {
				holder.imageView.setVisibility(View.GONE);
				holder.descText.setVisibility(View.GONE);
				convertView
						.setBackgroundResource(R.drawable.info_chat_more_item_no_bg);
			}
			return convertView;
		}

		private final class ViewHolder {
			private LinearLayout itemLayout;
			private ImageView imageView;
			private TextView descText;
		}
	}


}

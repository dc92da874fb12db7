/*
 * Runs a chat screen's input bar below a message list and switches the bottom area among
 * soft-keyboard text entry, a three-page emoji grid, a six-cell extras grid and a hold-to-talk
 * voice panel. changeChatBottomVisible is the single switch: it compares the requested state with
 * mChatBottomType, slides the open panel out and the requested one in, and then stores the new
 * state. Extras cells start gallery, camera, contact-card and location activities, and
 * onActivityResult routes their results into the empty hooks sendFile and sendShareCard; images
 * pass through a crop activity first. Voice recording is driven by voiceTouchListener and a
 * one-second countdown runnable, which share time, isSend and voiceTimeSize. Pixel sizes computed
 * once in initSize must exist before initView builds any panel.
 */
package net.miralio.view;

import android.annotation.SuppressLint;
import android.app.Service;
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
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
import net.miralio.utils.VoiceTools.CallBack;
import net.miralio.view.group.CardFriendSelectActivity;
import net.miralio.view.info.InfoCutImageActivity;
import net.miralio.view.info.LocationMapActivity;

/**
 * Handles clicks for the more, voice and menu-change buttons itself; layout sizes, panel state and
 * voice-recording state all live in fields of this activity.
 */
public class BaseChatActivity extends BaseActivity implements OnClickListener{
	protected static final int CHAT_BOTTOM_BUSINESSMENU=1000;
	protected static final int CHAT_BOTTOM_ENTERTEXT=1001;
	protected static final int CHAT_BOTTOM_ENTERVOICE=1002;
	protected static final int CHAT_BOTTOM_ENTERFACE=1003;
	protected static final int CHAT_BOTTOM_ENTERMORE=1004;
	/**
	 * Current bottom-panel state, one of the CHAT_BOTTOM_ constants; changeChatBottomVisible
	 * compares it with the requested state to decide which panel slides out, and overwrites it
	 * only at the very end of that method.
	 */
	protected int mChatBottomType=CHAT_BOTTOM_ENTERTEXT;
	private static final String TAG = "BaseChatActivity";

	protected ImageButton mRecordVoiceBtn,mHeadLeftBtn,mVoiceBtn,mMoreBtn,mChangeMenuBtn,mHeadRightBtn;
	protected TextView mHeadTitle;
	protected EditText mMsgEdit;
	protected Button mSendBtn;
	protected ListView mChatMsgListLv;
	protected LinearLayout mIsFriendLayout;
	protected TextView mIsFriend_Tv;
	protected Button mIsFriend_Btn;
	private GridView mBottomMoreGv;
	private LinearLayout mMoreLayout,mEnterTextLayout,mBusinessMenuLayout,mFaceLayout,mEnterVoiceLayout,mMoreBttomLayout;
	private ViewPager mFaceViewpaper;
	private Drawable mEnterTxt,mEnterVoice;

	/**
	 * Captions for the extras grid, indexed by cell position; MoreBottomAdapter shows one cell per
	 * entry, and the empty sixth entry becomes a blank filler cell whose click does nothing.
	 */
	private String[] descList={"表情","图片","名片","拍照","位置",""};
	
	/**
	 * The three emoji GridViews, built once in loadFaceLayout; FaceViewPagerAdapter adds and
	 * removes these same instances as pages.
	 */
	private List<View> pageViews;
	/**
	 * Page indicator dots, one per page, in the same order as pageViews.
	 */
	private ArrayList<ImageButton> imgVies;
	protected LayoutInflater inflater;
	protected LinearLayout loadingLayout;

	protected AudioManager  audio;
	protected SensorManager  mSensorManager;
	protected Sensor  mSensor;

	/**
	 * Pixel sizes computed once in initSize from the screen width and read by both grid adapters
	 * and by the panel layout code.
	 */
	private int width_more_item,width_more_image;
	private int height_more_item,height_more_image,mMoreHeight;

	private int width_face_item,width_face_image,height_face_item,height_face_image;
	
	private MApplication mApp;
	/**
	 * Last picked location, filled in onActivityResult from the location screen's result just
	 * before sendFile is called with SEND_FILE_LOCATION.
	 */
	protected String address;
	protected double jingdu=0.0,weidu=0.0;
	protected float zoom = 16;//地图显示级别
	
	/**
	 * Kinds passed as the second argument of sendFile; within this class only SEND_FILE_IMAGE and
	 * SEND_FILE_LOCATION are passed.
	 */
	protected final static int SEND_FILE_IMAGE=3000;
	protected final static int SEND_FILE_FILE=3001;
	protected final static int SEND_FILE_LOCATION=3002;
	protected final static int SEND_FILE_VOICE=3003;
	protected final static int SEND_FILE_CARD=3004;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_CODE_FORWARD
	 * has no case there, so its results reach only super.onActivityResult.
	 */
	private final static int REQUEST_CODE_PHOTO = 2000;
	private final static int REQUEST_CODE_CINMEA = 2001;
	private final static int REQUEST_CODE_FILE = 2002;
	private final static int REQUEST_CODE_LOCATION = 2003;
	private final static int REQUEST_CODE_SHARECARD = 2004;
	protected final static int REQUEST_CODE_FORWARD = 2005;
	private final static int REQUEST_CODE_CUTIMAGE = 2006;

	/**
	 * Contact ids and names returned by the card picker; onNewIntent resets them together with the
	 * two auto-voice flags.
	 */
	protected String mFuids="",mNames="";
	protected boolean isAutoPlayVoiceMsg=false;
	protected boolean isAutoSendVoiceMsg=false;
	/**
	 * Created anew on each onResume through initData; recording, preview playback and onDestroy
	 * all go through whichever instance is current.
	 */
	public VoiceTools vTools;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView has to run before initView, whose findViewById calls look up views in
		// this layout.
		setContentView(R.layout.base_chat_layout);
		audio = (AudioManager) this.getSystemService(Service.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);  
		// Proximity sensor handle kept in a protected field; getDefaultSensor returns null on a
		// device without such a sensor.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mApp=(MApplication) this.getApplication();
		// initView reads mMoreHeight and the face and extras item sizes through
		// initBottomLayoutHeight and loadFaceLayout, so these sizes must be set first; otherwise
		// the int fields are still 0 and the panels get zero height.
		initSize();//必须要在所有资源之前初始化
		initView();
		// Runs after initView because it uses inflater, which initView assigns.
		loadLoadingLayout();
	}

	@Override
	protected void onNewIntent(Intent intent){
		// Only the share-card selection and the auto-play and auto-send flags are reset when the
		// activity is reused; the open panel and any recording keep their state.
		mFuids="";
		mNames="";
		isAutoPlayVoiceMsg=false;
		isAutoSendVoiceMsg=false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recreates vTools and rebinds the hold-to-talk listener each time the activity comes to
		// the foreground.
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops any voice playback before the activity goes away; it relies on onResume having
		// created vTools.
		vTools.stopPlay();
		super.onDestroy();
	}
	/**
	 * 初始化各种view
	 */
	private void initView(){
		inflater=this.getLayoutInflater();
		mChatMsgListLv=(ListView) this.findViewById(R.id.chat_msg_list_lv);
		mSendBtn=(Button) this.findViewById(R.id.info_chat_send_btn);
		mMoreBtn=(ImageButton) this.findViewById(R.id.info_basechat_more_btn);
		mVoiceBtn=(ImageButton) this.findViewById(R.id.info_basechat_voice_btn);
		mChangeMenuBtn=(ImageButton) this.findViewById(R.id.info_basechat_menu_change_btn);
		mRecordVoiceBtn=(ImageButton) this.findViewById(R.id.info_chat_record_void_btn);
		mMsgEdit=(EditText) this.findViewById(R.id.info_basechat_inputedit_et);
		mHeadTitle=(TextView) this.findViewById(R.id.common_title_text);
		mHeadLeftBtn=(ImageButton) this.findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn=(ImageButton) this.findViewById(R.id.common_title_imageBtn);
		mMoreLayout=(LinearLayout) this.findViewById(R.id.info_basechat_bottom_layout);
		mFaceViewpaper=(ViewPager) this.findViewById(R.id.info_basechat_face_viewpaper);
		mFaceLayout=(LinearLayout) this.findViewById(R.id.info_chat_face_layout);
		mMoreBttomLayout=(LinearLayout) this.findViewById(R.id.info_chat_more_bottom_layout);
		mEnterTextLayout=(LinearLayout) this.findViewById(R.id.info_basechat_enter_text_layout);
		mEnterVoiceLayout=(LinearLayout) this.findViewById(R.id.info_basechat_voice_layout);
		mBusinessMenuLayout=(LinearLayout) this.findViewById(R.id.info_basechat_business_menu_layout);
		mIsFriendLayout=(LinearLayout) this.findViewById(R.id.info_bastchat_isfriend_layout);
		mIsFriend_Tv=(TextView) findViewById(R.id.info_bastchat_isfriend_tv);
		mIsFriend_Btn=(Button) findViewById(R.id.info_basechat_isfriend_btn);
		mBottomMoreGv=(GridView) this.findViewById(R.id.info_chat_bottom_more_gv);
		mEnterTxt=this.getResources().getDrawable(R.drawable.info_chat_enter_txt_btn_bg);
		mEnterVoice=this.getResources().getDrawable(R.drawable.info_chat_voice_btn_bg);
		
		// The send button and the record button get no click listener here; the record button is
		// bound to voiceTouchListener in initData instead.
		mMoreBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		mVoiceBtn.setOnClickListener(this);
		mChangeMenuBtn.setOnClickListener(this);
		
		mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_more_bg);
		
		// The first touch on the message list hides the keyboard; returning false leaves the touch
		// to the list, so scrolling and item clicks still work.
		mChatMsgListLv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)BaseChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(BaseChatActivity.this.getWindow().getDecorView().getWindowToken(),0);//强制隐藏键盘
				} 
				return false;
			}
		});
		// The order matters: the extras adapter, the panel height and the face pager all read
		// sizes from initSize, and loadFaceLayout receives the screen width and mMoreHeight as sw
		// and sh.
		loadMoreBottomLayout();//加载更多底部
		initBottomLayoutHeight();
		loadFaceLayout(mApp.screenW,mMoreHeight);//加载表情布局
	}
	/**
	 * 加载滚动条
	 */
	private void loadLoadingLayout(){
		// Inflated with no parent and not attached here; it is only stored in the protected field
		// loadingLayout.
		loadingLayout=(LinearLayout) inflater.inflate(R.layout.info_chat_load_layout, null, false);
	}
	
	private void initData(){
		//语音相关
		vTools=new VoiceTools(mApp);
		mRecordVoiceBtn.setOnTouchListener(voiceTouchListener);
	}
	
	/**
	 * 最基础的发送消息，包括语音
	 */
	protected void sendFile(File file,int which){
		
	}
	/**
	 * 表情具体适配器
	 */
	private class FaceGridViewAdapter extends BaseAdapter {
		/**
		 * start is the resource id of this page's first emoji; sw and sh are the screen width and
		 * panel height passed in from loadFaceLayout.
		 */
		int start,sw,sh;
		public FaceGridViewAdapter(int start,int sw,int sh) {
			this.start = start;
			this.sw=sw;
			this.sh=sh;
		}

		@Override
		public int getCount() {
			// Eighteen cells in six columns make three rows per page: positions 0 to 16 are emoji
			// and position 17 is the delete key.
			return 18;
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
		public View getView(int position, View view, ViewGroup parent) {
			Vh vh = null;
			// A recycled cell keeps its sized ImageView in the Vh tag, so sizes are applied only
			// when a cell is first inflated.
			if (view == null) {
				vh = new Vh();
				view = getLayoutInflater().inflate(R.layout.info_chat_face_item, null);
				vh.imageView = (ImageView) view.findViewById(R.id.face_btn);
				
				// width_face_item is a sixth of the screen width and height_face_item a third of
				// the pager height, so 6 by 3 cells fill one page.
				AbsListView.LayoutParams lap=new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lap.width=width_face_item;
				lap.height=height_face_item;
				view.setLayoutParams(lap);
				
				// The icon inside the cell is the square size from initSize, capped at 75 px.
				LinearLayout.LayoutParams lap1=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lap1.width=width_face_image;
				lap1.height=height_face_image;
				vh.imageView.setLayoutParams(lap1);
				
				view.setTag(vh);
			}else {
				vh = (Vh) view.getTag();
			}
			Bitmap bitmap = null;
			try {
				//2130837733为最后一个表情的资源id
				if (position!=17&&start+position<=2130837733) {
					bitmap = BitmapFactory.decodeResource(getResources(), start+position);
				}
				if (position==17) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_chat_delete_face);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the background and setting the bitmap on every call resets a recycled cell,
			// including one that last held the delete icon.
			vh.imageView.setBackgroundDrawable(null);
			vh.imageView.setImageBitmap(bitmap);
			return view;
		}
		class Vh {
			private ImageView imageView;
		}
	}
	/**
	 * Inserts or deletes emoji in mMsgEdit for one page; which is the page index 0, 1 or 2 given
	 * in loadFaceLayout and selects that page's first resource.
	 */
	class GridOnItemClickListener implements OnItemClickListener{
		private int which;
		public GridOnItemClickListener(int which){
			this.which=which;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try {
				// The text is split at the cursor into oldStr before it and lastStr after it;
				// insertion and deletion both act only at the end of oldStr.
				String olddStr = mMsgEdit.getText().toString()+"";
				// With no cursor getSelectionStart returns -1, substring throws, and the catch at
				// the end only logs it.
				int qqPosition=mMsgEdit.getSelectionStart();
				String oldStr=olddStr.substring(0, qqPosition);
				String lastStr="";
				if (olddStr.length()>0) {
					lastStr=olddStr.substring(qqPosition,olddStr.length());
				}
				// Emoji insert: the tag is "[" plus the face key plus "]", and the whole rebuilt
				// text is passed through FaceUtil.showImage with the edit's text size.
				if (position!=17) {
					String	drawable=null;
					//每页第一个表情的资源id加上位置
					if (which==0) {
						drawable="["+FaceUtil.getFaceString(R.drawable.f_01+position)+"]";
					} else if (which==1) {
						drawable="["+FaceUtil.getFaceString(R.drawable.f_18+position)+"]";
					} else if (which==2) {
						drawable="["+FaceUtil.getFaceString(R.drawable.f_35+position)+"]";
					}
					mMsgEdit.setText(FaceUtil.showImage(mApp, oldStr+drawable+lastStr, (int)mMsgEdit.getTextSize(),null));
					// The cursor goes just past the inserted tag. Example: text "ab", cursor at 1
					// and a 5-character tag give a 7-character text; 1+5=6 is below 7, so the
					// cursor lands at 6, before "b". With the cursor at the end the sum equals the
					// length and the else branch puts it at the end.
					if (qqPosition+(drawable.length())<(oldStr+drawable+lastStr).length()) {
						mMsgEdit.setSelection((qqPosition+(drawable.length())));
					}else {
						mMsgEdit.setSelection((oldStr+drawable+lastStr).length());
					}
				}else {//点击“删除按钮”
					// Delete key: nothing happens when the cursor is at the start, because oldStr
					// is then empty.
					if (oldStr==null?false:oldStr.length()>0) {
						// If the text before the cursor ends in "]" and contains "[", the part
						// between the last "[" and that "]" is looked up as a face key.
						if ((oldStr.lastIndexOf("]")==oldStr.length()-1)&&oldStr.indexOf("[")!=-1) {//删除的表情
							String key= oldStr.substring(oldStr.lastIndexOf("[")+1, oldStr.length()-1);
							if (FaceUtil.getMap().containsKey(key)) {
								mMsgEdit.setText(FaceUtil.showImage(mApp,oldStr.substring(0, oldStr.lastIndexOf("[")) + lastStr, (int)mMsgEdit.getTextSize(),null));
								// A known key removes the whole tag. Example: "hi[abc]" with the
								// cursor at 7 gives key "abc" of length 3; 7 is more than 3+2, so
								// the text becomes "hi" plus lastStr and the cursor moves to 2.
								if (qqPosition>key.length()+2) {
									mMsgEdit.setSelection(qqPosition-key.length()-2);
								}else {
									mMsgEdit.setSelection(mMsgEdit.getText().length());
								}
							} else {
								// A bracketed run that is not a known key is treated as plain text
								// and loses only its last character.
								mMsgEdit.setText(FaceUtil.showImage(mApp,oldStr.substring(0, oldStr.length()-1)+lastStr, (int)mMsgEdit.getTextSize(),null));
								if (qqPosition>0) {
									mMsgEdit.setSelection(qqPosition-1);
								}
								
							}
						}else {//删除的文字
							mMsgEdit.setText(FaceUtil.showImage(mApp,oldStr.substring(0, oldStr.length()-1)+lastStr, (int)mMsgEdit.getTextSize(),null));
							if (qqPosition>0) {
								mMsgEdit.setSelection(qqPosition-1);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Hold-to-talk handler for mRecordVoiceBtn; every case returns false, which leaves the event
	 * to the button's own handling.
	 */
	View.OnTouchListener voiceTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mRecordVoiceBtn.setBackgroundResource(R.drawable.info_basechat_enter_voice_press);
				// isSend starts true on press and is cleared when the finger leaves the button or
				// the gesture is cancelled; at release, or when the countdown runs out, it decides
				// whether the file is sent or deleted.
				isSend=true;
				// The thread only posts back to the UI thread, so showing the popup, starting the
				// recorder and scheduling the countdown all run on the UI thread, in that order.
				new Thread() {
					public void run() {
						mMsgEdit.post(new Runnable() {
							public void run() {
								showVoiceRecoderLayout();
								// The returned value is stored in time and used both as the
								// recording's file key (time + ".amr") and as its start, since
								// durations are computed as the current time in milliseconds minus
								// time.
								time =vTools.startRecording(time);
								vib.vibrate(30);
							}
						});
					}
				}.start();
				break;
			case MotionEvent.ACTION_MOVE:
				// Coordinates are relative to the button, so a negative x or y means the finger
				// has moved past its left or top edge; moving back inside turns sending on again.
				if (event.getX() < 0 || event.getY() < 0) {
					isSend=false;
                } else {
                	isSend=true;
                }
				break;
			// No break: a cancelled gesture clears isSend and then runs the release code below, so
			// the recording is stopped and deleted.
			case MotionEvent.ACTION_CANCEL:
				isSend=false;
			case MotionEvent.ACTION_UP:
				mRecordVoiceBtn.setBackgroundResource(R.drawable.info_basechat_enter_voice);
				final boolean send=isSend;
				// When the countdown has already reached zero, the runnable has stopped and
				// handled the recording itself, so release only resets the button image and
				// isSend.
				if(voiceTimeSize>0){
					new Thread() {
						public void run() {
							mMsgEdit.post(new Runnable() {
								public void run() {
									// Stops the countdown before tearing down, so no tick fires on
									// the dismissed popup.
									voiceText.removeCallbacks(runnable);
									dismissVoiceRecoderLayout();
									vTools.stopRecording();
									vib.vibrate(30);
									long nowTime = System.currentTimeMillis() - time;
									// Recordings released outside the button, shorter than one
									// second, or with time 0 are deleted. Length is in whole
									// seconds: 2500 ms gives (int) 2500 / 1000 = 2, because the
									// cast applies to nowTime before the division.
									if (!send || nowTime < 1000 || time == 0) {
										deleteVoiceFile(time);
									} else {
										sendVoiceFile(time, (int) nowTime / 1000);
									}
								}
							});
						}
					}.start();
				}
				// Cleared at once; the posted runnable above reads the copy held in send instead.
				isSend=false;
				break;
			}
			return false;
		}
	};
	/**
	 * Seconds left in the current recording, reset to 60 each time the recording popup opens and
	 * decremented by runnable.
	 */
	private int voiceTimeSize=60;
	private PopupWindow pop1 = null;
	private TextView voiceText;
	private ImageView imageView1;
	/**
	 * Shows the recording popup with a 60 s countdown label and a speaking animation, then
	 * schedules the first countdown tick one second later.
	 */
	private void showVoiceRecoderLayout(){
		LinearLayout  layView=(LinearLayout) getLayoutInflater().inflate(R.layout.info_chat_voice_record_layout,null);
		imageView1 = (ImageView) layView.findViewById(R.id.more_update_probar);

		voiceText = (TextView) layView.findViewById(R.id.more_update_protext);
		
		voiceTimeSize=60;
		voiceText.setText(voiceTimeSize+"s");

		// The input bar's height is used both as the popup's padding on every side and as its
		// upward shift from the centre of the screen.
		int height = ((View)mMsgEdit.getParent()).getHeight();
		pop1 = new PopupWindow(layView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		layView.setPadding(height, height, height, height);
		pop1.setAnimationStyle(R.style.popmenuAnimationPreview);
		pop1.setTouchable(true);
		pop1.setFocusable(false);
		pop1.setBackgroundDrawable(new BitmapDrawable(mApp.resources));
		pop1.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, -height);
		// Starting the AnimationDrawable is posted, so it runs after showAtLocation has attached
		// the popup's views.
		mMsgEdit.post(new Runnable() {
			public void run() {
				if (imageView1 != null) {
					imageView1.setBackgroundResource(R.anim.voice_speak);
					AnimationDrawable mSpalshDrawable = (AnimationDrawable) imageView1.getBackground();
					mSpalshDrawable.start();
				}
			}
		});
		
		updateVoiceReTextView();
	}
	/**
	 * Countdown tick, run on the UI thread once a second through voiceText.postDelayed. At zero it
	 * stops the recorder itself, because the finger may still be down, and sends or deletes by
	 * isSend; otherwise it schedules itself again.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			voiceTimeSize--;
			voiceText.setText(voiceTimeSize+"s");
			if (voiceTimeSize <=0 ) {
				dismissVoiceRecoderLayout();
				vTools.stopRecording();
				Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				vib.vibrate(30);
				// After the full countdown nowTime is about 60000 ms, so sendVoiceFile receives a
				// length of about 60.
				long nowTime = System.currentTimeMillis() - time;
				voiceText.removeCallbacks(this);
				if (isSend) {
					sendVoiceFile(time, (int) nowTime / 1000);
				} else {
					deleteVoiceFile(time);
				}
			} else {
				voiceText.postDelayed(this,1000);
			}  
		}
		 
	};
	private void updateVoiceReTextView() {
		// Skipped when the popup view has never been inflated.
		if (voiceText != null) {
			voiceText.postDelayed(runnable, 1000);
		}
	}
	
	/**
	 * Both are read and written only on the UI thread: in onTouch and in runnables posted to
	 * mMsgEdit or voiceText.
	 */
	private boolean isSend;
	long time;
	
	private void dismissVoiceRecoderLayout(){
		 // Does nothing when the popup is missing or already closed, so both the release handler
		 // and the countdown can call it.
		 if(pop1!=null&&pop1.isShowing()){
			 pop1.dismiss();
			AnimationDrawable mSpalshDrawable = (AnimationDrawable) imageView1.getBackground();
			if (mSpalshDrawable != null) {
				if (mSpalshDrawable.isRunning()) {
					mSpalshDrawable.stop();
				}
			}
		 }
	}
	
	/**
	 * 发送语音,子类重写操作
	 */
	protected void sendVoiceFile(final long time,final int len) {
		
	}
	/**
	 * 发送分享名片
	 */
	protected void sendShareCard(String fuids,String names) {
		
	}
	/**
	 * 保存自动发送语音
	 */
	protected void saveAutoSendVoice(boolean isCheck) {
		
	}
	
	/**
	 * Removes the file on a background thread; time has to be the same value the recording was
	 * started with, since the path is built from time + ".amr".
	 */
	private void deleteVoiceFile(final long time){
		Thread thread=new Thread(){
			public void run() {
				File file = new File(FileTools.getFilePath(time + ".amr"));
				file.delete();
				try {
					Thread.sleep(1000);
					mMsgEdit.post(new Runnable() {
						
						@Override
						public void run() {
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	private PopupWindow voicePop;
	ImageView voicePalyBtn;
	TextView voiceSizeView;
	Button voiceSendBtn,voiceCancelBtn;
	/**
	 * Preview popup for a finished recording: it plays the file once on opening and offers replay,
	 * send and cancel. time1 is the recording key and shijian the length in seconds shown on the
	 * size label.
	 */
	private void showVoiceBtnLayout(final long time1, final int shijian) {
		View view =LayoutInflater.from(this).inflate(R.layout.info_chat_voice_btn_layout, null);
		// As wide as the message list; showing it is posted, and it sits above the input bar with
		// a further 5 dp gap.
		voicePop=new PopupWindow(view, mChatMsgListLv.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		voicePop.setTouchable(true);
		mMsgEdit.post(new Runnable() {
			@Override
			public void run() {
				voicePop.showAtLocation(BaseChatActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, ((View)mMoreBtn.getParent()).getHeight()+ViewUtil.dip2px(mApp, 5));
			}
		});
		
		voicePalyBtn=(ImageView) view.findViewById(R.id.chat_voice_playbtn);
		voiceSizeView=(TextView) view.findViewById(R.id.chat_voice_playbtn_size);
		final CheckBox checkBox=(CheckBox) view.findViewById(R.id.chat_voice_autosend_checkbox);
		// Each toggle of the auto-send box is passed straight to saveAutoSendVoice.
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveAutoSendVoice(isChecked);
			}
		});
		voiceSizeView.setText(shijian+"s");
		voicePalyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voicePalyBtn.setImageResource(R.anim.voice_anim_left);
				final AnimationDrawable mSpalshDrawable = (AnimationDrawable) voicePalyBtn.getDrawable();
				// The animation is handed to vTools together with a callback; when playback ends
				// the callback stops the animation and restores the idle icon, but only while the
				// animation is still running.
				vTools.startPlaying(FileTools.getFilePath(time1+ ".amr"), 0,new CallBack() {
					@Override
					public void playEnd(int result) {
						if (mSpalshDrawable != null) {
							if (mSpalshDrawable.isRunning()) {
								mSpalshDrawable.stop();
								voicePalyBtn.setImageResource(R.drawable.voice_other_normal);
							}
						}
					}
				}, mSpalshDrawable);
			}
		});
		voiceSendBtn=(Button) view.findViewById(R.id.chat_voice_msgbtn);
		voiceSendBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stops preview playback before sending, then removes any pending countdown tick.
				vTools.stopPlay1();
				voicePop.dismiss();
				sendVoiceFile(time1,shijian);
				voiceText.removeCallbacks(runnable);
				if(checkBox.isChecked()){
					
				}
			}
		});
		voiceCancelBtn=(Button) view.findViewById(R.id.chat_voice_cancelbtn);
		voiceCancelBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				vTools.stopPlay1();
				voicePop.dismiss();
				// Cancel deletes the recording and, if auto-send was ticked, turns it off;
				// setChecked(false) also fires the box's listener, so saveAutoSendVoice(false)
				// runs a second time.
				deleteVoiceFile(time1);
				if(checkBox.isChecked()){
					saveAutoSendVoice(false);
					checkBox.setChecked(false);
				}
			}
		});
		// Starts the first playback automatically once the popup's views are set up, with the same
		// animation and callback as the play button.
		voiceCancelBtn.post(new Runnable() {
			public void run() {
				voicePalyBtn.setImageResource(R.anim.voice_anim_left);
				final AnimationDrawable mSpalshDrawable = (AnimationDrawable) voicePalyBtn.getDrawable();
				vTools.startPlaying(FileTools.getFilePath(time1+ ".amr"), 0,new CallBack() {
					@Override
					public void playEnd(int result) {
						if (mSpalshDrawable != null) {
							if (mSpalshDrawable.isRunning()) {
								mSpalshDrawable.stop();
								voicePalyBtn.setImageResource(R.drawable.voice_other_normal);
							}
						}
					}
				}, mSpalshDrawable);
			}
		});
	}
	/**
	 * 加载“更多”面板
	 */
	private void loadMoreBottomLayout(){
		MoreBottomAdapter moreAdapter=new MoreBottomAdapter();
		mBottomMoreGv.setAdapter(moreAdapter);
		// The cell position picks the action; position 5, the blank filler, matches no branch and
		// is ignored.
		mBottomMoreGv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (position==0) {//表情
					changeChatBottomVisible(CHAT_BOTTOM_ENTERFACE);
				} else if(position == 1) {//相册
					// The gallery opens only when FileTools reports a non-empty SD card path;
					// otherwise the tap does nothing.
					if (!FileTools.getSdCardPath().equals("")) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						startActivityForResult(Intent.createChooser(intent,"选择图片"), REQUEST_CODE_PHOTO);
					}
				}else if(position==2){//分享名片
					Intent intent=new Intent();
					intent.setClass(mApp, CardFriendSelectActivity.class);
					intent.putExtra("type", "sendCard");
					intent.putExtra("groupName", "");
					intent.putExtra("FilterFuids", "");
					startActivityForResult(intent, REQUEST_CODE_SHARECARD);
				} else if (position==3) {//拍照
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes straight to mNewPath, a file name built from the current
					// time in milliseconds; onActivityResult reads the same field when the camera
					// returns, so it must not change in between.
					mNewPath = FileTools.getSendFilePath(new Date().getTime() + ".jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(mNewPath)));
					startActivityForResult(intent, REQUEST_CODE_CINMEA);
				}else if(position == 4) {//分享位置
					Intent intent = new Intent();
					intent.setClass(mApp, LocationMapActivity.class);
					startActivityForResult(intent, REQUEST_CODE_LOCATION);
				}
				
			}
		});
	}
	/**
	 * 显示/隐藏“底部”界面
	 */
	@SuppressLint("NewApi")
	protected void changeChatBottomVisible(final int chatBottomType){
		Ulog.i(TAG,"chatBottomType:"+chatBottomType);
		Ulog.i(TAG,"mChatBottomType:"+mChatBottomType);
		mChangeMenuBtn.setVisibility(View.GONE);
		// Both animations move a panel vertically by mMoreHeight, the full panel height: in from
		// below, out to below. setFillAfter keeps the end position until the next animation on
		// that view.
		final TranslateAnimation inAnimation=new TranslateAnimation(0, 0, mMoreHeight, 0);
		inAnimation.setInterpolator(new LinearInterpolator());
		inAnimation.setDuration(200);//动画持续时间
		inAnimation.setFillAfter(true);
		inAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Ulog.i("kaqi", "inAnimation");
				if (chatBottomType==CHAT_BOTTOM_ENTERFACE) {
					Ulog.i("kaqi", "inAnimation1");
					mMoreLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mFaceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.bringChildToFront(mFaceLayout);
					Ulog.i("kaqi", "inAnimation2");
				} else if(chatBottomType==CHAT_BOTTOM_ENTERMORE){
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.bringChildToFront(mMoreBttomLayout);
				}else if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.bringChildToFront(mEnterVoiceLayout);
				}else {
					mMoreLayout.setVisibility(View.GONE);
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
				}
			}
		});
		final TranslateAnimation outAnimation=new TranslateAnimation(0, 0, 0, mMoreHeight);
		outAnimation.setInterpolator(new LinearInterpolator());
		outAnimation.setDuration(200);//动画持续时间
		outAnimation.setFillAfter(true);
		outAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (chatBottomType == CHAT_BOTTOM_ENTERFACE) {
					mFaceLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mFaceLayout.startAnimation(inAnimation);
				}else if(chatBottomType == CHAT_BOTTOM_ENTERMORE){
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mMoreBttomLayout.startAnimation(inAnimation);
				}else if (chatBottomType == CHAT_BOTTOM_ENTERVOICE) {
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.VISIBLE);
					mMoreLayout.setVisibility(View.VISIBLE);
					mEnterVoiceLayout.startAnimation(inAnimation);
				}else {
					mFaceLayout.setVisibility(View.GONE);
					mMoreBttomLayout.setVisibility(View.GONE);
					mEnterVoiceLayout.setVisibility(View.GONE);
					mMoreLayout.setVisibility(View.GONE);
					InputMethodManager inputManager = (InputMethodManager) mMsgEdit.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mMsgEdit, 0);
				}
			}
		});
		
		// From text entry no panel is open, so the target panel is shown at once and slides in;
		// for face, more and voice the edit loses focus and the keyboard is hidden first.
		if (mChatBottomType==CHAT_BOTTOM_ENTERTEXT) {
			if (chatBottomType==CHAT_BOTTOM_ENTERFACE) {//软键盘-->表情
				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);//强制隐藏键盘
				mMoreLayout.bringChildToFront(mFaceLayout);
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.VISIBLE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
				mFaceLayout.startAnimation(inAnimation);
			}else if(chatBottomType==CHAT_BOTTOM_ENTERMORE){//软键盘-->更多
				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);//强制隐藏键盘
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.VISIBLE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
				mMoreBttomLayout.startAnimation(inAnimation);
			}else if (chatBottomType==CHAT_BOTTOM_ENTERVOICE) {//软键盘-->语音
				mMsgEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);//强制隐藏键盘
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.VISIBLE);
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
				mEnterVoiceLayout.startAnimation(inAnimation);
			}else {
				// Any other target from text entry, including the business menu, hides every panel
				// and requests the keyboard.
				mMoreLayout.setVisibility(View.GONE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
				InputMethodManager inputManager = (InputMethodManager) mMsgEdit.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mMsgEdit, 0);
			}
		}else if(mChatBottomType==CHAT_BOTTOM_ENTERFACE){
			if (chatBottomType==CHAT_BOTTOM_ENTERFACE) {//表情-->表情
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if(chatBottomType==CHAT_BOTTOM_ENTERMORE){//表情-->更多
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if (chatBottomType==CHAT_BOTTOM_ENTERVOICE) {//表情-->语音
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}else {
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}
			if (chatBottomType!=CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.VISIBLE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mFaceLayout.startAnimation(outAnimation);
			}else {
				mFaceLayout.startAnimation(outAnimation);
			}
		}else if(mChatBottomType==CHAT_BOTTOM_ENTERMORE){
			if (chatBottomType==CHAT_BOTTOM_ENTERFACE) {//更多-->表情
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if(chatBottomType==CHAT_BOTTOM_ENTERMORE){//更多-->更多
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if (chatBottomType==CHAT_BOTTOM_ENTERVOICE) {//更多-->语音
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}else {
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}
			if (chatBottomType!=CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.VISIBLE);
				mEnterVoiceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.startAnimation(outAnimation);
			}else {
				mMoreBttomLayout.startAnimation(outAnimation);
			}
		}else if (mChatBottomType==CHAT_BOTTOM_ENTERVOICE) {
			if (chatBottomType==CHAT_BOTTOM_ENTERFACE) {//语音-->表情
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if(chatBottomType==CHAT_BOTTOM_ENTERMORE){//语音-->更多
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_qiehuan_btn);
			}else if (chatBottomType==CHAT_BOTTOM_ENTERVOICE) {//语音-->语音
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_enter_txt_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}else {
				mVoiceBtn.setBackgroundResource(R.drawable.info_chat_voice_btn_bg);
				mMoreBtn.setBackgroundResource(R.drawable.info_chat_more_btn_bg);
			}
			if (chatBottomType!=CHAT_BOTTOM_ENTERTEXT) {
				mMoreLayout.setVisibility(View.VISIBLE);
				mFaceLayout.setVisibility(View.GONE);
				mMoreBttomLayout.setVisibility(View.GONE);
				mEnterVoiceLayout.setVisibility(View.VISIBLE);
				mEnterVoiceLayout.startAnimation(outAnimation);
			}else {
				mEnterVoiceLayout.startAnimation(outAnimation);
			}
		}
		// Stored before any animation ends, so a second call during the 200 ms slide already sees
		// the new state. When the current state is CHAT_BOTTOM_BUSINESSMENU, none of the branches
		// above matches and only this assignment takes effect.
		mChatBottomType=chatBottomType;
	}
	
	/**
	 * Target file for the image being sent: set before the camera opens and when a gallery image
	 * is chosen, then read when the crop screen returns.
	 */
	private String mNewPath;//全局路径
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every case but still reach super.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO://相册
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				// The file path is looked up in the MediaStore DATA column of the returned content
				// URI; when the cursor is null, or the column is missing or empty, the URI's own
				// path is used instead.
				Cursor c=cr.query(uri, null, null, null, null);  
				String photoTemp="";
				if (c!=null) {
					int index=c.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index>=0&&c.moveToFirst()) {//直接取出数据
						photoTemp=c.getString(index);
					}
					c.close();
				}else {
					photoTemp=uri.getPath();
				}
				if (photoTemp==null||photoTemp.equals("")) {
					photoTemp=uri.getPath();
				}
				// A .gif path is only stored in mNewPath; no crop screen starts and nothing is
				// sent from this case.
				if(photoTemp.endsWith(".gif")){//gif图片,暂不处理
					mNewPath=photoTemp;
				}else {
					// Other images go to the crop screen, which reads the picked file and writes
					// to a file of the same name under the send directory; its result comes back
					// as REQUEST_CODE_CUTIMAGE.
					mNewPath = FileTools.getSendFilePath(new File(photoTemp).getName());
					Intent intent=new Intent(BaseChatActivity.this,InfoCutImageActivity.class);
					intent.putExtra("path", photoTemp);
					intent.putExtra("userid", mApp.userinfo.getUid());
					intent.putExtra("save_path", mNewPath);
					intent.putExtra("where", "send");
					startActivityForResult(intent, REQUEST_CODE_CUTIMAGE);
				}
				break;
			case REQUEST_CODE_CINMEA:
				try {
					// An empty file is created when the camera left none at mNewPath; the crop
					// screen then reads from and saves to that same path.
					File f2=new File(mNewPath);
					if(!f2.exists()){
						f2.createNewFile();
					}
					
					Intent intentd = new Intent(this,InfoCutImageActivity.class);
					intentd.putExtra("path", mNewPath);
					intentd.putExtra("userid", mApp.userinfo.getUid());
					intentd.putExtra("save_path", mNewPath);
					intentd.putExtra("where", "send");
					startActivityForResult(intentd, REQUEST_CODE_CUTIMAGE);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}catch (Exception e1){
					e1.printStackTrace();
				}
				break;
			case REQUEST_CODE_CUTIMAGE:
				try {
					// The cropped result is expected at mNewPath; sendFile receives that File,
					// created empty if it is missing.
					File f2=new File(mNewPath);
					if(!f2.exists()){
						f2.createNewFile();
					}
					sendFile(f2,SEND_FILE_IMAGE);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception e1){
					e1.printStackTrace();
				}
				break;
			case REQUEST_CODE_LOCATION:
				try {
					jingdu=data.getDoubleExtra("jingdu", 0.0);
					weidu=data.getDoubleExtra("weidu", 0.0);
					address=data.getStringExtra("address");
					zoom=data.getFloatExtra("zoom", 16);
					// A location is sent only when both jingdu and weidu are non-zero; zoom falls
					// back to 16 when the extra is absent, and sendFile gets a null file for this
					// kind.
					if(jingdu!=0.0&&weidu!=0.0){
						sendFile(null,SEND_FILE_LOCATION);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_SHARECARD://发送名片或一键分享
				try {
					mFuids=data.getStringExtra("fuids");
					mNames=data.getStringExtra("names");
					// A missing fuids extra becomes the empty string, and nothing is sent for an
					// empty selection; mNames may still be null.
					if(mFuids==null) mFuids="";
					if (!mFuids.equals("")) {
						sendShareCard(mFuids,mNames);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 更多listview
	 */
	private class MoreBottomAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// One cell per descList entry, six in all.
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
			ViewHolder holder;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.info_chat_more_bottom_item, null);
				holder.imageView=(ImageView) convertView.findViewById(R.id.info_chat_morebottom_image);
				holder.descText=(TextView) convertView.findViewById(R.id.info_chat_morebottom_desc);
				// The width stays MATCH_PARENT; only the height is set, to the image height plus
				// 35 dp for the caption.
				AbsListView.LayoutParams lap = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lap.width=lap.width;
				lap.height=height_more_item;
				convertView.setLayoutParams(lap);
				
				// The icon keeps its layout params from XML, with width and height replaced by the
				// capped square size from initSize.
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
				params.width=width_more_image;
				params.height=height_more_image;
				holder.imageView.setLayoutParams(params);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			
			// Icons follow the same position order as the click handler: 0 face, 1 gallery, 2
			// card, 3 camera, 4 location; position 5 gets no icon.
			Drawable drawable=null;
			try {
				if (position==0) {
					drawable=getResources().getDrawable(R.drawable.info_chat_face_btn);
				} else if(position==1) {
					drawable=getResources().getDrawable(R.drawable.info_chat_image_btn);
				} else if(position==2) {
					drawable=getResources().getDrawable(R.drawable.info_chat_card_btn);
				} else if(position==3) {
					drawable=getResources().getDrawable(R.drawable.info_chat_cinema_btn);
				} else if(position==4) {
					drawable=getResources().getDrawable(R.drawable.info_chat_location_btn);
				}
			} catch (Exception e) {
			}
			holder.imageView.setImageDrawable(drawable);
			holder.descText.setText(descList[position].toString());
			
			// Position 5 hides both children and takes a plain background, leaving an empty cell.
			if (position==5) {
				holder.imageView.setVisibility(View.GONE);
				holder.descText.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.info_chat_more_item_no_bg);
			}
			return convertView;
		}
		private final class ViewHolder{
			private LinearLayout itemLayout;
			private TextView descText;
			private ImageView imageView;
		}
	}
	
	/**
	 * Serves the three prebuilt grids in pageViews; instantiateItem returns the view itself, which
	 * is why isViewFromObject compares by identity.
	 */
	class FaceViewPagerAdapter extends PagerAdapter {  
		
        // 销毁position位置的界面  
        @Override
		public void destroyItem(View view, int position, Object object) {  
            ((ViewPager) view).removeView(pageViews.get(position));  
        }  
  
        // 获取当前窗体界面数  
        @Override  
        public int getCount() {  
            return pageViews.size();  
        }  
  
        // 初始化position位置的界面  
        @Override  
        public Object instantiateItem(View view, int position) {  
        	((ViewPager) view).addView(pageViews.get(position));  
            return pageViews.get(position);  
        }  
  
        // 判断是否由对象生成界面  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
        	return (view == object);  
        }  
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
    }
	/**
	 * 初始化面板大小
	 */
	private void initBottomLayoutHeight(){
		// Fixes both the panel container and the voice panel at mMoreHeight, which initSize sets
		// to the height of two extras rows.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) mMoreLayout.getLayoutParams();
		params.height=mMoreHeight;
		mMoreLayout.setLayoutParams(params);
		LinearLayout.LayoutParams params1=(LinearLayout.LayoutParams) mEnterVoiceLayout.getLayoutParams();
		params1.height=mMoreHeight;
		mEnterVoiceLayout.setLayoutParams(params1);
	}
	/**
	 * 加载表情面板
	 */
	@SuppressLint("NewApi")
	private void loadFaceLayout(final int sw,final int sh){
		// Builds three six-column grids whose adapters start at f_01, f_18 and f_35; each listener
		// gets its page index, so GridOnItemClickListener maps a tapped cell back to the same
		// resource the adapter drew.
		GridView faceGridView = new GridView(getApplicationContext());
		faceGridView.setSelector(R.color.transparent);
		faceGridView.setNumColumns(6);
		FaceGridViewAdapter faceAdapter = new FaceGridViewAdapter(R.drawable.f_01,sw,sh);
		faceGridView.setAdapter(faceAdapter);
		faceGridView.setOnItemClickListener(new GridOnItemClickListener(0));

		GridView faceGridView1 = new GridView(getApplicationContext());
		faceGridView1.setSelector(R.color.transparent);
		faceGridView1.setNumColumns(6);
		FaceGridViewAdapter faceAdapter1 = new FaceGridViewAdapter(R.drawable.f_18,sw,sh);
		faceGridView1.setAdapter(faceAdapter1);
		faceGridView1.setOnItemClickListener(new GridOnItemClickListener(1));

		GridView faceGridView2 = new GridView(getApplicationContext());
		faceGridView2.setSelector(R.color.transparent);
		faceGridView2.setNumColumns(6);
		FaceGridViewAdapter faceAdapter2 = new FaceGridViewAdapter(R.drawable.f_35,sw,sh);
		faceGridView2.setAdapter(faceAdapter2);
		faceGridView2.setOnItemClickListener(new GridOnItemClickListener(2));
		
		pageViews=new ArrayList<View>();
		pageViews.add(faceGridView);
		pageViews.add(faceGridView1);
		pageViews.add(faceGridView2);
		
		imgVies = new ArrayList<ImageButton>();
		// The first dot starts selected to match page 0, which the pager shows first.
		ImageButton img = (ImageButton)findViewById(R.id.help_the_one);
		img.setBackgroundResource(R.drawable.dot_selected);	
		imgVies.add(img);
		ImageButton img1 = (ImageButton)findViewById(R.id.help_the_two);
		img1.setBackgroundResource(R.drawable.dot_unselected);
		imgVies.add(img1);
		img = (ImageButton)findViewById(R.id.help_the_three);
		img.setBackgroundResource(R.drawable.dot_unselected);
		imgVies.add(img);
		
		LinearLayout.LayoutParams lap = (LinearLayout.LayoutParams)mFaceViewpaper.getLayoutParams();  
		// The pager height is three face rows; its width keeps its XML value.
		lap.height=height_face_item*3;//默认为3行
		lap.width=lap.width;
		mFaceViewpaper.setLayoutParams(lap);
		
		FaceViewPagerAdapter viewAdapter = new FaceViewPagerAdapter();
		mFaceViewpaper.setAdapter(viewAdapter);
		
		mFaceViewpaper.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Marks the selected page's dot and clears the other two; the loop bound 3 matches
				// the three pages and three dots.
				for(int i = 0; i < 3; i++){  
					if (position == i){  
						mFaceViewpaper.setCurrentItem(i);  
						imgVies.get(position).setBackgroundResource(R.drawable.dot_selected);  
					}else{  
						imgVies.get(i).setBackgroundResource(R.drawable.dot_unselected);
					}
				}  
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	/**
	 * Derives every panel size from mApp.screenW. Example with screenW 720, and dip2px giving 70
	 * for 35 dp and 30 for 15 dp: width_more_item 240, width_more_image 180 capped to 90,
	 * height_more_item 160, width_face_item 120, height_face_item (320-30)/3 = 96,
	 * width_face_image 90 capped to 75, and mMoreHeight 320.
	 */
	private void initSize() {
		// This first value is overwritten at the end of the method by the height of two extras
		// rows.
		mMoreHeight=mApp.screenW*5/12;//更多高度
		
		width_more_item=mApp.screenW/3;
		width_more_image=width_more_item*3/4;
		if (width_more_image>90) {
			width_more_image=90;
		}
		height_more_image=width_more_image;
		height_more_item=height_more_image+ViewUtil.dip2px(this, 35);
		
		width_face_item=mApp.screenW/6;
		// Three face rows share the height of two extras rows, less 15 dp.
		height_face_item=(height_more_item*2-ViewUtil.dip2px(this, 15))/3;
		width_face_image=width_face_item*3/4;
		if (width_face_image>75) {
			width_face_image=75;
		}
		height_face_image=width_face_image;
		
		mMoreHeight=height_more_item*2;//更多高度
		
		InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys change the music stream with the system volume UI shown and a sound played,
		// and are reported as handled because flag stays true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audio.adjustStreamVolume(
			AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audio.adjustStreamVolume(
			AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			// Back first closes an open panel and is consumed; only from text entry does it reach
			// the default handling.
			if(mChatBottomType!=CHAT_BOTTOM_ENTERTEXT){
				mMsgEdit.clearFocus();
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
				return flag;
			}else{
				flag=super.onKeyDown(keyCode, event);
			}
		}else {
			// 调用父类，如果不调用，则其他键不工作
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		if (v==mHeadLeftBtn) {
			
		} else if (v==mMoreBtn) {
			// The more, voice and menu-change buttons each toggle between their own panel and text
			// entry.
			if (mChatBottomType==CHAT_BOTTOM_ENTERMORE) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERMORE);
			}
		} else if(v==mVoiceBtn) {
			if (mChatBottomType==CHAT_BOTTOM_ENTERVOICE) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERVOICE);
			}
		} else if(v==mChangeMenuBtn) {
			if (mChatBottomType==CHAT_BOTTOM_BUSINESSMENU) {
				changeChatBottomVisible(CHAT_BOTTOM_ENTERTEXT);
			} else {
				changeChatBottomVisible(CHAT_BOTTOM_BUSINESSMENU);
			}
		}
	}
	
}

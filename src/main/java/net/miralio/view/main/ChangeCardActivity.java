/*
 * Builds a card-exchange screen where holding a button broadcasts the user's own card over the
 * MQTT topic "public/touch" and collects other users' cards, passed to addItem, into three columns
 * of selectable tiles. While the button is held, a background thread publishes the serialized
 * own-card JSON about once a second; releasing it unsubscribes and stops the loop. Tapping tiles
 * toggles their "select" flag, and the finish button sends the selected uids to
 * FriendServices.exchangeFriend. The response callback saves the returned friends, refreshes
 * GroupFragment and marks each tile with an ok or error icon. list_data, list_view and list_uid
 * share one index per tile, stored as the view's tag.
 */
package net.miralio.view.main;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.services.MqttServiceDelegate;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class ChangeCardActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	/**
	 * Static handle to the live instance, set in initView and cleared in onDestroy only if it
	 * still points to this instance.
	 */
	public static ChangeCardActivity self;
	private MApplication mApp;
	private LayoutInflater inflater;
	private FinalBitmap head_fb;
	private FriendServices fservices;
	private Resources resource;
	private Animation in_anim;

	private RelativeLayout.LayoutParams sparams,hparams;
	private LinearLayout.LayoutParams vparams;
	private Drawable select_da,noselect_da,ok_da,wait_da,error_da;
	
	private ImageButton long_ibtn;
	private ImageView left_img,right_img;
	private LinearLayout layout1,layout2,layout3;
	private ScrollView scroll_view;
	private LoadingDialog load_dialog;
	
	private int item_width,item_height,select_width,head_width;
	
	/**
	 * JSON of the user's uid, name, version and select=false, published as the payload on each
	 * broadcast tick.
	 */
	private String str_mydata = "";
	/**
	 * View ids for the three columns start at 100, 200 and 300 and each grows by one per added
	 * view.
	 */
	private int last_id1 = 100;
	private int last_id2 = 200;
	private int last_id3 = 300;
	/**
	 * Column for the next tile, cycling 1, 2, 3, 1 so tiles fill the columns round-robin.
	 */
	private int curr_item = 1;
	private int curr_height = 0;
	/**
	 * Per-tile data maps, indexed by the same position as list_view and the view tag; entries are
	 * appended and never removed.
	 */
	private List<Map<String,Object>> list_data;
	private List<View> list_view;
	/**
	 * Maps a uid to its index in list_data and list_view; used for duplicate checks and for
	 * locating tiles in setChangeFinish.
	 */
	private Map<String, Integer> list_uid;
	/**
	 * Counts 250 ms ticks of the broadcast thread; it is not reset on release, so a new press can
	 * publish sooner than a full second.
	 */
	private int second_index = 0;
	/**
	 * The current broadcast thread; a new press replaces it, and any older thread sees the
	 * mismatch and exits its loop.
	 */
	private volatile Thread long_thread;
	private volatile boolean is_long = false;
	private volatile boolean save_failed = false;
	/**
	 * When true, the next isExist call reports the uid as existing, so the first card passed to
	 * addItem after start or after each release is not added.
	 */
	private boolean is_first = true;
	
	/**
	 * 交换名片的回调
	 */
	AjaxCallBack<ListFriendInfo> change_cb = new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

		// Shows the failure text in the loading dialog; no tile state is changed.
		@Override
		public void onFailure(Throwable t, String info) {
			super.onFailure(t, info);
			load_dialog.setFinishFailure("交换失败!");
		}

		// Persists every FriendInfo from the response through fservices and records in save_failed
		// whether any save threw; onSuccess reads that flag, so it expects this to have run for
		// the same response.
		@Override
		public ListFriendInfo doData(ListFriendInfo m) {
			// Cleared first so a failure from an earlier exchange does not leak into this one.
			save_failed = false;
			try {
				if(m!=null){
					List<FriendInfo> cards = m.getData();
					if(cards!=null){
						if(cards.size()>0){
							for(int i=0;i<cards.size();i++){
								fservices.saveFriend(cards.get(i));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				save_failed = true;
			}
			return super.doData(m);
		}

		@Override
		public void onSuccess(ListFriendInfo m) {
			// Success needs both a server result of 1 and all local saves to have succeeded;
			// otherwise only the failure text is shown.
			if(m.getResult() == 1 && !save_failed){
				load_dialog.setFinishSuccess("交换成功!");
				String str_send_back= m.getMsg();
				if(str_send_back!=null&&!("".equals(str_send_back))){
					try {
						if(GroupFragment.self!=null){
							GroupFragment.self.getFriendListLocal();
						}
						// The msg field carries a JSON object of uid lists under add_ok,
						// add_error, send_ok and send_error; parse errors are printed and leave
						// the tiles unchanged.
						Map<String, List<String>> map_back_list = new JSONDeserializer<Map<String, List<String>>>().deserialize(str_send_back);
						setChangeFinish(map_back_list);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				load_dialog.setFinishFailure("交换失败!");
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_card_layout);
		
		initView();
		initSize();
		addEmptyItem();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared first so that a newer instance, already stored in self, is not cleared by an
		// older one being destroyed.
		if(self == this){
			self = null;
		}
	}
	
	private void initView(){
		self = this;
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		fservices = FriendServicesImpl.getInstance(mApp);
		resource = getResources();
		in_anim = AnimationUtils.loadAnimation(this, R.anim.change_in_anim);
		
		long_ibtn = (ImageButton) findViewById(R.id.change_card_long_btn);
		layout1 = (LinearLayout) findViewById(R.id.change_card_content_layout1);
		layout2 = (LinearLayout) findViewById(R.id.change_card_content_layout2);
		layout3 = (LinearLayout) findViewById(R.id.change_card_content_layout3);
		left_img = (ImageView) findViewById(R.id.change_card_long_img);
		right_img = (ImageView) findViewById(R.id.change_card_long_img2);
		scroll_view = (ScrollView) findViewById(R.id.change_card_scroll);
		
		long_ibtn.setOnTouchListener(new LongTouchListener());
		
		list_data = new ArrayList<Map<String,Object>>();
		list_view = new ArrayList<View>();
		list_uid = new HashMap<String, Integer>();
		
		Map<String, Object> my_data = new HashMap<String, Object>();
		my_data.put("uid", mApp.userinfo.getUid());
		my_data.put("name", mApp.userinfo.getName());
		my_data.put("version", mApp.userinfo.getVersion());
		my_data.put("select", false);
		str_mydata = new JSONSerializer().deepSerialize(my_data);
		
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		initTitle();
	}
	
	private void initTitle(){
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(resource.getString(R.string.change_card_title));
	}
	
	private void initSize(){
		// Tiles are a third of the screen width and square. For screenW 720 this gives item 240,
		// head 240*3/4+5 = 185 and select icon 240/4 = 60.
		item_width = (int) (mApp.screenW/3.0);
		item_height = item_width;
		head_width = (int) (item_width*3/4.0+5);
		select_width = (int) (item_width/4.0);
		
		vparams = new LinearLayout.LayoutParams(item_width, item_height);
		sparams = new RelativeLayout.LayoutParams(select_width, select_width);
		sparams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		sparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		hparams = new RelativeLayout.LayoutParams(head_width,head_width);
		hparams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		
		select_da = resource.getDrawable(R.drawable.change_card_select);
		noselect_da = resource.getDrawable(R.drawable.change_card_noselect);
		ok_da = resource.getDrawable(R.drawable.change_card_ok);
		wait_da = resource.getDrawable(R.drawable.change_card_wait);
		error_da = resource.getDrawable(R.drawable.change_card_error);
	}
	
	/**
	 * 增加孔位
	 * @param map
	 */
	public void addItem(Map<String, Object> map){
		try {
			// Skips the current uid, any uid already shown, and the first call after each release
			// (see is_first); map must contain uid, name and version, or the exception is caught
			// and printed.
			if(isExist(map.get("uid").toString())){
				return;
			}
			
			// Takes the next id of the target column before the counters are advanced below.
			int id = 0;
			if(curr_item==1){
				id = last_id1;
			}else if(curr_item == 2){
				id = last_id2;
			}else{
				id = last_id3;
			}
			
			View view = inflater.inflate(R.layout.change_card_item_layout, null);
			ImageView item_img = (ImageView) view.findViewById(R.id.change_card_item_img);
			TextView item_txt = (TextView) view.findViewById(R.id.change_card_item_txt);
			ImageView select_img = (ImageView) view.findViewById(R.id.change_card_item_select_img);
			ImageView view1 = (ImageView) view.findViewById(R.id.change_card_item_bg_img);
			FrameLayout layout = (FrameLayout) view.findViewById(R.id.change_card_item_head_layout);
			
			item_txt.setText(map.get("name").toString());
			
			String str_url = "";
			try {
				str_url = "http://files.example/" + FileUtil.getSeparatePath(map.get("uid").toString(), "user") 
						+ "m_user_" + map.get("uid").toString() + ".jpg~" + map.get("version").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			head_fb.display(item_img, str_url,true);
			
			view.setId(id);
			// The tag is the index this tile will occupy in list_data, read back by
			// ViewOnClickListener; it must be set before list_data.add.
			view.setTag(list_data.size());
			view.setOnClickListener(new ViewOnClickListener());
			
			select_img.setLayoutParams(sparams);
			layout.setLayoutParams(hparams);
			view.startAnimation(in_anim);
			
			// Adds the tile to the current column, advances that column's id counter and moves to
			// the next column.
			if(curr_item==1){
				last_id1++;
				layout1.addView(view, vparams);
				curr_item = 2;
			}else if(curr_item==2){
				last_id2++;
				layout2.addView(view, vparams);
				curr_item = 3;
			}else{
				last_id3++;
				layout3.addView(view, vparams);
				curr_item = 1;
			}
			
			// Registered under list_data.size() before the add, so the uid index, the tag and the
			// list positions all agree.
			list_uid.put(map.get("uid").toString(), list_data.size());
			list_data.add(map);
			list_view.add(view);
			
			toScrollBottom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 空 孔位
	 */
	private void addEmptyItem(){
		// Puts a half-height transparent spacer at the top of the middle column, offsetting it
		// from the side columns; it takes id 200, so real middle tiles start at 201.
		View view = inflater.inflate(R.layout.change_card_item_layout, null);
		ImageView view1 = (ImageView) view.findViewById(R.id.change_card_item_img);
		ImageView select_img = (ImageView) view.findViewById(R.id.change_card_item_select_img);
		TextView txt = (TextView) view.findViewById(R.id.change_card_item_txt);
		FrameLayout layout = (FrameLayout) view.findViewById(R.id.change_card_item_head_layout);
		
		view.setBackgroundResource(R.color.transparent);
		
		view.setId(last_id2);
		layout.setVisibility(View.GONE);
		txt.setVisibility(View.GONE);
		select_img.setVisibility(View.GONE);
		
		// Height is half a tile, e.g. 120 for a 240-wide tile, and curr_height grows by the same
		// half.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item_width,(int) (item_width/2.0));
		last_id2++;
		layout2.addView(view, params);
		curr_height = curr_height+(int) (item_height/2.0);
	}
	
	/**
	 * 是否已存在,包括自己
	 * @param str_uid
	 * @return
	 */
	private boolean isExist(String str_uid){
		boolean result = false;
		// Consumes the one-shot flag and reports the uid as present even if it is new.
		if(is_first){
			is_first = false;
			result = true;
		}else if(mApp.userinfo.getUid().equals(str_uid)){
			result = true; //用户的UID
		}else if(list_uid.get(str_uid)!=null){
			result = true;//已包含在列表中
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:
			// Collects selected uids with a trailing comma, e.g. "a,b," trimmed to "a,b"; with
			// none selected it shows a toast and sends nothing.
			StringBuffer sbuffer = new StringBuffer();
			for(int i=0;i<list_data.size();i++){
				Map<String, Object> map = list_data.get(i);
				if((Boolean) map.get("select")){
					sbuffer.append(map.get("uid").toString()+",");
				}
			}
			
			String str_cards = "";
			if(!"".equals(sbuffer.toString())){
				str_cards= sbuffer.substring(0, sbuffer.length()-1);
			}else{
				Toast.makeText(this, "请选择交换的名片!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String str_message = mApp.userinfo.getName()+"向你打招呼了!";
			load_dialog.show();
			load_dialog.setText("正在交换");
			fservices.exchangeFriend(mApp,str_cards,str_message, change_cb);
			break;
		}
	}
	
	class LongTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press plays the sound, subscribes to the topic, starts a fresh broadcast thread and
			// the side animations; release or cancel undoes these and re-arms is_first.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				SystemUtil.playChangeSound(ChangeCardActivity.this);
				MqttServiceDelegate.subcribe(ChangeCardActivity.this, "public/touch");
				is_long = true;
				long_thread = new Thread(runnable);
				long_thread.start();
				startAnim();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP	:
				SystemUtil.stopChangeSound();
				MqttServiceDelegate.unsubcribe(ChangeCardActivity.this, "public/touch");
				is_long = false;
				is_first = true;
				endAnim();
				break;
			default:
				break;
			}
			// Returning false leaves the event to the button's own touch handling.
			return false;
		}
		
	}
	
	class ViewOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			Map<String, Object> map = list_data.get(tag);
			// Tiles already marked is_send by setChangeFinish ignore taps; others flip select and
			// swap the select or noselect icon.
			if(map.get("is_send")==null || !(Boolean)map.get("is_send")){
				if((Boolean) map.get("select")){
					map.put("select", false);
					ImageView select_img = (ImageView) v.findViewById(R.id.change_card_item_select_img);
					select_img.setBackgroundDrawable(noselect_da);
				}else{
					map.put("select", true);
					ImageView select_img = (ImageView) v.findViewById(R.id.change_card_item_select_img);
					select_img.setBackgroundDrawable(select_da);
				}
			}
		}
		
	}
	
	/**
	 * 设置交换完成的方法,显示图标
	 * @param map
	 */
	private void setChangeFinish(Map<String, List<String>> map){
		// For each uid in the four result lists, finds its tile by list_uid, sets the ok or error
		// icon and marks it sent and unselected so it can't be picked again.
		List<String> add_ok = map.get("add_ok");
		if(add_ok!=null&&add_ok.size()>0){
			for(int i=0;i<add_ok.size();i++){
				String str_uid = add_ok.get(i);
				// Every uid in the lists has to be present in list_uid; the unboxed index is used
				// for both list_view and list_data.
				int tag1 = list_uid.get(str_uid);
				ImageView view = (ImageView) list_view.get(tag1).findViewById(R.id.change_card_item_select_img);
				view.setBackgroundDrawable(ok_da);
				
				Map<String, Object> map_data = list_data.get(tag1);
				map_data.put("is_send", true);
				map_data.put("select", false);
			}
		}
		
		List<String> add_errors = map.get("add_error");
		if(add_errors!=null&&add_errors.size()>0){
			for(int i=0;i<add_errors.size();i++){
				String str_uid = add_errors.get(i);
				int tag1 = list_uid.get(str_uid);
				ImageView view = (ImageView) list_view.get(tag1).findViewById(R.id.change_card_item_select_img);
				view.setBackgroundDrawable(error_da);
				
				Map<String, Object> map_data = list_data.get(tag1);
				map_data.put("is_send", true);
				map_data.put("select", false);
			}
		}
		
		List<String> send_ok = map.get("send_ok");
		if(send_ok!=null&&send_ok.size()>0){
			for(int i=0;i<send_ok.size();i++){
				String str_uid = send_ok.get(i);
				int tag1 = list_uid.get(str_uid);
				ImageView view = (ImageView) list_view.get(tag1).findViewById(R.id.change_card_item_select_img);
				view.setBackgroundDrawable(ok_da);
				
				Map<String, Object> map_data = list_data.get(tag1);
				map_data.put("is_send", true);
				map_data.put("select", false);
			}
		}
		
		List<String> send_error = map.get("send_error");
		if(send_error!=null&&send_error.size()>0){
			for(int i=0;i<send_error.size();i++){
				String str_uid = send_error.get(i);
				int tag1 = list_uid.get(str_uid);
				ImageView view = (ImageView) list_view.get(tag1).findViewById(R.id.change_card_item_select_img);
				view.setBackgroundDrawable(error_da);
				
				Map<String, Object> map_data = list_data.get(tag1);
				map_data.put("is_send", true);
				map_data.put("select", false);
			}
		}
	}
	
	/************************************方法******************************************/
	/**
	 * 自动滚动到底部
	 */
	private void toScrollBottom(){
		// Posted so the scroll runs after the newly added view has been laid out.
		scroll_view.post(new Runnable() {
			@Override
			public void run() {
				scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Loops while the button is held and this thread is still the current one; the second
			// check after sleeping stops a replaced thread before it publishes.
			while(is_long && Thread.currentThread()==long_thread){
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
				if(Thread.currentThread()!=long_thread){
					break;
				}
				// Publishes on every fourth 250 ms tick, i.e. about once per second of holding.
				second_index++;
				if(second_index==4){
					second_index = 0;
					MqttServiceDelegate.publish(ChangeCardActivity.this, "public/touch", str_mydata.getBytes());
				}
			}
		}
	};
	
	/**
	 * 开始动画
	 */
	private void startAnim(){
		left_img.setVisibility(View.VISIBLE);
		// The background is loaded as an AnimationDrawable and started; the cast relies on the
		// anim resource being a frame animation.
		left_img.setBackgroundResource(R.anim.change_left_anim);
		AnimationDrawable anim = (AnimationDrawable) left_img.getBackground();
		anim.start();
		
		right_img.setVisibility(View.VISIBLE);
		right_img.setBackgroundResource(R.anim.change_right_anim);
		AnimationDrawable anim2 = (AnimationDrawable) right_img.getBackground();
		anim2.start();
	}
	
	/**
	 * 结束动画
	 */
	private void endAnim(){
		// Hides both side images on release; their frame animations are not stopped here.
		left_img.setVisibility(View.INVISIBLE);
		right_img.setVisibility(View.INVISIBLE);
		left_img.clearAnimation();
		right_img.clearAnimation();
	}

	@Override
	public void dialogResult(int id, int result) {
	}
}

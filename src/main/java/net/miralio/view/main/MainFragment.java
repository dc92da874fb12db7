/*
 * Serves as the home-screen fragment. It wires a set of tiles and a three-item drop-down popup so
 * each one starts another activity, some after logging an analytics event with MobclickAgent. It
 * also shows or hides a network warning bar using the state read from MainActivity. The local
 * group chat list is loaded in onCreate and again in onResume, and a Handler then cycles the group
 * names through an AutoTextView every 2000 ms. onResume restarts that cycle at index 0 and onPause
 * cancels it.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.model.db.GroupInfo;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.SystemUtil;
import net.miralio.view.diyview.AutoTextView;
import net.miralio.view.info.InfoGroupChatListActivity;
import net.miralio.view.more.CardEditActivity;
import net.miralio.view.search.NearCardActivity;

public class MainFragment extends Fragment implements OnClickListener {
	private static final String TAG = "MainFragment";
	private ImageButton left_btn, right_btn;
	private UserServices uservices;
	private LinearLayout net_layout,setting_layout;
	private RelativeLayout top_layout, mchange_layout,mparty_layout, mnear_layout,
			mrecommon_layout, mcode_layout, medit_layout,mbusiness_layout;
	private PopupWindow popup;
	private LayoutInflater inflater;
	private LinearLayout change_layout, code_layout, update_layout;
	private TextView warn_txt;
	private boolean isnet = false;
	private LinearLayout.LayoutParams card_params;
	private RelativeLayout.LayoutParams bar_params;
	private int screen_width, bigheight, cardwidth, cardheight;
	private MApplication mApp;
	/**
	 * Index into mGroupChatList of the name now shown. onResume resets it to 0 and switchRunnable
	 * advances it, wrapping back to 0.
	 */
	private int position=0;
	/**
	 * loadGroupListLocal replaces this list object, so the instance created here is used only
	 * until onCreate runs.
	 */
	private List<GroupInfo> mGroupChatList = new ArrayList<GroupInfo>();
	private AutoTextView mTextView02;
	public static MainFragment instance() {
		MainFragment self = new MainFragment();
		return self;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mApp is set here, before any view exists, because loadGroupListLocal passes it to
		// GroupServicesImpl.
		mApp = (MApplication) getActivity().getApplication();
		loadGroupListLocal();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		mApp = (MApplication) getActivity().getApplication();

		View view = inflater.inflate(R.layout.main_fragment_layout, null);
		left_btn = (ImageButton) view
				.findViewById(R.id.main_fragment_left_btn);
		right_btn = (ImageButton) view
				.findViewById(R.id.main_fragment_right_btn);
		top_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_top_layout);
		net_layout = (LinearLayout) view.findViewById(R.id.main_fragment_net_layout);
		setting_layout = (LinearLayout) view.findViewById(R.id.common_net_setting_layout);
		warn_txt = (TextView) view.findViewById(R.id.main_fragment_warn_txt);
		mchange_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_change_layout);
		mnear_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_near_layout);
		mrecommon_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_recommon_layout);
		mparty_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_party_layout);
		mcode_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_code_layout);
		medit_layout = (RelativeLayout) view
				.findViewById(R.id.main_fragment_edit_layout);
		mbusiness_layout = (RelativeLayout) view.findViewById(R.id.main_fragment_business_layout);
		mTextView02 = (AutoTextView) view.findViewById(R.id.switcher02);
		mchange_layout.setOnClickListener(this);
		mnear_layout.setOnClickListener(this);
		mrecommon_layout.setOnClickListener(this);
		mparty_layout.setOnClickListener(this);
		mcode_layout.setOnClickListener(this);
		medit_layout.setOnClickListener(this);
		mbusiness_layout.setOnClickListener(this);
		return view;
	}
	
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These listeners are attached here because the button fields are only filled once
		// onCreateView has run.
		left_btn.setOnClickListener(new LeftBtnOnListener());
		right_btn.setOnClickListener(new RightBtnOnListener());
		setting_layout.setOnClickListener(new SettingOnListener());
		
		// The network state is copied from MainActivity's static instance when there is one.
		// Otherwise isnet keeps its current value, which starts as false and so shows the warning
		// bar.
		if(MainActivity.self != null){
			isnet = MainActivity.self.isnet;
		}

		OpenNetBar(isnet);
		super.onActivityCreated(savedInstanceState);
		// initSize reads mApp.screenW, so mApp must already be assigned.
		initSize();
	}
	
	public void onResume() {
		super.onResume();
		
		loadGroupListLocal();		
		
		// Rotation starts only when at least one group exists. Removing the callback first keeps
		// an earlier post from running alongside the new one.
		if (mGroupChatList.size() > 0) {
			
			handler.removeCallbacks(switchRunnable);

			mTextView02.setText(mGroupChatList.get(0).getName());
			
			position=0;
			
			// The first name is shown at once and the first switch happens 2000 ms later.
			handler.postDelayed(switchRunnable, 2000);
		}
		
		
	}
	
	
	

	/**
	 * True means the network is available and the bar is hidden; false shows the bar. The null
	 * checks let callers use this before the view is inflated.
	 */
	public void OpenNetBar(boolean isvisible) {
		isnet = isvisible;

		if (isnet == false) {
			if (net_layout != null) {
				net_layout.setVisibility(LinearLayout.VISIBLE);
			}
		} else {
			if (net_layout != null) {
				net_layout.setVisibility(LinearLayout.GONE);
			}
		}
	}

	private void initSize() {
		screen_width = mApp.screenW;
		// For example, with screenW 1080, bigheight is 648, cardwidth is 540 and cardheight is
		// 324.
		bigheight = (int) (screen_width * 3 / 5.0);

		cardwidth = (int) (screen_width * 1 / 2.0);
		cardheight = (int) (cardwidth * 3 / 5.0);
		card_params = new LinearLayout.LayoutParams(cardwidth, cardheight);

		// The bar is a quarter of the card height, 81 for a 324 card, and is pinned to the
		// parent's bottom edge.
		bar_params = new RelativeLayout.LayoutParams(cardwidth,
				(int) (cardheight * 0.25));
		bar_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

	}

	private void showPopupWindow() {

		// The popup layout and its listeners are built fresh on every right-button press, and
		// popup always refers to the most recent window.
		View view = inflater.inflate(R.layout.main_fragment_popup_layout, null);

		change_layout = (LinearLayout) view
				.findViewById(R.id.main_fragment_popup_change);
		code_layout = (LinearLayout) view
				.findViewById(R.id.main_fragment_popup_code);
		update_layout = (LinearLayout) view
				.findViewById(R.id.main_fragment_popup_update);

		PopupClickListener listener = new PopupClickListener();
		change_layout.setOnClickListener(listener);
		code_layout.setOnClickListener(listener);
		update_layout.setOnClickListener(listener);

		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so the outside-touch dismissal enabled on the next line
		// takes effect on PopupWindow.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);// 设置点击快速消失
		// The window is full width, focusable (the constructor's last argument) and anchored just
		// below top_layout.
		popup.showAsDropDown(top_layout);
	}

	// 点击右侧按钮显示变换方式
	class RightBtnOnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			showPopupWindow();
		}

	}
	
	//跳转系统设置页面
		class SettingOnListener implements OnClickListener {
			@Override
			public void onClick(View arg0) {
					// 打开系统设置页面
					SystemUtil.openSystemSetting(mApp);				
			}
		}

	// 点击左侧按钮显示左侧布局
	class LeftBtnOnListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Nothing happens when MainActivity has no live instance.
			if (MainActivity.self != null) {
				MainActivity.self.LeftAnimation();
			}
		}
	}

	/**
	 * This toggles warn_txt, and it is safe to call before the view exists because of the null
	 * check.
	 */
	public void setWarnImg(boolean isvisible) {
		if (warn_txt != null) {
			if (isvisible) {
				warn_txt.setVisibility(TextView.VISIBLE);
			} else {
				warn_txt.setVisibility(TextView.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This stops the name rotation while the fragment is not visible. onResume posts it again.
		handler.removeCallbacks(switchRunnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each tile id starts one activity. The change, near and edit tiles log an analytics event
		// first, and the near and edit tiles pass a "type" extra.
		switch (v.getId()) {

		case R.id.main_fragment_change_layout:		
			MobclickAgent.onEvent(mApp.getApplicationContext(), "kq_exchange");
			// 点击跳转变换页面
			Intent change_intent = new Intent();
			change_intent.setClass(mApp, ChangeCardActivity.class);
			startActivity(change_intent);
			break;

		case R.id.main_fragment_near_layout:	
			MobclickAgent.onEvent(mApp, "kq_nearby_card");
			// 点击跳转附近页面
			Intent card_intent = new Intent();
			card_intent.setClass(mApp, NearCardActivity.class);
			card_intent.putExtra("type", "card");
			startActivity(card_intent);
			break;

		case R.id.main_fragment_recommon_layout:
			// 点击跳转推荐页面
			Intent recommon_intent = new Intent();
			recommon_intent.setClass(mApp, MainRecommonActivity.class);
			startActivity(recommon_intent);
			break;

		case R.id.main_fragment_party_layout:
			// 点击跳转群聊页面
			Intent teamIntent = new Intent(getActivity(),InfoGroupChatListActivity.class);
			startActivity(teamIntent);		
			break;
			
		case R.id.main_fragment_code_layout:
			// 点击跳转二维码页面
			Intent code_intent = new Intent();
			code_intent.setClass(mApp, QRCodeActivity.class);
			startActivity(code_intent);
			break;

		case R.id.main_fragment_edit_layout:
			MobclickAgent.onEvent(mApp.getApplicationContext(), "kqmodifycard");
			// 点击跳转编辑页面
			Intent update_intent = new Intent();
			update_intent.setClass(mApp, CardEditActivity.class);
			update_intent.putExtra("type", "main");
			startActivity(update_intent);
			break;

		case R.id.main_fragment_business_layout:
			Intent business_intent = new Intent();
			business_intent.setClass(mApp, GetBusinssOppActivity.class);
			startActivity(business_intent);
			break;
			

		default:
			break;
		}
	}

	/**
	 * Three of the tile actions are repeated here with the same event keys. After any click,
	 * including an unmatched id, the popup is closed.
	 */
	class PopupClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.main_fragment_popup_change:
				MobclickAgent.onEvent(mApp.getApplicationContext(), "kq_exchange");
				Intent change_intent = new Intent();
				change_intent.setClass(mApp, ChangeCardActivity.class);
				startActivity(change_intent);
				break;
				
			case R.id.main_fragment_popup_code:
				Intent code_intent = new Intent();
				code_intent.setClass(mApp, QRCodeActivity.class);
				startActivity(code_intent);	
				break;
				
			case R.id.main_fragment_popup_update:
				MobclickAgent.onEvent(mApp.getApplicationContext(), "kqmodifycard");
				Intent update_intent = new Intent();
				update_intent.setClass(mApp, CardEditActivity.class);
				update_intent.putExtra("type", "main");
				startActivity(update_intent);
				break;
				
			default:
				break;
			}
			
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}

		}
	}
	
	public void loadGroupListLocal() {	
		// 加载本地群聊列表
		mGroupChatList.clear();		
	
		// The old list is emptied first, and then the field points at the list the service
		// returns.
		mGroupChatList = GroupServicesImpl.getInstance(mApp).getGroupListLocalMsg();
	}
	
	
	 /**
	  * This handler is bound to the looper of the thread that constructs the fragment, so
	  * switchRunnable runs on that thread.
	  */
	 Handler handler=new Handler();
	
	int counter=0;
	// 每两秒切换显示下一个群聊名称
	Runnable switchRunnable = new Runnable(){  
		@Override
		public void run() {
			mTextView02.next();
			
			// With three groups, position goes 0, 1, 2, then back to 0. If the list has been
			// reloaded empty, size-1 is -1, so position becomes 0 and the check below skips
			// setText.
			if(position< mGroupChatList.size()-1){
				position++;
			}else{
				position=0;
			}
			
			if(position< mGroupChatList.size()){
				
				mTextView02.setText(mGroupChatList.get(position).getName());
			}

			// The runnable reposts itself, so it repeats every 2000 ms until removeCallbacks runs
			// in onPause or onResume.
			handler.postDelayed(this, 2000);
		}
    };
}

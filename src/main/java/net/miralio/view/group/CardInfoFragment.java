/*
 * Shows one person's card page inside a pager: a description, an avatar, the front and back card
 * images, and a bottom action bar. onCreate reads a FavoritesInfo or GroupMember from the
 * arguments. onCreateView then sizes the views, copies the entry's fields into string fields
 * (initUserData), and uses those strings to load images and wire the action bar (initData). Clicks
 * open the greet, report, chat, recommend or dialer screens, flip between card faces, or send an
 * add-to-favourites request. Its callback stores the first returned record in doData and swaps the
 * favourite button for the recommend button in onSuccess.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.ReportActivity;

public class CardInfoFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Log tag passed to Ulog.
	 */
	private static final String TAG = "CardInfoFragment";
	
	/** MApplication */
	private MApplication mApp;
	
	/** 好友服务 */
	private FriendServices fservices;
	/**
	 * Used for the local favourite lookup and for the add-favourites request and its storage.
	 */
	private UserServices uservices;
	
	
	/** LoadingDialog*/
	private LoadingDialog load_dialog;
	
	/** view */
	private View view;
		
	/** 描述信息*/
	private TextView desc_txt;
	
	/** 名片正面*/
	private ImageView card_img;
	/** 名片反面*/
	private ImageView card_img2;
	/** 旋转图标*/
	private ImageView rotate_img;
	/** 头像*/
	private ImageView head_img;
	/** 描述的长度*/
	private TextView desc_num_txt;
	
	/** 图片缓存*/
	private FinalBitmap head_fb;
	/**
	 * Card faces use the big cache and the avatar uses the small one; both cache directories are
	 * keyed by the logged-in user's uid.
	 */
	private FinalBitmap card_fb;
	/** 是否是好友 */
	private boolean isfriend = true;
	/**
	 * bottom_layout is the chat/phone bar and bottom_layout2 the hello/report bar;
	 * initBottomLayout leaves exactly one of them visible.
	 */
	private LinearLayout bottom_layout,bottom_layout2;
	private LinearLayout back_layout,chat_layout,phone_layout;
	private LinearLayout recommon_layout ,favorites_layout;
	private LinearLayout back_layout2,hello_layout,report_layout;
	private LinearLayout recommon_layout2 ,favorites_layout2;
	private FrameLayout top_layout ,head_layout;
	private ProgressBar probar;
	private LinearLayout group_layout;
	
	/**
	 * Expected to be a FavoritesInfo or GroupMember; any other type leaves every string field at
	 * its empty default.
	 */
	private Object cardInfo;
	private boolean isfrist = true;
	
	/**
	 * When true, the recommend button is shown in place of the favourite button.
	 */
	private boolean is_favorites = false;
	/** information*/
	private String descStr = "";
	/**
	 * Uid of the person shown; it builds the image addresses and is passed as the "uid" extra to
	 * the screens opened from here.
	 */
	private String fuidStr = "";
	private String nameStr = "";
	private String versionStr = "";
	private String telephoneStr = "";
	
	/**
	 * The cast to Serializable throws ClassCastException here if the entry does not implement it;
	 * the fragment reads it back from the arguments under "data".
	 */
	public static CardInfoFragment instance(Object cardInfo)
	{
		CardInfoFragment fragment = new CardInfoFragment();
		Bundle buld = new Bundle();
		buld.putSerializable("data", (Serializable)cardInfo);
		fragment.setArguments(buld);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// getArguments() is only non-null when the fragment was built through instance().
		cardInfo = getArguments().getSerializable("data");
		super.onCreate(savedInstanceState);
	}
	private LayoutInflater inflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		this.inflater = inflater;
		// Services and the loading dialog are created again on each view creation.
		mApp = (MApplication) getActivity().getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		uservices = new UserServicesImpl(mApp);
		load_dialog = new LoadingDialog(getActivity());
		
		// Inflated without a parent, so root layout params from XML are not applied; initSize sets
		// the key sizes explicitly.
		view = inflater.inflate(R.layout.main_cardinfo_layout, null);
		desc_txt = (TextView) view.findViewById(R.id.card_info_describe);
		card_img = (ImageView) view.findViewById(R.id.card_info_card_img);
		card_img2 = (ImageView) view.findViewById(R.id.card_info_card_img2);
		rotate_img = (ImageView) view.findViewById(R.id.card_info_rotate_img);
		head_img = (ImageView) view.findViewById(R.id.card_info_head_img);
		desc_num_txt = (TextView) view.findViewById(R.id.card_info_describe_num);
		top_layout= (FrameLayout) view.findViewById(R.id.card_info_top_layout);
		head_layout= (FrameLayout) view.findViewById(R.id.card_info_head_layout);
		probar= (ProgressBar) view.findViewById(R.id.card_info_probar);
		group_layout = (LinearLayout) view.findViewById(R.id.card_info_group_layout);
		
		
		
		// All three card controls go to the same flip branch in onClick.
		card_img.setOnClickListener(this);
		rotate_img.setOnClickListener(this);
		card_img2.setOnClickListener(this); 
		
		// 创建FinalBitmap图片缓存类实例
		card_fb = FinalBitmap.createBigFB(mApp, FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadingImage(R.drawable.default_image);    // 配置加载中显示的图片
		card_fb.configLoadfailImage(R.drawable.default_image);   // 配置加载错误时显示的图片
		
		// 创建FinalBitmap图片缓存类实例
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadingImage(R.drawable.default_head);    // 配置加载中显示的图片
		head_fb.configLoadfailImage(R.drawable.default_head);      // 配置加载失败时显示的图片
		
		// Order matters: initUserData fills the strings that initData reads.
		initSize();
		probar.setVisibility(View.GONE);
		initUserData();
		initData();
		
		return view;
	}

	/**
	 * Derives sizes from screen width: card height is 3/5 of the width, the avatar is a square one
	 * third of the card height, and the top area is the card plus half an avatar. Example: screenW
	 * 1080 gives card 648, avatar 216, top area 648 + 108 = 756.
	 */
	private void initSize()
	{
		int card_height = (int)(mApp.screenW* 3 / 5.0);
		int head_height = (int) (card_height/3.0);
		int layout_height= card_height+ (int) (head_height/2.0);
		
		LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(mApp.screenW, layout_height);
		LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(mApp.screenW, card_height);
		FrameLayout.LayoutParams head_params = new FrameLayout.LayoutParams(head_height,head_height);
		FrameLayout.LayoutParams hlayout_params = new FrameLayout.LayoutParams(head_height,head_height);
		
		top_layout.setLayoutParams(top_params);
		card_img.setLayoutParams(card_params);
		card_img2.setLayoutParams(card_params);
		head_img.setLayoutParams(head_params);
		head_layout.setLayoutParams(hlayout_params);
	}
	
	/**
	 * The two entry types name the uid differently: FavoritesInfo uses getFuid and GroupMember
	 * uses getUid.
	 */
	private void initUserData()
	{
		if(cardInfo instanceof FavoritesInfo)
		{
			descStr = ((FavoritesInfo)cardInfo).getDesc();
			fuidStr = ((FavoritesInfo)cardInfo).getFuid();
			versionStr = ((FavoritesInfo)cardInfo).getVersion();
			nameStr = ((FavoritesInfo)cardInfo).getName();
			telephoneStr = ((FavoritesInfo)cardInfo).getCellphone();
		}
		else if(cardInfo instanceof GroupMember)
		{
			descStr = ((GroupMember)cardInfo).getDesc();
			fuidStr = ((GroupMember)cardInfo).getUid();
			versionStr = ((GroupMember)cardInfo).getVersion();
			nameStr = ((GroupMember)cardInfo).getName();
			telephoneStr = ((GroupMember) cardInfo).getCellphone();
		}
		
		Ulog.i(TAG, "descStr:"+descStr);
		
	}
	
	/**
	 * When cardInfo is null nothing is shown and the bottom bar gets no listeners.
	 */
	private void initData()
	{
		if(cardInfo != null)
		{
			// 显示描述信息
			if("".equals(descStr))
			{
				desc_txt.setText("暂无描述信息");
			}
			else
			{
				desc_txt.setText(descStr);
				desc_num_txt.setText(desc_txt.getText().length()+"/140");
			}
			
			// 显示头像
			String str_url ="http://file.bizshare.example/"+FileUtil.getSeparatePath(fuidStr,"user")+"m_user_"+fuidStr+".jpg?v="+versionStr;
			head_fb.display(head_img, str_url,true);
			
			// 显示名片正面
			String str_url2 ="http://file.bizshare.example/"+FileUtil.getSeparatePath(fuidStr,"user")+"user_card_"+fuidStr+".jpg?v="+versionStr;
			card_fb.display(card_img, str_url2,500,300);
			
			// 显示名片反面
			String str_url3 ="http://file.bizshare.example/"+FileUtil.getSeparatePath(fuidStr,"user")+"user_card_back_"+fuidStr+".jpg?v="+versionStr;
			card_fb.display(card_img2, str_url3,500,300);
			
			initBottomLayout();
		}
	}
	
	
	
	/**
	 * Reads the favourite state for fuidStr, then chooses a bar by isfriend. In the chosen bar,
	 * exactly one of recommend or favourite is visible. Only the chosen bar's controls are looked
	 * up; the other bar's fields stay null.
	 */
	private void initBottomLayout()
	{
		bottom_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout1);
		bottom_layout2 =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout2);
		
		is_favorites = uservices.isFavoritesByLocal(mApp, fuidStr);
		
		if(isfriend)
		{
			back_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_back);
			chat_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_chat);
			phone_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_phone);
			recommon_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_recommon);
			favorites_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_favorites);
			
			if(is_favorites)
			{
				recommon_layout.setVisibility(View.VISIBLE);
				favorites_layout.setVisibility(View.GONE);
			}
			else
			{
				recommon_layout.setVisibility(View.GONE);
				favorites_layout.setVisibility(View.VISIBLE);
			}
			
			// 添加点击事件
			back_layout.setOnClickListener(this);
			chat_layout.setOnClickListener(this);
			phone_layout.setOnClickListener(this);
			recommon_layout.setOnClickListener(this);
			favorites_layout.setOnClickListener(this);
			
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_layout2.setVisibility(View.GONE);
		}
		else
		{
			back_layout2 =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_back2);
			hello_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_hello);
			report_layout =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_report);
			recommon_layout2 =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_recommon2);
			favorites_layout2 =(LinearLayout) view.findViewById(R.id.card_info_bottom_layout_favorites2);
			
			if(is_favorites)
			{
				recommon_layout2.setVisibility(View.VISIBLE);
				favorites_layout2.setVisibility(View.GONE);
			}else
			{
				recommon_layout2.setVisibility(View.GONE);
				favorites_layout2.setVisibility(View.VISIBLE);
			}
			
			// 添加点击事件
			back_layout2.setOnClickListener(this);
			hello_layout.setOnClickListener(this);
			report_layout.setOnClickListener(this);
			recommon_layout2.setOnClickListener(this);
			favorites_layout2.setOnClickListener(this);
			bottom_layout.setVisibility(View.GONE);
			bottom_layout2.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Dispatches on the id of the clicked view; ids not listed do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.card_info_bottom_layout_hello:
				Intent hello_intent = new Intent();
				// GreetActivity reads the "uid" extra as the recipient of the friend request.
				hello_intent.setClass(mApp, GreetActivity.class);
				hello_intent.putExtra("uid", fuidStr);
				startActivity(hello_intent);
				break;
			case R.id.card_info_bottom_layout_report:
				// 友盟统计
				MobclickAgent.onEvent(mApp, "ka_report");
				Intent report_intent = new Intent();
				report_intent.setClass(mApp, ReportActivity.class);
				report_intent.putExtra("uid", fuidStr);
				report_intent.putExtra("type", "user");
				startActivity(report_intent);
				break;
			case R.id.card_info_bottom_layout_back:
			case R.id.card_info_bottom_layout_back2:
				// Closes the hosting list activity through its static reference, which is null
				// once that activity is destroyed.
				if (CardInfoListActivity.self != null)
				{
					CardInfoListActivity.self.closeActivity();
				}
				break;
			case R.id.card_info_bottom_layout_chat:
				
				Intent chat_intent= new Intent();
				chat_intent.setClass(mApp,InfoChatActivity.class);
				
				chat_intent.putExtra("to_user_id", fuidStr);
				chat_intent.putExtra("to_user_name", nameStr);
				chat_intent.putExtra("to_user_type", "user");
				startActivity(chat_intent);
				
				break;
			case R.id.card_info_bottom_layout_phone:
				SystemUtil.callPhone(getActivity(), telephoneStr);
				break;
			case R.id.card_info_bottom_layout_recommon:
			case R.id.card_info_bottom_layout_recommon2:
				Intent recommon_intent= new Intent();
				recommon_intent.setClass(mApp,RecommendActivity.class);
				recommon_intent.putExtra("uid", fuidStr);
				startActivity(recommon_intent);
				break;
			case R.id.card_info_bottom_layout_favorites:
				// The dialog is shown before the request; addFavorites_cb ends it with a success
				// or failure text.
				load_dialog.show();
				load_dialog.setText("正在收藏");
				// "1" marks a request from the friend bar and "2" from the other bar; the callback
				// uses the returned id to pick which bar's buttons to swap.
				uservices.addFavorites(mApp, "1",fuidStr, addFavorites_cb);
				break;
			case R.id.card_info_bottom_layout_favorites2:
				load_dialog.show();
				load_dialog.setText("正在收藏");
				uservices.addFavorites(mApp, "2",fuidStr, addFavorites_cb);
				break;
			case R.id.card_info_card_img:
			case R.id.card_info_card_img2:
			case R.id.card_info_rotate_img:
				
				// Flips the card: whichever face is visible is hidden and the other is shown.
				if(card_img.getVisibility() == View.VISIBLE)
				{
					card_img.setVisibility(View.GONE);
					card_img2.setVisibility(View.VISIBLE);
				}
				else
				{
					card_img.setVisibility(View.VISIBLE);
					card_img2.setVisibility(View.GONE);
				}
				
				break;

		}
	}
	
	/**
	 * doData stores the first returned favourite record and passes the data on through
	 * super.doData. onSuccess finishes the dialog and, on success, swaps the favourite button for
	 * recommend.
	 */
	AjaxCallBack<ListFavoritesInfo> addFavorites_cb = new AjaxCallBack<ListFavoritesInfo>(ListFavoritesInfo.class)
	{
		
		@Override
		public void onSuccess(ListFavoritesInfo data)
		{
			// Only a result of 1 counts as success; a null response or any other result shows the
			// failure text.
			if (data != null && data.getResult() == 1)
			{
				if(load_dialog != null && load_dialog.isShowing())
				{
					load_dialog.setFinishSuccess("收藏成功");
				}
				// An id of "1" updates the friend bar's buttons; any other id updates the second
				// bar's buttons.
				if("1".equals(data.getId()))
				{
					favorites_layout.setVisibility(View.GONE);
					recommon_layout.setVisibility(View.VISIBLE);
				}else
				{
					favorites_layout2.setVisibility(View.GONE);
					recommon_layout2.setVisibility(View.VISIBLE);
				}
			}else
			{
				if(load_dialog != null && load_dialog.isShowing())
				{
					load_dialog.setFinishFailure("收藏失败");
				}
			}
				
		}

		@Override
		public ListFavoritesInfo doData(ListFavoritesInfo data)
		{
			if (data != null && data.getResult() == 1)
			{
				// Only the first element is saved; an empty list saves nothing.
				if (data.getData().size() > 0)
				{
					uservices.saveFavorites(mApp,data.getData().get(0));
				}
			}
			return super.doData(data);
		}
		
	};
	
	
	

}

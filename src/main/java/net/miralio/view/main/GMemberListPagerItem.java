/*
 * Shows one group member's card as a pager page. It reads the member from its arguments, sizes the
 * card area from the screen width, asks the server whether the member is a friend, and then fills
 * in the texts and loads the head image and both card faces. The friend answer picks one of two
 * bottom button bars, and a local favorites check decides whether that bar offers favorite or
 * recommend. Taps open chat, call, recommend, greet or report screens, send an add-favorite
 * request, close the hosting pager, or flip the card. Both network callbacks write into view
 * fields set up in onCreateView.
 */
package net.miralio.view.main;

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

import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.group.RecommendActivity;
import net.miralio.view.info.InfoChatActivity;

/**
 * @Description: 群友卡片展示
 */
public class GMemberListPagerItem extends Fragment implements View.OnClickListener {
	// 接口
	private GroupServicesImpl gservices;
	private FriendServices fservices;
	private UserServices uservices;
	private LayoutInflater inflater;
	private MApplication mApp;
	
	/**
	 * Set only by isfriend_cb and kept on the instance, so a rebuilt view reuses the last answer.
	 */
	private boolean isfriend = false;//是否是自己好友
	/**
	 * Cleared on the first onCreateView; later view rebuilds of the same instance skip the friend
	 * request.
	 */
	private boolean isfrist = true;//是否初次加载
	/**
	 * Read in initBottomLayout from local storage, not from the server.
	 */
	private boolean is_favorites=false;
	
	private View view;
	private TextView desc_txt,//用户描述
					desc_num_txt,//用户描述字数
					gname_txt,//群名称
					gdesc_txt,//群职位
					gmotto_txt;//座右铭
	private ImageView rotate_img,//旋转按钮
						head_img,//头像
						card_img,//背景卡片
						card_img2;//名片背景图第二页
	private FrameLayout top_layout,//上面部分
				            head_layout;//头像层
	private ProgressBar probar;//进度条
	private LinearLayout group_layout;//群布局
	private LoadingDialog load_dialog;
	
	private LinearLayout //底部布局
					bottom_layout,
					bottom_layout2,
					//好友名片底部布局
					back_layout,//返回
					chat_layout,//聊天
					phone_layout,//电话
					recommon_layout,//推荐
					favorites_layout,//收藏
					//非好友名片底部布局
					back_layout2,//返回
					hello_layout,//打招呼
					report_layout,//报告
					recommon_layout2,//推荐
					favorites_layout2;//收藏
	private FinalBitmap card_fb,head_fb;//图片加载类
	private GroupMember member;
	/**
	 * Carries the member in the argument bundle under "data", so onCreate can read it back when
	 * the fragment is recreated.
	 */
	public static GMemberListPagerItem instance(GroupMember userinfo) {
		GMemberListPagerItem fragment = new GMemberListPagerItem();
		Bundle buld = new Bundle();
		buld.putSerializable("data", userinfo);
		fragment.setArguments(buld);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the member before super.onCreate; onCreateView later needs it for the friend
        // request.
        member = (GroupMember) getArguments().getSerializable("data");
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater=inflater;
		mApp = (MApplication) getActivity().getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		uservices = new UserServicesImpl(mApp);
		gservices = GroupServicesImpl.getInstance(mApp);
		// The dialog is built on the pager activity's static instance, so this fragment must be
		// hosted while that activity is alive.
		load_dialog=new LoadingDialog(GMemberListViewPager.self);
		view=inflater.inflate(R.layout.group_card_info_layout, null);
		desc_txt=(TextView)view.findViewById(R.id.card_info_describe);
		card_img = (ImageView) view.findViewById(R.id.card_info_card_img);
		card_img2 = (ImageView) view.findViewById(R.id.card_info_card_img2);
		rotate_img = (ImageView) view.findViewById(R.id.card_info_rotate_img);
		head_img = (ImageView) view.findViewById(R.id.card_info_head_img);
		desc_num_txt = (TextView) view.findViewById(R.id.card_info_describe_num);
		top_layout = (FrameLayout) view.findViewById(R.id.card_info_top_layout);
		head_layout = (FrameLayout) view.findViewById(R.id.card_info_head_layout);
		probar = (ProgressBar) view.findViewById(R.id.card_info_probar);
		group_layout = (LinearLayout) view.findViewById(R.id.card_info_group_layout);
		gname_txt = (TextView) view.findViewById(R.id.card_info_group_name_txt);
		gdesc_txt = (TextView) view.findViewById(R.id.card_info_group_desc_txt);
		gmotto_txt = (TextView) view.findViewById(R.id.card_info_group_motto_txt);
		card_img.setOnClickListener(this);
		card_img2.setOnClickListener(this);
		rotate_img.setOnClickListener(this);
		
		card_fb = FinalBitmap.createBigFB(mApp,FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadingImage(R.drawable.default_image);
		card_fb.configLoadfailImage(R.drawable.default_image);
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadingImage(R.drawable.default_head);
		head_fb.configLoadfailImage(R.drawable.default_head);
		// Sizes must be set before any image is displayed, so the card slots already have their
		// final bounds.
		initSize();
		// When a FragmentPagerAdapter re-attaches this fragment, onCreateView runs again on the
		// same instance; then the stored isfriend is reused and data is filled at once instead of
		// waiting on the network.
		if(isfrist){
			isfrist=false;
			fservices.isfriend(mApp,member.getUid(), isfriend_cb);//判断是否是好友
		}else{
			probar.setVisibility(View.GONE);
			initData();
		}
		
		return view;
	}
	
	/**
	 * @Title: initSize
	 * @Description: 初始化尺寸
	 */
	private void initSize(){
		// Example with screenW 1080: card 648, head 216, top area 648 + 108 = 756, giving the head
		// room to hang half its height below the card.
		int card_height=(int)(mApp.screenW*3/5.0);
		int head_height=(int)(card_height/3.0);
		// The top area is the card plus half a head height; the head layout and image are both
		// square at head_height.
		int layout_height=card_height+(int)(head_height/2.0);
		LinearLayout.LayoutParams top_params=new LinearLayout.LayoutParams(mApp.screenW,layout_height);
		LinearLayout.LayoutParams card_params=new LinearLayout.LayoutParams(mApp.screenW,card_height);
		FrameLayout.LayoutParams head_params=new FrameLayout.LayoutParams(head_height,head_height);
		FrameLayout.LayoutParams hlayout_params=new FrameLayout.LayoutParams(head_height,head_height);
		top_layout.setLayoutParams(top_params);
		card_img.setLayoutParams(card_params);
		card_img2.setLayoutParams(card_params);
		head_img.setLayoutParams(head_params);
		head_layout.setLayoutParams(hlayout_params);
	}
	/**
	 * @Title: initData
	 * @Description: 设置数据
	 */
	private void initData(){
		if(member!=null){
			// An empty description shows a placeholder and leaves the counter unchanged; otherwise
			// the counter shows the shown text's length, for example "25/140" for 25 characters.
			if("".equals(member.getDesc())){//描述
				desc_txt.setText("暂无描述信息");
			}else{
				desc_txt.setText(member.getDesc());
				desc_num_txt.setText(new StringBuilder(String.valueOf(desc_txt.getText().length())).append("/140").toString());
			}
			// The group name comes from local storage only; if the group is not stored, the name
			// view keeps its layout text.
			GroupInfo ginfo=gservices.getGroupListLocal(member.getGid());
			if(ginfo!=null){
				gname_txt.setText(ginfo.getName());
			}
			gdesc_txt.setText(member.getTitle());
			if(!"".equals(member.getComment())){
				gmotto_txt.setText(member.getComment());
			}
			// The ?v= query carries the member's version, so the URL changes whenever the version
			// changes.
			String str_url = "http://static.example/" + FileUtil.getSeparatePath(member.getUid(),"user") + "m_user_"
					+ member.getUid() + ".jpg?v=" + member.getVersion();
			head_fb.display(head_img, str_url, true);//头像
			
			// Front and back faces use the same folder and version and differ only by the file
			// prefix; both load at 500 by 300 through the large-image loader.
			String str_url2 = "http://static.example/" + FileUtil.getSeparatePath(member.getUid(),"user") +"user_card_"+member.getUid()+".jpg"+ "?v="+member.getVersion();
			card_fb.display(card_img, str_url2,500,300);//卡片正面
			String str_url3 = "http://static.example/" + FileUtil.getSeparatePath(member.getUid(),"user")
					+ "user_card_back_" + member.getUid() + ".jpg?v="+member.getVersion();
			card_fb.display(card_img2, str_url3,500,300);//卡片背面
			// Called last, so the bar reflects the isfriend value set by the callback before
			// initData ran.
			initBottomLayout();
		}
		
	}
	/**
	 * @Title: initBottomLayout
	 * @Description: 初始化底部菜单
	 */
	private void initBottomLayout(){
		bottom_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout1);
		bottom_layout2=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout2);
		// The favorite state decides whether the bar shows recommend or favorite; the two are
		// never both visible.
		is_favorites=uservices.isFavoritesByLocal(mApp, member.getUid().toString());
		// Friend cards get back, chat, phone, recommend and favorite; other cards get back, greet,
		// report, recommend and favorite. Each case also hides the other bar.
		if(isfriend){
			back_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_back);
			chat_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_chat);
			phone_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_phone);
			recommon_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_recommon);
			favorites_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_favorites);
			if(is_favorites){
				recommon_layout.setVisibility(View.VISIBLE);
				favorites_layout.setVisibility(View.GONE);
			}else{
				recommon_layout.setVisibility(View.GONE);
				favorites_layout.setVisibility(View.VISIBLE);
			}
			back_layout.setOnClickListener(this);
			chat_layout.setOnClickListener(this);
			phone_layout.setOnClickListener(this);
			recommon_layout.setOnClickListener(this);
			favorites_layout.setOnClickListener(this);
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_layout2.setVisibility(View.GONE);
		}else{
			back_layout2=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_back2);
			hello_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_hello);
			report_layout=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_report);
			recommon_layout2=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_recommon2);
			favorites_layout2=(LinearLayout)view.findViewById(R.id.card_info_bottom_layout_favorites2);
			if(is_favorites){
				recommon_layout2.setVisibility(View.VISIBLE);
				favorites_layout2.setVisibility(View.GONE);
			}else{
				recommon_layout2.setVisibility(View.GONE);
				favorites_layout2.setVisibility(View.VISIBLE);
			}
			back_layout2.setOnClickListener(this);
			hello_layout.setOnClickListener(this);
			report_layout.setOnClickListener(this);
			recommon_layout2.setOnClickListener(this);
			favorites_layout2.setOnClickListener(this);
			bottom_layout.setVisibility(View.GONE);
			bottom_layout2.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// One listener handles every button on both bars and the card flip; paired ids share a
		// case where both bars do the same thing.
		switch (v.getId()) {
		case R.id.card_info_bottom_layout_back://返回
		case R.id.card_info_bottom_layout_back2://返回
			if (GMemberListViewPager.self != null) {
				GMemberListViewPager.self.closeActivity();
			}
			break;
		case R.id.card_info_bottom_layout_chat://聊天
			Intent chat_intent=new Intent();
			chat_intent.setClass(mApp, InfoChatActivity.class);
			chat_intent.putExtra("to_user_id",member.getUid());
			chat_intent.putExtra("to_user_name", member.getName());
			chat_intent.putExtra("to_user_type", "user");
			startActivity(chat_intent);
			break;
		case R.id.card_info_bottom_layout_phone://电话
			SystemUtil.callPhone(getActivity(), member.getCellphone());
			break;
		case R.id.card_info_bottom_layout_recommon://推荐
		case R.id.card_info_bottom_layout_recommon2://推荐
			Intent recommon_intent=new Intent();
			recommon_intent.setClass(mApp, RecommendActivity.class);
			recommon_intent.putExtra("uid",member.getUid());
			startActivity(recommon_intent);
			break;
		case R.id.card_info_bottom_layout_favorites://收藏
			// Friend-card favorites send type "1" and non-friend favorites send "2";
			// addFavorites_cb then hides the right favorite button.
			load_dialog.show();
			load_dialog.setText("正在收藏");
			uservices.addFavorites(mApp,"1",member.getUid(), addFavorites_cb);
			break;
		case R.id.card_info_bottom_layout_hello://打招呼
			Intent hello_intent=new Intent();
			hello_intent.setClass(mApp, GreetActivity.class);
			hello_intent.putExtra("uid",member.getUid());
			startActivity(hello_intent);
			break;
		case R.id.card_info_bottom_layout_report://报告
			MobclickAgent.onEvent(mApp, "ka_report");
			Intent report_intent = new Intent(); 
			report_intent.setClass(mApp, ReportActivity.class);
			report_intent.putExtra("uid",member.getUid());
    		report_intent.putExtra("type", "user");
			startActivity(report_intent);
			break;
		case R.id.card_info_bottom_layout_favorites2://收藏
			load_dialog.show();
			load_dialog.setText("正在收藏");
			uservices.addFavorites(mApp,"2",member.getUid(), addFavorites_cb);
			break;
		case R.id.card_info_card_img://卡片
		case R.id.card_info_card_img2://卡片
		case R.id.card_info_rotate_img://旋转
			// Tapping either face or the rotate button swaps which face is visible, so the two
			// faces are never shown together.
			if(card_img.getVisibility()==View.VISIBLE){
			card_img.setVisibility(View.GONE);
			card_img2.setVisibility(View.VISIBLE);
			}else{
				card_img.setVisibility(View.VISIBLE);
				card_img2.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	
	
/****************************************以下为接口访问方法**********************************************************************************/
	/**
	 * @fields isfriend_cb
	 * @Description 查询是否好友
	 */
	AjaxCallBack<ListMapInfo> isfriend_cb=new AjaxCallBack<ListMapInfo>(ListMapInfo.class){
		  @Override
		public void onSuccess(ListMapInfo data) {
			// A member counts as a friend only when the result is 1 and the first map holds the
			// member's uid mapped to "1"; other replies keep the default false.
			if(data!=null&&data.getResult()==1){
				if(data.getData()!=null&&data.getData().size()>0){
					Map<String,String> map=(Map<String, String>) data.getData().get(0);
					if(map.get(member.getUid().toString())!=null&&"1".equals(map.get(member.getUid().toString()))){
						isfriend=true;
					}else{
						isfriend=false;
					}
				}
			}
			// Data is filled before the progress bar hides, on success and on failure alike; a
			// failed request shows the non-friend bar.
			initData();
			probar.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			initData();
			probar.setVisibility(View.GONE);
		}
	  };
	  
	 /**
		 * @fields addFavorites_cb
		 * @Description 添加收藏
		 */
		AjaxCallBack<ListFavoritesInfo> addFavorites_cb=new AjaxCallBack<ListFavoritesInfo>(ListFavoritesInfo.class){
			@Override
			public ListFavoritesInfo doData(ListFavoritesInfo t) {
				// Saves the first returned favorite locally before the response goes on, so later
				// isFavoritesByLocal checks see it.
				if(t!=null&&t.getResult()==1){
					if(t.getData().size()>0){
						uservices.saveFavorites(mApp, (FavoritesInfo) t.getData().get(0));
					}
				}
				return super.doData(t);
			}
			@Override
			public void onSuccess(ListFavoritesInfo data) {
				if(data!=null&&data.getResult()==1){
					if(load_dialog!=null&&load_dialog.isShowing()){
						load_dialog.setFinishSuccess("收藏成功");
					}
					// The response id picks the bar: "1" updates the friend bar; any other value
					// updates the non-friend bar, whose fields are only set when that bar was
					// built.
					if("1".equals(data.getId())){//好友名片，收藏后显示推荐
						favorites_layout.setVisibility(View.GONE);
						recommon_layout.setVisibility(View.VISIBLE);
					}else{//非好友名片，收藏后显示推荐
						favorites_layout2.setVisibility(View.GONE);
						recommon_layout2.setVisibility(View.VISIBLE);
					}
				}else{
					if(load_dialog!=null&&load_dialog.isShowing()){
						load_dialog.setFinishFailure("收藏失败");
					}
				
				}
			}
		};
}

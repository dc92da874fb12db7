package net.miralio.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.other.CompanyMsgItem;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.DateUtil;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.CommonDialog.CommanDialogClickListener;
import net.miralio.view.diyview.CommonMenuPopwindow;
import net.miralio.view.group.NewCardHistroyActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.InfoDelChatMsgActivity;
import net.miralio.view.info.InfoSearchActivity;

public class InfoFragment extends Fragment implements OnClickListener,OnTouchListener,OnScrollListener{
	private static final String TAG = "InfoFragment";
	private List<ChatInfo> list=new ArrayList<ChatInfo>();
	private MyAdapter adapter;
	private ListView listview;
	private float mLastY=-1;
	private ImageButton info_fragment_left_btn;
	private LayoutInflater inflater;
	private PopupWindow mMessagePop;
	private MessageReceiver mMessageReceiver;
	private GroupChatServeicesImpl mServices;
	private FinalBitmap head_fb;
	private FinalBitmap headgroup_fb;
	private FrameLayout.LayoutParams mHeadParams;
	private TextView test;
	private static final int SCROLL_DURATION = 400;
	private int mTotalItemCount;
	private Scroller mScroller;
	private boolean isRefresh=true;
	private Gson gson=new Gson();
	private MApplication mApp;
	private LinearLayout mContectView;
	private LinearLayout mDataLayout;
	private static final float OFFSET_RADIO = 1.8f;
	private LinearLayout mHeaderView;
	private int mHeadHeight;
	private int mStart;
	public static InfoFragment self;
	public TextView mHeadTitle;



	
	public static InfoFragment instance() {
		InfoFragment fragment = new InfoFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp= (MApplication) getActivity().getApplication();
		Ulog.i(TAG, "onCreate");
		initSize();
		initData();
		self = this;
   }
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Ulog.i(TAG, "onCreateView");
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.info_fragment_layout, null);
		listview=(ListView) view.findViewById(R.id.info_fragment_listview);
		info_fragment_left_btn=(ImageButton) view.findViewById(R.id.info_fragment_right_btn);
		mDataLayout = (LinearLayout) view.findViewById(R.id.info_fragment_data_layout);
		mHeadTitle=(TextView) view.findViewById(R.id.info_fragment_title_text);
		initView();
		return view;
	}
    private void initView() {
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatInfo info = list.get(position);
				Intent intent = new Intent();
				if (info.getMtype().equals("msgRequestFriend")
						&& info.getIsDowned() == 0) {
					intent.setClass(MApplication.self,
							NewCardHistroyActivity.class);
					startActivity(intent);
				} else if (info.getTtype().equals("user")
						&& info.getFtype().equals("user")) {
					if (info.getTid().equals(
							MApplication.self.userinfo.getUid())) {
						intent.putExtra("to_user_id", info.getFid());
						intent.putExtra("to_user_name", info.getFname());
					} else {
						intent.putExtra("to_user_id", info.getTid());
						intent.putExtra("to_user_name", info.getTname());
					}
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(MApplication.self, InfoChatActivity.class);
					info.setUnreadCount(0);
					startActivity(intent);
				} else if (info.getTtype().equals("group")) {
					intent.putExtra("to_user_id", info.getTid());
					intent.putExtra("to_user_name", info.getTname());
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(MApplication.self, InfoChatActivity.class);
					info.setUnreadCount(0);
					startActivity(intent);
				} else if (info.getTtype().equals("team")) {
					intent.putExtra("to_user_id", info.getTid());
					intent.putExtra("to_user_name", info.getTname());
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(MApplication.self, InfoChatActivity.class);
					info.setUnreadCount(0);
					startActivity(intent);
				} else if (info.getTtype().equals("company")
						|| info.getFtype().equals("company")) {
					if (info.getTtype().equals("company")) {
						intent.putExtra("to_user_id", info.getTid());
						intent.putExtra("to_user_name", info.getTname());
						intent.putExtra("to_user_type", info.getTtype());
					} else {
						intent.putExtra("to_user_id", info.getFid());
						intent.putExtra("to_user_name", info.getFname());
						intent.putExtra("to_user_type", info.getFtype());
					}
					intent.setClass(MApplication.self, InfoChatActivity.class);
					info.setUnreadCount(0);
					startActivity(intent);
				}
			}
			
		} );
		listview.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatInfo info=list.get(position);
				delMessage(info);
				
				return false;
			}
			
		});
		info_fragment_left_btn.setOnClickListener(this);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		Ulog.i(TAG, "onActivityCreated");
	}
	
	@Override
	public void onResume() {
		Ulog.i(TAG, "onResume");
		super.onResume();	
			if (mMessageReceiver == null) {
				mMessageReceiver = new MessageReceiver();
				getActivity().registerReceiver(mMessageReceiver,new IntentFilter("net.miralio.huihua.rece"));
			}

			if (isRefresh) {
				loadMessage();
			}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Ulog.i(TAG, "onDestroy");
		if (mMessageReceiver != null) {
			getActivity().unregisterReceiver(mMessageReceiver);
		}
		self = null;
		head_fb.onDestroy();
		headgroup_fb.onDestroy();
	}
	private void initData(){
		mServices=GroupChatServeicesImpl.getInstance(MApplication.self);
		if(MApplication.self==null){
			Ulog.i(TAG, "MApplication.self=null");
		}
		if(MApplication.self.userinfo==null){
			Ulog.i(TAG, "userinfo=null");
		}
		try {
			head_fb = FinalBitmap.create(mApp, FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
			head_fb.configLoadfailImage(R.drawable.default_head);
			head_fb.configLoadingImage(R.drawable.default_head);
			headgroup_fb = FinalBitmap.create(mApp, FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
			headgroup_fb.configLoadfailImage(R.drawable.default_grouphead);
			headgroup_fb.configLoadingImage(R.drawable.default_grouphead);
		} catch (Exception e) {
			e.printStackTrace();
		}
		list=new ArrayList<ChatInfo>();
		adapter=new MyAdapter();
	}


	private void initSize(){
		int head_width = ViewUtil.getHeadImgWidth(getActivity());
		mHeadParams = new FrameLayout.LayoutParams(head_width, head_width);
	}

	public synchronized void loadMessage(){
		Ulog.i(TAG, "loadMessage");
		new Thread(){
			@Override
			public void run() {
				try {
					// the list the adapter shows is replaced on the UI thread only
					final List<ChatInfo> news = GroupChatServeicesImpl.getInstance(mApp)
								.getThreadNews();
					if( MainActivity.self!=null ){
						MainActivity.self.getMsgUnreadCount();
						getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								list = news;
								adapter.notifyDataSetChanged();
							}
							
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			String str_url="";
			ViewHolder vh;
			ChatInfo item=list.get(position);
			if(view==null){
				vh=new ViewHolder();
				view=inflater.inflate(R.layout.info_fragment_listitem,null);
				vh.img=(ImageView) view.findViewById(R.id.info_fragment_listitem_img);
				vh.name_txt=(TextView) view.findViewById(R.id.info_fragment_listitem_name);
				vh.time_txt=(TextView) view.findViewById(R.id.info_fragment_listitem_time);
				vh.info_txt=(TextView) view.findViewById(R.id.info_fragment_listitem_info);
				vh.count_txt=(TextView) view.findViewById(R.id.info_frament_unread_tv);
				vh.select_img=(ImageView) view.findViewById(R.id.info_fragment_listitem_select);
				vh.img.setLayoutParams(mHeadParams);
				view.setBackgroundResource(R.drawable.common_white_listitem_bg);
				view.setTag(vh);
			}else{
				vh=(ViewHolder) view.getTag();
			}
			if(item.getTtype().equals("group")){
				vh.name_txt.setText(item.getTname());
				String version = MApplication.self.groupVersionMap.get(item.getTid());
				if(version==null || version.equals("")){
					version = "1";
				}
				str_url="http://file.example/" + FileUtil.getSeparatePath(item.getTid(), "group") + "s_group_" + item.getTid() + ".jpg?v=" + version;
				headgroup_fb.display(vh.img,str_url, true);
			}else if(item.getTtype().equals("user") && item.getFtype().equals("user")){
				if(item.getTid().equals(mApp.userinfo.getUid())){
					if(!(item.getFid().equals(mApp.userinfo.getUid()))){
							vh.name_txt.setText(item.getFname());
							String version = mApp.friendVersionMap.get(item.getFid());
							if(version==null || version.equals("")){
								version = "1";
							}
							str_url="http://file.example/" + FileUtil.getSeparatePath(item.getFid(), "user") + "s_user_" + item.getFid() + ".jpg?v=" + version;
					}else{
							vh.name_txt.setText(mApp.userinfo.getName());
							String version = String.valueOf(mApp.userinfo.getVersion());
							str_url="http://file.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") + "s_user_" + mApp.userinfo.getUid() + ".jpg?v=" + version;
					}
				}else{
					if(item.getFid().equals(mApp.userinfo.getUid())){
							vh.name_txt.setText(item.getTname());
							String version = mApp.friendVersionMap.get(item.getTid());
							if(version==null || version.equals("")){
								version = "1";
							}
							str_url="http://file.example/" + FileUtil.getSeparatePath(item.getTid(), "user") + "s_user_" + item.getTid() + ".jpg?v=" + version;
					}else{
							vh.name_txt.setText(mApp.userinfo.getName());
							String version = String.valueOf(mApp.userinfo.getVersion());
							str_url="http://file.example/" + FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") + "s_user_" + mApp.userinfo.getUid() + ".jpg?v=" + version;
					}
				}
				head_fb.display(vh.img,str_url, true);
			}else if(item.getTtype().equals("company")){
				vh.name_txt.setText(item.getTname());
				String version = mApp.companyVersionMap.get(item.getTid());
				if(version==null || version.equals("")){
					version = "1";
				}
				str_url="http://file.example/" + FileUtil.getSeparatePath(item.getTid(), "company") + "s_company_" + item.getTid() + ".jpg?v=" + version;
				head_fb.display(vh.img,str_url, true);
			}else if(item.getFtype().equals("company")){
				vh.name_txt.setText(item.getFname());
				String version = mApp.companyVersionMap.get(item.getFid());
				if(version==null || version.equals("")){
					version = "1";
				}
				str_url="http://file.example/" + FileUtil.getSeparatePath(item.getFid(), "company") + "s_company_" + item.getFid() + ".jpg?v=" + version;
				head_fb.display(vh.img,str_url, true);
			}else if(item.getTtype().equals("team")){
				vh.name_txt.setText(item.getTname());
				String version = MApplication.self.teamVersionMap.get(item.getTid());
				if(version==null || version.equals("")){
					version = "1";
				}
				str_url="http://file.example/" + FileUtil.getSeparatePath(item.getTid(), "team") + "s_team_" + item.getTid() + ".jpg?v=" + version;
				headgroup_fb.display(vh.img,str_url, true);
			} 
			try {
				vh.time_txt.setText(DateUtil.getMsgTimeToString(item.getCreatetime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(item.getMtype().equals("msgMedium")){
				List<CompanyMsgItem> list=gson.fromJson(item.getData(), new TypeToken<List<CompanyMsgItem>>() { }.getType());
				vh.info_txt.setText(list.get(0).getTitle());
			}else{
				vh.info_txt.setText(item.getMessage());
			}
			if (item.getUnreadCount() > 0) {
				if(item.getUnreadCount()>99){
					vh.count_txt.setText("99+");
				}else{
					vh.count_txt.setText(String.valueOf(item.getUnreadCount()));
				}
				vh.count_txt.setVisibility(View.VISIBLE);
			} else {
				vh.count_txt.setVisibility(View.GONE);
			}
			vh.select_img.setVisibility(View.GONE);

			return view;
		}
	
	}
	@Override
	public void onClick(View v) {
		 if(v==info_fragment_left_btn){
			CommonMenuPopwindow  pop=new CommonMenuPopwindow(mApp,inflater, v, new String[]{"搜索信息","删除信息"}); 
			 pop.showPopView(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if (list.size() > 0) {
						if (position == 0) {
							pop.dismiss();
							Intent intent = new Intent();
							intent.setClass(MApplication.self,InfoSearchActivity.class);
							startActivity(intent);
						} else {
							pop.dismiss();
							Intent intent = new Intent();
							intent.setClass(MApplication.self,InfoDelChatMsgActivity.class);
							startActivity(intent);
						}
					} else {
						pop.dismiss();
						Toast.makeText(mApp,"暂无信息",Toast.LENGTH_SHORT).show();
					}
				}
			 } );
		 } 
	}
	
	
	class ViewHolder{
		ImageView img,select_img;
		TextView name_txt,info_txt,time_txt,count_txt;
	}
	private void showMessagePopup(View target, int point_x, int point_y) {
		if (mMessagePop != null && mMessagePop.isShowing()) {
			mMessagePop.dismiss();
		}
		LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.info_fragment_pop_item, null);
		mMessagePop = new PopupWindow(viewGroup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mMessagePop.setAnimationStyle(R.anim.menu_v_dismis);
		mMessagePop.setTouchable(true);
		mMessagePop.setFocusable(false);
		mMessagePop.setOutsideTouchable(false);
		mMessagePop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}

		});
		mMessagePop.showAsDropDown(target, MApplication.self.screenH / 2, 0);
	}


	private class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
					loadMessage();
		}
	}

    public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = event.getRawY() - mLastY;
			mLastY = event.getRawY();
			if (listview.getFirstVisiblePosition() == 0&& (mContectView.getHeight() > 0 || deltaY > 0)) {
				// the first item is showing, header has shown or pull down.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			mLastY = -1; 
			if (listview.getFirstVisiblePosition() == 0) {
					resetHeaderHeight();
			}
			break;
		}
		return false;
	}
	private void updateHeaderHeight(float delta) {
		int height = (int) delta + mContectView.getHeight();
		if (height < 0)	{
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContectView.getLayoutParams();
		lp.height = height;
		mContectView.setLayoutParams(lp);
		listview.setSelection(0);	// scroll to top each time
	}
	private void resetHeaderHeight() {
		int height = mContectView.getHeight();
		Ulog.i("dev", "height:"+height);
		if (height == 0) // not visible.
			return;
		TranslateAnimation in=new TranslateAnimation(0, 0, 0, -height);
		in.setInterpolator(new LinearInterpolator());
		in.setDuration(1000);
		in.setFillAfter(true);
		in.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				LayoutParams lp = (LayoutParams) mContectView.getLayoutParams();
				lp.height= LayoutParams.WRAP_CONTENT;
				mContectView.setLayoutParams(lp);
				Ulog.i("dev", "in:end");
				showDelLayout();
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		new inAsyncTask().execute();
	}
	private void showDelLayout(){
		LayoutParams lp = (LayoutParams) mContectView.getLayoutParams();
		int h=lp.height;
		Ulog.i("dev", "showDelLayout:"+h);
		TranslateAnimation out=new TranslateAnimation(0, 0, 0, h);
		out.setInterpolator(new LinearInterpolator());
		out.setDuration(200);
		out.setFillAfter(true);
		mContectView.startAnimation(out);

	}
	private class inAsyncTask extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			int h=mContectView.getHeight();
			while (true) {
				LayoutParams lp = (LayoutParams) mContectView.getLayoutParams();
				if(lp.height==mHeadHeight){
					break;
				}
				h = h - 5;
				publishProgress(h);
				sleep(15);				
			}
			return null;
		}

        @Override  
        protected void onProgressUpdate(Integer... values) {
      		LayoutParams lp = (LayoutParams) mContectView.getLayoutParams();
    		lp.height = values[0];
    		mContectView.setLayoutParams(lp);
        };
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mTotalItemCount = totalItemCount;
	}
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
   private void delMessage(final ChatInfo info){
	    CommonDialog cd=new CommonDialog(getActivity());
		cd.setTitleString("提示");
		cd.setMessageString("是否删除选中的会话?");
		cd.setSureBtn("确定", new CommanDialogClickListener(){
			@Override
			public void clicked(Object obj) {
				try {
					String ttype,tid;
					if(mServices.checkToUser(info).equals("to")){
						ttype=info.getTtype();
						tid=info.getTid();
					}else{
						ttype=info.getFtype();
						tid=info.getFid();
					}
					Ulog.i("dev", ttype+":"+tid);
					mServices.deleteChatMessage(ttype,tid);
					list.remove(info);
					if(adapter==null){
						adapter=new MyAdapter();
					}
					if (MainActivity.self != null) {
						MainActivity.self.getMsgUnreadCount();
						adapter.notifyDataSetChanged();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		cd.show();
	}
   
	public void setisRefresh(boolean isrefresh){
		this.isRefresh=isrefresh;
	}
	class SettingOnListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			SystemUtil.openSystemSetting(MApplication.self);
		}
		
	}
}

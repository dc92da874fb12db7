package net.miralio.view.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.json.ListGroupInfo;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 企业群聊列表
 * */
public class InfoGroupChatListActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	//打印标签
	private static final String TAG = "InfoGroupChatListActivity";
	//全局变量
	private MApplication mApp;
	private GroupServicesImpl mGroupServices;//商群数据服务
	private LoadingDialog load_dialog;
	public static InfoGroupChatListActivity self=null;
	//头部
	private TextView mHeadTitle;
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;
	
	//群聊信息
	private List<GroupInfo> mGroupChatList=new ArrayList<GroupInfo>();
	private ListView mGroupChatListLv;
	private GroupChatListAdapter mAdapter;
	private MessageReceiver mMessageReceiver;
	private boolean isFirst=false;
	//图片加载
	private FinalBitmap head_fb;
	//大小
	private int width_head;
	
	private class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			loadGroupListLocal();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self=this;
		setContentView(R.layout.info_group_chat_layout);
		
		//初始化大小
		initSize();
		//初始化view
		initView();
		//初始化数据
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mMessageReceiver==null) {
			mMessageReceiver=new MessageReceiver();
			registerReceiver(mMessageReceiver, new IntentFilter("net.miralio.huihua.rece"));
		}
		if (isFirst) {
			loadGroupListLocal();
		}
		isFirst=true;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMessageReceiver!=null) {
			unregisterReceiver(mMessageReceiver);
		}
		self=null;
		head_fb.onDestroy();
	}
	//初始化大小
	private void initSize(){
		width_head=ViewUtil.getHeadImgWidth(this);
	}
	/**
	 * 初始化视图控件
	 * */
	private void initView(){
		mApp=(MApplication) getApplication();
		//list
		mGroupChatListLv=(ListView) findViewById(R.id.info_group_chat_list_listview);
		//title
		mHeadTitle=(TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn=(ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn=(ImageButton) findViewById(R.id.common_title_imageBtn);
		
		mHeadRightBtn.setBackgroundResource(R.drawable.common_titile_create_group1);
		mHeadRightBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		//弹窗
		load_dialog=new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	/**
	 * 初始化数据
	 * */
	private void initData(){
		//初始化群组数据服务
		mGroupServices=GroupServicesImpl.getInstance(mApp);
		head_fb=FinalBitmap.create(this, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_grouphead);
		head_fb.configLoadingImage(R.drawable.default_grouphead);
		//初始化listview数据
		mHeadTitle.setText(R.string.info_groupchatlist_head_title);
		
		mAdapter=new GroupChatListAdapter();
		mGroupChatListLv.setAdapter(mAdapter);
		
		mGroupChatListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupInfo item=mGroupChatList.get(position);
				Intent intent=new Intent(InfoGroupChatListActivity.this,InfoGroupMemberActivity.class);
				intent.putExtra("gid", item.getGid());
				intent.putExtra("gName", item.getName());
				startActivity(intent);
			}
		});
		loadGroupList();
	}
	@Override
	public void onClick(View v) {
		if (v==mHeadLeftBtn) {
			finish();
		}else if (v==mHeadRightBtn) {
			Intent intent=new Intent();
			intent.setClass(MApplication.self, InfoCreateChatActivity.class);
			intent.putExtra("createType", 1001);
			intent.putExtra("memberuids", "");
			startActivity(intent);
		}
	}
	/**
	 * 加载列表
	 * */
	public void loadGroupList(){
		// MessageManager calls this from its worker thread (sysAddGroup): the dialog is shown on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				load_dialog.show();
				load_dialog.setText("正在加载商业组织列表");
			}
		});
		mGroupServices.getList(new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
			@Override
			public void onSuccess(ListGroupInfo t) {
				if (t.getResult()==1) {
					load_dialog.setFinishSuccess("加载成功",500); 
				} else if(t.getResult()==-1){
					load_dialog.setFinishSuccess("您还没有加入到任何群组!",500); 
				}else {
					load_dialog.setFinishFailure("加载失败",500); 
				}
			}
			@Override
			public ListGroupInfo doData(ListGroupInfo t) {
				if (t.getResult()==1) {
					mGroupServices.saveGroupList(t);
				}
				loadGroupListLocal();
				return t;
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				loadGroupListLocal();
				load_dialog.dismiss();
			}
		});
	}
	/**
	 * 本地加载列表
	 * */
	public void loadGroupListLocal(){
		// also called from worker threads (doData): the list the adapter shows is only replaced on the UI thread
		final List<GroupInfo> list=mGroupServices.getGroupListLocalMsg();
		Ulog.i(TAG, "loadGroupListLocal:"+list.size());
		//刷新界面
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGroupChatList=list;
				if (mAdapter==null) {
					mAdapter=new GroupChatListAdapter();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 替换群聊列表
	 * */
	public void addGroupList(List<GroupInfo> list){
		mGroupChatList.clear();
		mGroupChatList=list;
		//刷新界面
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter==null) {
					mAdapter=new GroupChatListAdapter();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * mlist适配器
	 * */
	private class GroupChatListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mGroupChatList.size();
		}
		@Override
		public Object getItem(int position) {
			return mGroupChatList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupInfo item=mGroupChatList.get(position);
			ViewHolder holder=null;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.out_team_list_item, null);
				
				holder.headImage=(ImageView) convertView.findViewById(R.id.our_team_head_image);
				holder.nameView=(TextView) convertView.findViewById(R.id.our_team_name);
				holder.unCount=(TextView) convertView.findViewById(R.id.our_team_unread_tv);
				
				//设置大小
				android.widget.LinearLayout.LayoutParams lp_head=(android.widget.LinearLayout.LayoutParams) holder.headImage.getLayoutParams();
				lp_head.width=width_head;
				lp_head.height=width_head;
				holder.headImage.setLayoutParams(lp_head);

				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			//赋值
			holder.nameView.setText(item.getName());
			//未读消息处理
			if (item.getUnreadCount()==0) {
				holder.unCount.setVisibility(View.GONE);
			}else {
				holder.unCount.setText(item.getUnreadCount()+"");
				holder.unCount.setVisibility(View.VISIBLE);
			}
			//加载图片
			String str_url="http://files.host-a.example/"+FileUtil.getSeparatePath(item.getGid(),"group")+"s_group_"+item.getGid()+".jpg"+"?v="+item.getVersion();
			head_fb.display(holder.headImage, str_url, true);
			
			return convertView;
		}
		private final class ViewHolder{
			ImageView headImage;
			TextView nameView;
			TextView unCount;
		}
	}
	@Override
	public void dialogResult(int tag, int state) {}
}

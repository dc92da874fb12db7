package net.miralio.view.info;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.model.db.ChatInfo;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.DateUtil;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;

/**
 * 删除消息
 * 
 */
public class InfoDelChatMsgActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "InfoDelChatMsgActivity";

	private MApplication mApp;
	private ImageButton mHeadLeft_Btn;
	private ImageButton mHeadRight_Btn;
	private TextView mHeadTitle_tv;
	private ListView listView;
	private LinearLayout mDelAll_Layout;
	private ImageView mDelAll_Image;
	private boolean isAllSelect;//全选
	private Drawable select_da;
	private Drawable noselect_da;
	private GroupChatServeicesImpl mServices;
	private myAdapter adapter;
	private List<ChatInfo> list = new ArrayList<ChatInfo>();
	private List<ChatInfo> delList = new ArrayList<ChatInfo>();
	private FinalBitmap head_fb;//好友头像
	//适应屏幕大小
	private LinearLayout.LayoutParams layout_params;
	private LinearLayout.LayoutParams select_params;
	private FrameLayout.LayoutParams head_params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_del_chat_msg_layout);
		mApp = (MApplication)getApplication();
		
		initSize();
		
		initView();
		
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadMessage();
	}
	private void initSize(){
		double tmp_head = mApp.screenW / 5.0;
		
		int head_width = (int)tmp_head;
		
		int select_width = (int)(head_width / 3.0);
		
		int layout_width = head_width + (int)(select_width / 2.0);
		
		layout_params = new LinearLayout.LayoutParams(layout_width,LinearLayout.LayoutParams.WRAP_CONTENT);
		head_params = new FrameLayout.LayoutParams(head_width, head_width);
		select_params = new LinearLayout.LayoutParams(select_width,select_width);
	}
	private void initView() {
		mHeadLeft_Btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRight_Btn = (ImageButton) findViewById(R.id.common_title_imageBtn);		
		mHeadTitle_tv = (TextView) findViewById(R.id.common_title_text);
		listView = (ListView) findViewById(R.id.info_del_msg_lv);
		mDelAll_Image = (ImageView)findViewById(R.id.info_del_all_select);
		mDelAll_Layout = (LinearLayout)findViewById(R.id.info_del_select_layout);
		mHeadTitle_tv.setText("删除信息");
		
		mDelAll_Layout.setOnClickListener(this);
	}

	private void initData() {
		
		mServices = GroupChatServeicesImpl.getInstance(mApp);
		
		noselect_da = (Drawable) getResources().getDrawable(R.drawable.common_noselect_icon);
		select_da  = (Drawable) getResources().getDrawable(R.drawable.common_select_icon);

		//右边按钮图片设置
		mHeadRight_Btn.setBackgroundResource(R.drawable.common_head_handle_ok_bg);

		mHeadRight_Btn.setOnClickListener(this);
		mHeadLeft_Btn.setOnClickListener(this);
		mDelAll_Image.setOnClickListener(this);

		
		adapter = new myAdapter();
		listView.setAdapter(adapter);
		head_fb = FinalBitmap.createSmallFB(mApp,FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));//头像使用小头像
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ChatInfo info = list.get(position);
				if(info.isSelect()){//选中，只改变，默认皆不选择
					delList.remove(info);
					info.setSelect(false);
				}else{
					delList.add(info);
					info.setSelect(true);
				}
				changeData();//统计当前选中信息个数并判断是否勾选全选按钮
				if(adapter == null)
					adapter = new myAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 改变标题
	 */
	private void changeData(){
		int count = delList.size();
		if(count > 0)
			mHeadTitle_tv.setText("删除信息("+count+")");
		else
			mHeadTitle_tv.setText("删除信息");
		if(count == list.size()){
			mDelAll_Image.setBackgroundDrawable(select_da);
		}else{
			mDelAll_Image.setBackgroundDrawable(noselect_da);
		}
	}
	
	/**加载本地所有消息并显示**/
	private synchronized void loadMessage() {

		new Thread() {
			public void run() {
				final List<ChatInfo> data = mServices.getThreadNews();
				list.clear();
				list.addAll(data);			
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(adapter == null)
							adapter = new myAdapter();
						adapter.notifyDataSetChanged();
						if (list.size() <= 0) {
							mDelAll_Layout.setVisibility(View.GONE);
						} else {
							mDelAll_Layout.setVisibility(View.VISIBLE);
						}
					}
				});
			};
		}.start();
	}
	@Override
	public void onClick(View v) {
		if(v == mHeadLeft_Btn){
			finish();
		}else if(v == mHeadRight_Btn){ //执行删除操作
			if(delList.size() > 0){
				delMessage();
			}else{
				Toast.makeText(this, "请先选择需要删除的信息", Toast.LENGTH_SHORT).show();
			}
		}else if(v == mDelAll_Image || v == mDelAll_Layout){
		    if(isAllSelect){//点击了全选，再点一次变成全不选
		    	mDelAll_Image.setBackgroundDrawable(noselect_da);
		    	isAllSelect = false;
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setSelect(false);
				}
				delList.clear();
		    }else{
		    	mDelAll_Image.setBackgroundDrawable(select_da);
		    	isAllSelect = true;
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setSelect(true);
				}
				delList.clear();
				delList.addAll(list);	
		    }
		    changeData();
		    if(adapter == null)
				adapter = new myAdapter();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 删除
	 */
	private void delMessage(){
		CommonDialog cd = new CommonDialog(InfoDelChatMsgActivity.this);
		cd.setTitleString("提示");
		cd.setMessageString("是否删除选中的会话?");
		cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {
			@Override
			public void clicked(Object obj) {
				try{
					for (int i = 0; i< delList.size(); i++) {
						ChatInfo info = delList.get(i);
						String to_user_type,to_user_id;	
						
						if(mServices.checkToUser(info).equals("to")){ //与对方（接收）
							to_user_type = info.getTtype();
							to_user_id = info.getTid();
						}else{
							to_user_type = info.getFtype();
							to_user_id = info.getFid();
						}		
						Ulog.i("kaqi", to_user_type+":"+to_user_id);
						mServices.deleteChatMessage(to_user_type, to_user_id);
						list.remove(info);
						
					}
					delList.clear();
					if(adapter == null)
						adapter = new myAdapter();
					mApp.sendBroadcast(new Intent("net.miralio.huihua.rece").putExtra("what", 0));
					adapter.notifyDataSetChanged();
					changeData();
					Toast.makeText(InfoDelChatMsgActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(InfoDelChatMsgActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cd.show();
	}
	
	private class myAdapter extends BaseAdapter{
		
		private final class ViewHolder {
			FrameLayout head_layout;
			ImageView head_img;// 头像
			ImageView select_img;//选中
			TextView name_txt;// 名字
			TextView time_txt;// 时间
			TextView info_txt;// 信息
			TextView count_txt;// 未读数量
		}
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatInfo item = list.get(position);
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.info_fragment_listitem, null);
				
				vh.head_img = (ImageView) convertView.findViewById(R.id.info_fragment_listitem_img);
				vh.name_txt = (TextView) convertView.findViewById(R.id.info_fragment_listitem_name);
				vh.time_txt = (TextView) convertView.findViewById(R.id.info_fragment_listitem_time);
				vh.info_txt = (TextView) convertView.findViewById(R.id.info_fragment_listitem_info);
				vh.count_txt = (TextView) convertView.findViewById(R.id.info_frament_unread_tv);
				vh.select_img = (ImageView)convertView.findViewById(R.id.info_fragment_listitem_select);
				vh.head_layout = (FrameLayout)convertView.findViewById(R.id.info_fragment_head_layout);
				vh.head_layout.setLayoutParams(layout_params);
				vh.head_img.setLayoutParams(head_params);
				vh.select_img.setLayoutParams(select_params);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			String url = null;
			// name/head
			if (item.getTtype().equals("group")) {// group
				vh.name_txt.setText(item.getTname());
				String version = MApplication.self.groupVersionMap.get(item.getTid());
				if(version == null || version.equals(""))version = "1";	
				url = "http://files.example/"+ FileUtil.getSeparatePath(item.getTid(), "group") + "s_group_"+item.getTid()+".jpg?v="+version;
				head_fb.display(vh.head_img, url,true);
			} else if (item.getTtype().equals("user") && item.getFtype().equals("user")) {// 接收或发送消息方都是用户类型
				if (item.getTid().equals(mApp.userinfo.getUid()) && !item.getFid().equals(mApp.userinfo.getUid())) {// 接收
					vh.name_txt.setText(item.getFname());
					String version = mApp.friendVersionMap.get(item.getFid());
					if(version == null || version.equals(""))version = "1";	
					url = "http://files.example/"+ FileUtil.getSeparatePath(item.getFid(), "user") + "s_user_"+item.getFid()+".jpg?v="+version;
				} else if (!item.getTid().equals(mApp.userinfo.getUid()) && item.getFid().equals(mApp.userinfo.getUid())) {// 发送
					vh.name_txt.setText(item.getTname());
					String version = mApp.friendVersionMap.get(item.getTid());
					if(version == null || version.equals(""))version = "1";	
					url = "http://files.example/"+ FileUtil.getSeparatePath(item.getTid(), "user") + "s_user_"+item.getTid()+".jpg?v="+version;
				} else {// 自己发的自己
					vh.name_txt.setText(mApp.userinfo.getName());
					url = "http://files.example/"+ FileUtil.getSeparatePath(mApp.userinfo.getUid(), "user") + "s_user_"+mApp.userinfo.getUid()+".jpg?v="+mApp.userinfo.getVersion();
				}
				head_fb.display(vh.head_img, url,true);
			} else if (item.getTtype().equals("company")) {// company
				vh.name_txt.setText(item.getTname());
				String version = mApp.companyVersionMap.get(item.getTid());
				if(version == null || version.equals(""))version = "1";	
				url = "http://files.example/"+ FileUtil.getSeparatePath(item.getTid(), "company") + "s_company_"+item.getTid()+".jpg?v="+version;
				head_fb.display(vh.head_img, url,true);
			} else if (item.getFtype().equals("company")) {// company
				vh.name_txt.setText(item.getFname());
				String version = mApp.companyVersionMap.get(item.getFid());
				if(version == null || version.equals(""))version = "1";	
				url = "http://files.example/"+ FileUtil.getSeparatePath(item.getFid(), "company") + "s_company_"+item.getFid()+".jpg?v="+version;
				head_fb.display(vh.head_img, url,true);
			} else if (item.getTtype().equals("team")) {// team
				vh.name_txt.setText(item.getTname());
				String version = MApplication.self.teamVersionMap.get(item.getTid());
				if(version == null || version.equals(""))version = "1";	
				url = "http://files.example/"+ FileUtil.getSeparatePath(item.getTid(), "team") + "s_team_"+item.getTid()+".jpg?v="+version;
				head_fb.display(vh.head_img, url,true);
			}

			// time
			try {
				vh.time_txt.setText(DateUtil.getMsgTimeToString(item.getCreatetime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// info
			vh.info_txt.setText(item.getMessage());
		
			if(item.getUnreadCount() > 0){
				if(item.getUnreadCount() > 99)
					vh.count_txt.setText("99+");
				else 
					vh.count_txt.setText(String.valueOf(item.getUnreadCount()));
				vh.count_txt.setVisibility(View.VISIBLE);
			}else {
				vh.count_txt.setVisibility(View.GONE);
			}

			//判断是否选中
			if(item.isSelect()){//点击了背景，选中背景
				vh.select_img.setBackgroundDrawable(select_da);
			}else{
				vh.select_img.setBackgroundDrawable(noselect_da);
			}
			
			return convertView;
		}
	}
}

/*
 * Shows the members of one group, whose id and name come from the launching intent, as a list of
 * cards sorted by the first pinyin letter of each name, with a letter sidebar for jumping.
 * getGroupMember asks the group service for the member list and saves a non-empty successful
 * result locally. On success or failure it then reloads from the local store through
 * getGroupMemberByLocal, which fills the sort letters, sorts, and refreshes MyAdapter on the UI
 * thread. Tapping a card opens a pager over the same sorted list at the tapped position.
 */
package net.miralio.view.info;

import android.content.Intent;
import android.graphics.Bitmap;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.ListGroupMember;
import net.miralio.model.other.PinyinComparator;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.main.GMemberListViewPager;

/**
 * 群成员名片展示界面
 * */
public class InfoGroupMemberActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	//打印标签
	private static final String TAG = "InfoGroupMemberActivity";
	
	//头像
	private FinalBitmap head_fb;
	/**
	 * Pixel size used for both the width and the height of every card's avatar view, read once in
	 * initSize.
	 */
	private int width_head;
	
	//头部变量
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;
	private TextView mHeadTitle;

	/**
	 * Group id from the intent; it is used to fetch, save and read local members, and becomes the
	 * chat target for the title's right button.
	 */
	private String gid;
	private String gName;
	
	private GroupServicesImpl mGroupServices;
	
	//名片界面变量
	private ListView listView;
	private SideBarView sideBar;
	private MyAdapter myAdapter;
	private TextView mLetterSideBar;
	private LoadingDialog load_dialog;
	
	//字符索引数据
	private List<GroupMember> list = new ArrayList<GroupMember>();
	private List<Bitmap> listBitMap = new ArrayList<Bitmap>();
	private CharacterParser characterParser;
	/**
	 * Orders members by their sortLetters, so filledData must have run on a list before it is
	 * sorted.
	 */
	private GroupMemberComparator pinyinComparator;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_group_member_layout);
		
		gid=getIntent().getStringExtra("gid");
		gName=getIntent().getStringExtra("gName");
		
		// initData must come before initView, because initView ends by calling getGroupMember,
		// which needs mGroupServices and head_fb.
		initSize();
		initData();
		initView();
	}
	
	//初始化尺寸
	private void initSize(){
		width_head=ViewUtil.getHeadImgWidth(this);
	}
	
	/**
	 * 初始化数据
	 * */
	private void initData(){
		mGroupServices=GroupServicesImpl.getInstance(mApp);
		// Avatar loader whose cache folder is keyed by the logged-in user's uid, with the default
		// head shown while an image loads and when it fails.
		head_fb=FinalBitmap.createSmallFB(MApplication.self, FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new GroupMemberComparator();
		myAdapter=new MyAdapter();
	}
	
	/**
	 * 初始化视图
	 * */
	private void initView(){
		//头部
		mHeadLeftBtn=(ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn=(ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadTitle=(TextView) findViewById(R.id.common_title_text);
		listView=(ListView) findViewById(R.id.info_group_member_info_lv);
		mHeadTitle.setText(gName);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_title_groupchat);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadRightBtn.setOnClickListener(this);
		
		//侧边栏字母滑动组件
		sideBar=(SideBarView) findViewById(R.id.info_group_member_sidrbar);
		mLetterSideBar=(TextView) findViewById(R.id.info_group_member_letter_dialog);
		sideBar.setTextView(mLetterSideBar);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		if (myAdapter==null) {
			myAdapter=new MyAdapter();
		}
		listView.setAdapter(myAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Sends the whole current list together with the position, so the pager opens on
				// the member that was tapped; this holds because the adapter draws from the same
				// sorted list.
				ListGroupMember data=new ListGroupMember();
				data.setData(list);
				//跳转
				Intent intent=new Intent();
				intent.setClass(mApp, GMemberListViewPager.class);
				Bundle bundle=new Bundle();
				bundle.putInt("index", position);
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		//设置右侧SideBar触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Takes the first character of the touched letter; -1 means no member has that
				// letter, and the scroll position is then left unchanged.
				int position=myAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					listView.setSelection(position);
				}
			}
		});
		getGroupMember();
	}
	
	//点击事件
	@Override
	public void onClick(View v) {
		if (v==mHeadLeftBtn) {
			finish();
		}else if (v==mHeadRightBtn) {
			// Opens a group chat for this group and closes the member screen.
			Intent intent=new Intent(this,InfoChatActivity.class);
			intent.putExtra("to_user_id", gid);
			intent.putExtra("to_user_name", gName);
			intent.putExtra("to_user_type", "group");
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 加载成员列表
	 * */
	private void getGroupMember(){
		load_dialog.show();
		load_dialog.setText("正在加载成员列表");
		mGroupServices.getGroupMember(gid, new AjaxCallBack<ListGroupMember>(ListGroupMember.class) {
			@Override
			public void onSuccess(ListGroupMember t) {
				// 1 counts as success, -99 shows the logged-out message, and any other code is a
				// load failure; in every case the dialog closes after 500 ms.
				if (t.getResult()==1) {
					load_dialog.setFinishSuccess("加载成功",500);
				}else if (t.getResult()==-99) {
					load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout),500);
				}else {
					load_dialog.setFinishFailure("加载失败",500); 
				}
				if (myAdapter==null) {
					myAdapter=new MyAdapter();
				}
				myAdapter.notifyDataSetChanged();
			}
			@Override
			public ListGroupMember doData(ListGroupMember t) {
				// Only a successful, non-empty reply is written to the local store, and the screen
				// is still rebuilt from the local store afterwards, so a failed reply shows the
				// members saved earlier.
				if (t.getResult()==1 && t.getData()!=null && t.getData().size()>0) {
					mGroupServices.saveAllGroupMember(gid, t.getData());
				}
				getGroupMemberByLocal();
				return t;
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// On a network failure the locally saved members are still shown, and the dialog
				// is dismissed without a result message.
				getGroupMemberByLocal();
				load_dialog.dismiss();
			}
		});
	}
	
	/**
	 * 加载名片本地数据
	 * */
	private void getGroupMemberByLocal(){
		// Reads the local members on the calling thread, then does the list swap and the adapter
		// refresh on the UI thread, whichever thread made the call.
		final List<GroupMember> localList = mGroupServices.getGroupMemberListByLocal(gid);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list = localList;
				filledData();
				// 根据a-z进行排序源数据
				Collections.sort(list, pinyinComparator);
				myAdapter.notifyDataSetChanged();
				if (list.size()>0) {
					// The title shows the member count, for example a group "Team" with 12 members
					// gives "Team(12)人"; an empty list shows only the name.
					mHeadTitle.setText(gName+"("+list.size()+")人");
				}else {
					mHeadTitle.setText(gName);
				}
			}
		});
	}
	
	/**
	 * 为成员数据填充排序首字母
	 * */
	private void filledData(){
		// Any exception stops the loop, and members after the failing one keep whatever
		// sortLetters they already had.
		try {
			for (int i = 0; i < list.size(); i++) {
				// 汉字转换成拼音
				String pinyin = characterParser.getSelling(list.get(i).getName());
				String sortString = "";
				// An empty pinyin leaves sortString empty, and that fails the [A-Z] test below, so
				// the member gets "#".
				if (pinyin.length()>0) {
					sortString = pinyin.substring(0, 1).toUpperCase();
				}
				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					list.get(i).setSortLetters(sortString.toUpperCase());
				} else {
					list.get(i).setSortLetters("#");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * listadpter
	 * */
	private class MyAdapter extends BaseAdapter{
		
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
			GroupMember item = list.get(position);
			ViewHolder viewHolder = null;
			// Each row is inflated once and its views are cached in a ViewHolder tag, so recycled
			// rows only rebind their data.
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.group_carditem_item, null);
				
				viewHolder.group_card_name_tv=(TextView) convertView.findViewById(R.id.group_card_name_tv);
				viewHolder.group_card_position_tv=(TextView) convertView.findViewById(R.id.group_card_position_tv);
				viewHolder.group_card_Describe_tv=(TextView) convertView.findViewById(R.id.group_card_describe_tv);
				viewHolder.group_headimage_iv=(ImageView) convertView.findViewById(R.id.group_headimage_iv);
				viewHolder.group_card_company_tv=(TextView) convertView.findViewById(R.id.group_card_company_tv);
				
				//设置头像大小
				android.widget.LinearLayout.LayoutParams lp_head=(android.widget.LinearLayout.LayoutParams) viewHolder.group_headimage_iv.getLayoutParams();
				lp_head.width=width_head;
				lp_head.height=width_head;
				viewHolder.group_headimage_iv.setLayoutParams(lp_head);
				
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder)convertView.getTag();
			}
			//加载图片
			String str_url="";
			// A member with no uid gets an empty URL, so the loader is left with the configured
			// default head image.
			if (item.getUid()!=null && !item.getUid().equals("") ) {
				// The version is added as a query parameter so that a changed avatar gets a
				// different URL from the cached one.
				str_url="http://files.host-a.example/"+FileUtil.getSeparatePath(item.getUid(),"user")+"s_user_"+item.getUid()+".jpg"+"?v="+item.getVersion();
			}
			
			head_fb.display(viewHolder.group_headimage_iv, str_url, true);
			//赋值
			viewHolder.group_card_company_tv.setText(item.getCompany());
			viewHolder.group_card_Describe_tv.setText(item.getDesc());
			viewHolder.group_card_name_tv.setText(item.getName());
			viewHolder.group_card_position_tv.setText(item.getJob());
			
			return convertView;
		}
		
		/**
		 * 根据ListView的当前位置获取分类的首字母的Char ascii值
		 */
		public int getSectionForPosition(int position) {
			// Returns the char code of the member's sort letter, for example 'A' gives 65.
			return list.get(position).getSortLetters().charAt(0);
		}
		
		/**
		 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		 */
		public int getPositionForSection(int section) {
			// A linear scan that returns the first index whose upper-cased sort letter equals the
			// given char code, or -1 when none matches.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = list.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Holds the row's child views so getView skips findViewById when a row is reused.
		 */
		private final class ViewHolder{	
			private ImageView group_headimage_iv;
			//左侧数据
			private TextView group_card_company_tv;
			private TextView group_card_name_tv;
			private TextView group_card_position_tv;
			//描述
			private TextView group_card_Describe_tv;
		}
	}

	@Override
	public void dialogResult(int tag, int state) {}
	
	/**
	 * 为了进行ListView的排序
	 * */
	public class GroupMemberComparator implements Comparator<GroupMember> {
		@Override
		public int compare(GroupMember o1, GroupMember o2) {
			// Delegates the order of the two members' sort letters to
			// PinyinComparator.compareLetters.
			return PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
		}
	}
}

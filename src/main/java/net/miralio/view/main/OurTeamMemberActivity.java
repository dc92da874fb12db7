/*
 * Lists the members of one team, sorted by the first letter of each name's spelling, with a side
 * letter bar that jumps to the first member under a touched letter. The team id comes from the
 * "tid" intent extra and keys both the network fetch and the local store. The fetch callback saves
 * returned members, reloads them from local storage, gives each a sort letter and sorts them.
 * onSuccess then refreshes the adapter and, when an InfoChatActivity instance is set, has it
 * reload its members. Tapping a member opens their card.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.TeamMember;
import net.miralio.model.json.ListTeamMember;
import net.miralio.model.other.TeamMemberComparator;
import net.miralio.service.implement.TeamServicesImpl;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.more.CardInfoActivity;

public class OurTeamMemberActivity extends BaseActivity implements View.OnClickListener,
								LoadingDialog.OnLoadingDialogResultListener{
	
	private static final String TAG="OurTeamMemberActivity";
	
	private ImageButton 		mHeadLeftBtn,mHeadRightBtn;
	private TextView 			mHeadTitle;
	private ListView 			listView;
	
	private TeamServicesImpl 	mTeamServices;
	private FinalBitmap 		head_fb;
	private int 				width_head;
	private List<TeamMember>	list = new ArrayList<TeamMember>();
	private LoadingDialog 		load_dialog;
	private MyAdapter			myAdapter;
	private SideBarView			sideBar;
	

	/** 汉字转换成拼音的类 */
	private CharacterParser 	characterParser;
	private TeamMemberComparator pinyinComparator;
	private String	tid;
	/** 显示字母的TextView */
	private TextView 			mLetterSideBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.our_team_member_layout);
		// Read before initView, because getTeamMember passes tid to the fetch.
		tid = getIntent().getStringExtra("tid");
		initSize();
		initData();
		initView();
	}
	
	private void initSize(){
		width_head = ViewUtil.getHeadImgWidth(this);
	}
	
	private void initData(){
		mTeamServices = TeamServicesImpl.getInstance(mApp);
		head_fb = FinalBitmap.createSmallFB(MApplication.self, FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		// The parser and comparator must exist before any fetch result arrives, since
		// getTeamMemberByLocal uses both.
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new TeamMemberComparator();
		myAdapter = new MyAdapter();
	}

	private void initView() {
		mHeadLeftBtn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		mHeadTitle	=(TextView)findViewById(R.id.common_title_text);
		listView = (ListView)findViewById(R.id.team_member_info_lv);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadTitle.setText("我们的团队");
		mHeadLeftBtn.setOnClickListener(this);
		
		sideBar = (SideBarView)findViewById(R.id.team_member_sidrbar);
		mLetterSideBar = (TextView)findViewById(R.id.team_member_letter_dialog);
		// The side bar is given the letter TextView, which it can use to show the letter being
		// touched.
		sideBar.setTextView(mLetterSideBar);
		
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		if (myAdapter==null) {
			myAdapter = new MyAdapter();
		}
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id){
				TeamMember info = list.get(position);
				
				Intent intent = new Intent();
				// Opens the member's card by uid, with data_type "get". This screen stays open, so
				// back returns to the sorted list.
				intent.setClass(mApp, CardInfoActivity.class);
				intent.putExtra("uid", info.getUid());
				intent.putExtra("data_type", "get");
				startActivity(intent);
			}
		});
		
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = myAdapter.getPositionForSection(s.charAt(0));
				// -1 means no member has that letter, so the list stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}
				
			}
		});
		getTeamMember();
		
	}
	@Override
	public void onClick(View v) {
		if (v==mHeadLeftBtn) {
			finish();
		}
	}

	private void getTeamMember(){
		load_dialog.show();
		load_dialog.setText("正在加载团队成员列表");
		mTeamServices.getTeamMember(tid, new AjaxCallBack<ListTeamMember>(ListTeamMember.class) {

			@Override
			public void onSuccess(ListTeamMember t) {
				if (t.getResult() == 1) {
					load_dialog.setFinishSuccess("加载成功", 500);
				} else if (t.getResult() == -99){
					load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
				}else {
					load_dialog.setFinishFailure("加载失败", 500);
				}
				
				// Runs for every result code, so an open chat screen reloads its members from
				// local storage even after a failed result.
				if (InfoChatActivity.self != null)
					InfoChatActivity.self.loadTeamMember();
				// Unlike the team list, the adapter is notified for every result, so members
				// reloaded in doData always appear.
				if (myAdapter==null) 
					myAdapter = new MyAdapter();
				myAdapter.notifyDataSetChanged();
			}

			@Override
			public ListTeamMember doData(ListTeamMember t) {
				// Members are saved under tid only for result 1 with a non-empty list. The reload
				// below runs regardless, so a failed or empty response still shows the members
				// stored earlier.
				if (t.getResult() == 1 && t.getData() != null && t.getData().size() > 0) {
					mTeamServices.saveTeamMember(t.getData(),tid);
				}
				
				getTeamMemberByLocal();
				
				return super.doData(t);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				if (t instanceof UnknownHostException) {
					load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
				}else {
					load_dialog.setFinishFailure("加载失败", 500);
				}
				super.onFailure(t, strMsg);
			}
			
		});
	}

	@Override
	public void dialogResult(int tag, int state) {
	}
	
	/**
	 * The letters are filled before the sort, so every member already carries its letter when the
	 * comparator runs and when the side bar searches.
	 */
	private void getTeamMemberByLocal() {
		list = mTeamServices.getTeamMemberByLocal(tid);
		filledData();
		Collections.sort(list, pinyinComparator);
	}
	private void filledData(){
		for(int i=0; i<list.size(); i++){
			//汉字转换成拼音
			String sortString = characterParser.getSelling(list.get(i).getName()).substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")){
				list.get(i).setSortLetters(sortString.toUpperCase());
			}else{
				list.get(i).setSortLetters("#");
			}
		}
	}
	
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
			TeamMember item = list.get(position);
			ViewHolder holder=null;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.group_carditem_item, null);
				holder.group_card_name_tv=(TextView)convertView.findViewById(R.id.group_card_name_tv);
				holder.group_card_position_tv=(TextView)convertView.findViewById(R.id.group_card_position_tv);
				holder.group_card_Describe_tv=(TextView)convertView.findViewById(R.id.group_card_describe_tv);
				holder.group_headimage_iv=(ImageView)convertView.findViewById(R.id.group_headimage_iv);
				holder.group_card_company_tv=(TextView)convertView.findViewById(R.id.group_card_company_tv);
				
				
				LinearLayout.LayoutParams param=(LinearLayout.LayoutParams) holder.group_headimage_iv.getLayoutParams();
				param.width=width_head;
				param.height=width_head;
				holder.group_headimage_iv.setLayoutParams(param);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			// Builds the member's small head image URL from a path split by uid, with the version
			// as a query value, so a new version gives a new URL.
			String str_url="http://files.vendor.example/" + FileUtil.getSeparatePath(item.getUid(),"user") +"s_user_"+item.getUid()+".jpg"+"?v="+item.getVersion();
			// Rows are recycled, so the image is set on every bind rather than only on inflate.
			head_fb.display(holder.group_headimage_iv, str_url,true);
			holder.group_card_company_tv.setText(item.getCompany());
			holder.group_card_Describe_tv.setText(item.getDesc());
			holder.group_card_name_tv.setText(item.getName());
			holder.group_card_position_tv.setText(item.getJob());
			
			return convertView;
		}
		
		private final class ViewHolder{
			private TextView group_card_name_tv;
			private TextView group_card_position_tv;
			private TextView group_card_Describe_tv;
			private TextView group_card_company_tv;
			private ImageView group_headimage_iv;
		}
		
		
		/**
		 * Returns the sort letter as a char code, the same form getPositionForSection compares
		 * against.
		 */
		public int getSectionForPosition(int position) {
			return list.get(position).getSortLetters().charAt(0);
		}

		/**
		 * Scans linearly from the top, so the sorted order makes the first match the top of that
		 * letter's group. The cost grows with the member count.
		 */
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = list.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			
			return -1; // -1代表不存在该字母
		}
	}
}

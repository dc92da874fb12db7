/*
 * Shows a three-group expandable list: groups 0 and 1 hold fixed entries from string-array
 * resources, and group 2 holds the user's friends, sorted with the pinyin comparator. The friend
 * rows come from the local store via getFriendListLocal. Pull-to-refresh calls getFriendList,
 * which replaces the stored friends with the server's list and then reloads from the store. The
 * search header filters friends through the adapter's Filter, which reads the full snapshot
 * mOriginalList and writes the visible list mList. The side bar jumps to the first friend with a
 * touched letter, and a long press on a friend can delete them. onCreate must run initData, which
 * builds the adapter and loads friends, before onCreateView attaches the adapter.
 */
package net.miralio.view.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.other.FriendPinyinComparator;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.DateUtil;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.diyview.XExpandableListView;
import net.miralio.view.group.BusinessCardActivity;
import net.miralio.view.group.CardFavoritesActivity;
import net.miralio.view.group.CardGroupAddListActivity;
import net.miralio.view.group.NewCardHistroyActivity;
import net.miralio.view.info.InfoChatActivity;

/**
 * The static self field points at the live instance from onCreate until onDestroy, so other
 * screens can reach this fragment while it exists.
 */
@SuppressLint("NewApi")
public class GroupFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "GroupFragment";
	public static GroupFragment self = null;
	
	private LoadingDialog load_dialog;

	/**
	 * Group captions; the group count comes from this list's size.
	 */
	private List<String> grouplistData;
	/**
	 * Child texts for groups 0 and 1 only, indexed by group position; group 2 reads its children
	 * from mList instead.
	 */
	private List<String[]> childlistData;
	
	private XExpandableListView group_exlistview;
	private ImageButton mHeadRightBtn;

	private RelativeLayout.LayoutParams mHeadRelativeParams; 
	/**
	 * Pixel size from initSize, used both for the fixed-row icon params and for the square friend
	 * avatars.
	 */
	int head_width;
	
	private LayoutInflater inflater;
	
	private GroupExListAdapter mAdapter;
	
	private FriendServicesImpl mFriendServices;
	private MApplication mApp;
	/**
	 * Friends currently shown in group 2, possibly narrowed by search; getFriendListLocal and
	 * publishResults replace this reference rather than mutating it.
	 */
	private List<FriendInfo> mList = new ArrayList<FriendInfo>();
	private FinalBitmap head_fb;
	/** 输入框布局 */
	private LinearLayout mSearch_layout; 
	/** 输入框 */
	private EditText mSearch_edit;   
	/**
	 * Icon resources keyed by group position, each array parallel to that group's child texts in
	 * childlistData.
	 */
	private Map<Integer , Integer[]> iamgeMap;
	
	private String lastUpdateTime;
	
	/**
	 * Badge count drawn on child 1 of the fixed groups when above zero; refreshed by
	 * getNewFriendCount.
	 */
	private int mNewFriendCount = 0;
	
	public static GroupFragment instance(){
		GroupFragment view = new GroupFragment();
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ulog.i(TAG, "onCreate");
		// mFriendServices must be assigned before initData, because initData ends by calling
		// getFriendListLocal, which reads from that service.
		mApp = (MApplication)getActivity().getApplication();
		mFriendServices = FriendServicesImpl.getInstance(MApplication.self);
		initData();
		initSize();
		// self is set only after data loading, so other code never sees a half-initialised
		// instance through it.
		self = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Ulog.i(TAG, "onCreateView");
		this.inflater = inflater;
		View view = inflater 
				.inflate(R.layout.group_fragment_layout, null);
		group_exlistview = (XExpandableListView) view.findViewById(R.id.group_exlistview);
		mHeadRightBtn = (ImageButton) view.findViewById(R.id.group_fragment_right_btn);
		
		// The search layout is added as a list header, so it occupies flat list positions ahead of
		// the groups.
		mSearch_layout = (LinearLayout) this.inflater.inflate(
				R.layout.common_search_layout, null);
		group_exlistview.addHeaderView(mSearch_layout);
		mSearch_edit = (EditText) mSearch_layout.findViewById(R.id.common_search_edit);
		// sideBar and mLetterSideBar are declared near the bottom of the class; the bar shows the
		// touched letter in that text view.
		sideBar = (SideBarView) view.findViewById(R.id.info_sidrbar);
		mLetterSideBar = (TextView) view.findViewById(R.id.info_letter_dialog);
		sideBar.setTextView(mLetterSideBar);
		sideBar.setMyBackgroundColor(0);
		
		// initView needs mAdapter from onCreate and the side bar found just above, so it must run
		// after both.
		initView();
		getNewFriendCount();
		return view;
	}
	
	private void initView(){
		group_exlistview.setAdapter(mAdapter);
		mHeadRightBtn.setOnClickListener(this);
		
		mSearch_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs on every keystroke; the result later replaces mList in
				// publishResults.
				mAdapter.getFilter().filter(
						mSearch_edit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		sideBar.setOnTouchingLetterChangedListener(
				new SideBarView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// The letter's char code is passed as the section, and the returned value is an
				// index into mList, or -1 when no friend's sort letter matches.
				int position = mAdapter.getPositionForSection(s
						.charAt(0));
				if (position != -1) {
					// A fixed offset of 9 turns the friend index into a flat list position; for
					// example, if the first friend under 'B' sits at index 3, the selection
					// becomes 12.
					group_exlistview.setSelection(position + 9);
				}
			}
		});
		
		group_exlistview.setPullRefreshEnable(true);
		group_exlistview.setXListViewListener(new XExpandableListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A pull-down always reloads from the server; stopRefresh is called in every
				// branch of getFriendList's callback.
				getFriendList();
			}

			@Override
			public void onLoadMore() {
			}
		});
		
		group_exlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes group clicks, so groups cannot be collapsed and stay
				// expanded after the loop at the end of initView.
				return true;
			}
		});
		
		
		group_exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Clicks are dispatched on group and child index. Group 0 picks one of three
				// screens by child position, every child of group 1 opens the same screen, and
				// group 2 opens the friend pager.
				if(groupPosition == 0){
					if(childPosition == 0){//团队会话
						MobclickAgent.onEvent(getActivity(), "kq_team");
						Intent intent = new Intent(getActivity(),InfoChatActivity.class);
		                intent.putExtra("to_user_id", "1");
		                intent.putExtra("to_user_type", "company");
		                intent.putExtra("to_user_name", "示例团队");
		                startActivity(intent);
					}else if(childPosition == 1){//新名片
						MobclickAgent.onEvent(getActivity(), "kq_new_card");
						Intent intent = new Intent(getActivity(),NewCardHistroyActivity.class);
		                startActivity(intent);
					}else if(childPosition == 2){//收藏夹
						MobclickAgent.onEvent(getActivity(), "kq_grouping_card");
						Intent intent = new Intent(getActivity(),CardFavoritesActivity.class);
		                startActivity(intent);
					}
				}else if(groupPosition == 1){//企业名片
					MobclickAgent.onEvent(getActivity(), "kq_enterprise_card");
					Intent intent = new Intent(getActivity(),BusinessCardActivity.class);
	                startActivity(intent);
				}else if(groupPosition == 2){//名片盒子
					//从己方查看好友名片
					FriendInfo info = mList.get(childPosition);
					// The whole current mList, which is filtered if a search is active, is passed
					// with the tapped index, so the pager starts at that friend.
					ListFriendInfo data = new ListFriendInfo();
					data.setData(mList);
					Intent intent = new Intent();
					intent.setClass(mApp, FriendListViewPager.class);
					Bundle bundle = new Bundle();
					bundle.putInt("index", childPosition);
					bundle.putSerializable("data", data);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
				return false;
			}
		});
		
		group_exlistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The flat position minus 9 is taken as the mList index; for example, position
					// 9 maps to mList[0]. Presses on rows outside that range throw an index
					// exception, which is printed and ignored.
					FriendInfo item = mList.get(position - 9);
					showFriendMenu(item,position - 8);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		// Every group is expanded once at setup; combined with the consumed group clicks, they
		// stay open.
		for(int i=0; i<grouplistData.size();i++) {
			group_exlistview.expandGroup(i);
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Ulog.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		Ulog.i(TAG, "onResume");
		super.onResume();
		try {
			// The refresh time is stored per user under uid plus "_lastUpdateTime", the same key
			// getFriendList writes. Any exception is printed and leaves the shown time as it was.
			String time = MApplication.self.setting_sp.getString(MApplication.self.userinfo.getUid()+"_lastUpdateTime", "");
			group_exlistview.setRefreshTime((String)DateUtil.formatTimeToString(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops other code from reaching a destroyed fragment.
		self = null;
	}
	
	@Override
	public void onPause() {
		Ulog.i(TAG, "onPause");
		super.onPause();
	}
	
	public void initData(){
		characterParser = CharacterParser.getInstance();
        pinyinComparator = new FriendPinyinComparator();
		grouplistData = new ArrayList<String>();
		// The captions become a fixed-size view of the resource array, so this list cannot grow or
		// shrink.
		grouplistData = Arrays.asList(getResources().getStringArray(R.array.group_cardcaption_txt));
		childlistData = new ArrayList<String[]>();
		// The order of these adds fixes the mapping: index 0 feeds group 0 and index 1 feeds group
		// 1.
		childlistData.add(getResources().getStringArray(R.array.group_cardassistant_txt));
		childlistData.add(getResources().getStringArray(R.array.group_cardbusiness_txt));
		iamgeMap = new HashMap<Integer , Integer[]>();
		// Group 0's three icons must match the length and order of its resource texts, because
		// getChildView looks them up by child position.
		iamgeMap.put(0, new Integer[]{R.drawable.group_kaqi_team_bg,R.drawable.group_new_card_bg ,R.drawable.group_card_favorites_bg});
		iamgeMap.put(1, new Integer[]{R.drawable.group_business_bg});
		try {
			// The avatar loader caches into the user's head-image directory and shows default_head
			// both while loading and when a load fails; any exception here is printed.
			head_fb = FinalBitmap.createSmallFB(MApplication.self,FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
			head_fb.configLoadfailImage(R.drawable.default_head);
			head_fb.configLoadingImage(R.drawable.default_head);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter is created before getFriendListLocal, whose UI-thread runnable notifies it.
		mAdapter = new GroupExListAdapter();
		getFriendListLocal();
		
		// The dialog is shown and finished by deleteFriend; its result listener does nothing.
		load_dialog = new LoadingDialog(getActivity());
		load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
			@Override
			public void dialogResult(int tag, int state) {
			}
		});
	}
	
	private void initSize() {
		head_width = ViewUtil.getHeadImgWidth(getActivity());
		mHeadRelativeParams = new RelativeLayout.LayoutParams(head_width,head_width);

	}

	@Override
	public void onClick(View v) {
		// Only the header's right button is handled; it logs an analytics event and opens the
		// add-group list.
		if(v == mHeadRightBtn){
			MobclickAgent.onEvent(getActivity(), "kq_the_official_recommendation");
			Intent intent = new Intent(); 
			intent.setClass(getActivity(), CardGroupAddListActivity.class);
			startActivity(intent);
		}
	}
	
	/**
     * 获取本地数据
     */
	public synchronized void getFriendListLocal(){
		mList.clear();
		mList = mFriendServices.getFrientListLocal();
		Ulog.i(TAG, "mList:"+mList.size());
		Collections.sort(mList, pinyinComparator);
		mOriginalList = new ArrayList<FriendInfo>(mList);
		Iterator<FriendInfo> itr = mOriginalList.iterator();
		while(itr.hasNext()){
			FriendInfo info = itr.next();
			MApplication.self.friendVersionMap.put(info.getFuid(), info.getVersion());
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAdapter == null){
					mAdapter = new GroupExListAdapter();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
     * 获取服务器数据
     */
	public synchronized void getFriendList() {
		Ulog.i(TAG, "getFriendList");
		mFriendServices.getFriendList(new AjaxCallBack<ListFriendInfo>( ListFriendInfo.class ) {
			
			@Override
			public void onSuccess(ListFriendInfo t) {
				// On result 1, all stored friends are deleted and each server friend is saved in
				// turn. The current milliseconds are stored as the refresh time, and the display
				// is then rebuilt from the store.
				if(t.getResult() == 1){
					//删除本地数据
					mFriendServices.deleteFriendLocal();
					for(int i=0;i<t.getData().size();i++){
						mFriendServices.saveFriend(t.getData().get(i));
					}
					group_exlistview.stopRefresh();
					String time = System.currentTimeMillis() + "";
					group_exlistview.setRefreshTime((String)DateUtil.formatTimeToString(time));
					try {
						MApplication.self.setting_sp.edit().putString(MApplication.self.userinfo.getUid()+"_lastUpdateTime", time).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					getFriendListLocal();
				}else if(t.getResult() == -99){
					Toast.makeText(MApplication.self, getResources().getString(R.string.common_loginout), Toast.LENGTH_SHORT).show();
					group_exlistview.stopRefresh();
				}else if(t.getMsg().equals("没有找到好友!")){
					group_exlistview.stopRefresh();
					//删除本地数据
					mFriendServices.deleteFriendLocal();
					getFriendListLocal();
				}else{
					group_exlistview.stopRefresh();
					Toast.makeText(getActivity(), t.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// On network failure only the refresh spinner stops; the current list stays on
				// screen.
				group_exlistview.stopRefresh();
			}
		});
	}
    
	/**
	 * Builds the rows for the three groups. Groups 0 and 1 use child type 0, the icon rows from
	 * childlistData and iamgeMap, and group 2 uses type 1, the friend rows from mList. Declaring
	 * two child types lets the list recycle views of each layout separately.
	 */
	public class GroupExListAdapter extends BaseExpandableListAdapter implements Filterable{
		
		private final Object mLock = new Object();
		private myFilter myFilter;

		@Override
		public int getGroupCount() {
			return grouplistData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// For any group other than 2, childlistData must have an entry at that index.
			return groupPosition == 2 ? mList.size() : childlistData.get(groupPosition).length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return grouplistData.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition == 2 ? mList.get(childPosition) : childlistData.get(groupPosition)[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Both branches return childPosition; ids are not stable, as hasStableIds reports.
			return (groupPosition == 2 ? childPosition : childPosition);
		}

		@Override
		public boolean hasStableIds(){
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
			GroupViewHolder groupHolder;
			// The holder is created once per inflated view and stored in its tag, so recycled
			// views skip the findViewById calls.
			if(convertView == null){
				groupHolder = new GroupViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.group_cardcaption_layout, null);
				groupHolder.group_caption_tv = (TextView) convertView.findViewById(R.id.group_caption_tv);
				convertView.setTag(groupHolder);
			}else{
				groupHolder = (GroupViewHolder)convertView.getTag();
			}
			groupHolder.group_caption_tv.setText(grouplistData.get(groupPosition).toString());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
			ChildOurViewHolder childOurHolder = null;
			ChildSelfViewHolder childSelfHolder = null;
			// Type 0 inflates the icon-row layout and type 1 the friend-row layout. A recycled
			// view's holder is identified by its tag's class.
			int type = getChildType(groupPosition ,childPosition);
			if(convertView == null){
				if(type == 0){
					childOurHolder = new ChildOurViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.group_cardenteritem_layout, null);
					childOurHolder.group_cardname_txt = (TextView) convertView.findViewById(R.id.group_cardname_txt);
					childOurHolder.group_cardicon_img = (ImageView) convertView.findViewById(R.id.group_cardicon_img);
					childOurHolder.group_unread_txt = (TextView) convertView.findViewById(R.id.group_frament_unread_tv);
					childOurHolder.group_morein_up = (ImageView) convertView.findViewById(R.id.group_card_morein_up);
					childOurHolder.line_view = convertView.findViewById(R.id.group_frament_line);
					childOurHolder.line_view.setVisibility(View.VISIBLE);
					
					// The arrow's right margin is set to 20dp, converted to pixels, when the row
					// is first inflated.
					RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)childOurHolder.group_morein_up.getLayoutParams();
					params.rightMargin = ViewUtil.dip2px(getActivity(), 20);
					childOurHolder.group_morein_up.setLayoutParams(params);
					
					convertView.setTag(childOurHolder);
				}else if(type == 1){
					childSelfHolder = new ChildSelfViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.group_frienditem_layout, null);
					childSelfHolder.group_card_name_tv = (TextView) convertView.findViewById(R.id.group_card_name_tv);
					childSelfHolder.group_card_position_tv = (TextView) convertView.findViewById(R.id.group_card_position_tv);
					childSelfHolder.group_card_company_tv = (TextView) convertView.findViewById(R.id.group_card_company_tv);
					childSelfHolder.group_headimage_iv = (ImageView) convertView.findViewById(R.id.group_headimage_iv);
					childSelfHolder.line_view = convertView.findViewById(R.id.group_card_line_view);
					childSelfHolder.line_view.setVisibility(View.VISIBLE);
					convertView.setBackgroundResource(R.drawable.common_white_listitem_bg);
					convertView.setTag(childSelfHolder);
				}
			}else{
				if(convertView.getTag().getClass().equals(ChildOurViewHolder.class)){
					childOurHolder = (ChildOurViewHolder)convertView.getTag();
				}else{
					childSelfHolder = (ChildSelfViewHolder)convertView.getTag();
				}
			}
			if(childOurHolder != null){
				childOurHolder.group_cardname_txt.setText(childlistData.get(groupPosition)[childPosition]);
				childOurHolder.group_cardicon_img.setImageResource(iamgeMap.get(groupPosition)[childPosition]);
				// The divider is hidden only under the last child; for example, with three texts
				// in group 0 it is hidden at child 2.
				if(childPosition == childlistData.get(groupPosition).length - 1){
					childOurHolder.line_view.setVisibility(View.GONE);
				}else{
					childOurHolder.line_view.setVisibility(View.VISIBLE);
				}
				// One shared LayoutParams instance, head_width square, is applied to every icon.
				childOurHolder.group_cardicon_img.setLayoutParams(mHeadRelativeParams);
				// The badge appears only at child 1 of a fixed group, and only when
				// mNewFriendCount is positive; every other row hides it, so a recycled view never
				// keeps a stale badge.
				if(childPosition == 1){
					if(mNewFriendCount > 0){
						childOurHolder.group_unread_txt.setText(mNewFriendCount+"");
						childOurHolder.group_unread_txt.setVisibility(View.VISIBLE);
					}else{
						childOurHolder.group_unread_txt.setVisibility(View.GONE);
					}
				}else{
					childOurHolder.group_unread_txt.setVisibility(View.GONE);
				}
			}else{
				// Friend rows read mList directly, so they reflect the current filter result.
				FriendInfo item = mList.get(childPosition);
				
				childSelfHolder.group_card_name_tv.setText(item.getName());
				childSelfHolder.group_card_position_tv.setText(item.getJob());
				childSelfHolder.group_card_company_tv.setText(item.getCompany());
				if(childPosition == mList.size() -1){
					childSelfHolder.line_view.setVisibility(View.GONE);
				}else{
					childSelfHolder.line_view.setVisibility(View.VISIBLE);
				}
				// The avatar is resized to head_width in both dimensions each time the row is
				// bound.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childSelfHolder.group_headimage_iv.getLayoutParams();
				params.width  = head_width;
				params.height = head_width;
				childSelfHolder.group_headimage_iv.setLayoutParams(params);
				
				// The avatar URL is built from the friend's fuid path and ends with the version as
				// a query value, so each version gives a distinct URL.
				String str_url = "http://file.sample.example/" +FileUtil.getSeparatePath(item.getFuid(), "user")+ "s_user_"+item.getFuid()+".jpg?v=" + item.getVersion();
				head_fb.display(childSelfHolder.group_headimage_iv, str_url, true);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition){
			return true;
		}
		
		@Override
		public int getChildType(int groupPosition, int childPosition){
			// Groups 0 and 1 are type 0, and every other group is type 1; this must agree with the
			// branches in getChildView.
			return (groupPosition == 0 || groupPosition == 1) ? 0 : 1;

        }

		@Override
		public int getChildTypeCount(){
			return 2;
		}
		
		private final class GroupViewHolder{
			private TextView group_caption_tv;
		}

		private final class ChildOurViewHolder{
			private TextView group_cardname_txt;
			private ImageView group_cardicon_img;
			private TextView  group_unread_txt;
			private ImageView group_morein_up;
			private View line_view;
		}
		
		private final class ChildSelfViewHolder{
			private TextView group_card_name_tv;
			private TextView group_card_position_tv;
			private TextView group_card_company_tv;
			private ImageView group_headimage_iv;
			private TextView group_card_desc_tv;
			private View line_view;
		}
		
		@Override
		public Filter getFilter() {
			// One filter is created lazily and reused for every search.
			if (myFilter == null) {
				myFilter = new myFilter();
			}
			return myFilter;
		}
		
		public int getSectionForPosition(int position) {
			// Returns the char code of the first sort letter as stored, without upper-casing it.
			return mList.get(position).getSortLetters().charAt(0);
		}
	    
		/**
		 * 触摸事件触发
		 */
	    public int getPositionForSection(int section) {
	        // A linear scan that returns the first index whose upper-cased sort letter equals the
	        // section code; for example, 'A' is 65. It returns -1 when nothing matches.
	        for (int i = 0; i < mList.size(); i++) {
	            String sortStr = mList.get(i).getSortLetters();
	            char firstChar = sortStr.toUpperCase().charAt(0);
	            if (firstChar == section) {
	                return i;
	            }
	        }
	        return -1;
	    }
	    
	    private String getAlpha(String str) {
	        // The first character after trimming is upper-cased; for example, " bob" gives "B",
	        // and anything outside A to Z gives "#".
	        String sortStr = str.trim().substring(0, 1).toUpperCase();
	        if (sortStr.matches("[A-Z]")) {
	            return sortStr;
	        } else {
	            return "#";
	        }
	    }
	    
	    public Object[] getSections() {
	        // Returns null, so no section array is provided.
	        return null;
	    }

	    /**
	     * The Filter base class runs performFiltering off the UI thread and publishResults on it.
	     * Matching always reads mOriginalList, so narrowing and widening the query never loses
	     * friends.
	     */
	    public class myFilter extends Filter {
	        
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null && constraint.length() != 0) {
					List<FriendInfo> filtered = new ArrayList<FriendInfo>();
					for(int i=0;i<mOriginalList.size();i++){
						FriendInfo item = mOriginalList.get(i);
						// A friend matches if the constraint is a prefix of the name,
						// case-sensitive, or a case-insensitive prefix of either pinyin field; for
						// example, "zh" matches a pinyin name of "ZHANGSAN".
						if (item.getName().startsWith(constraint.toString())
								|| item.getPingyinName().toUpperCase().startsWith(constraint.toString().toUpperCase()) 
								|| item.getPyName().toUpperCase().startsWith(constraint.toString().toUpperCase()) ) {
							filtered.add(item);
						}
					}
					results.values = filtered;
					results.count = filtered.size();
				} else {
					// An empty or null constraint returns a fresh copy of every friend, taken
					// under mLock.
					synchronized (mLock) {
						ArrayList<FriendInfo> list = new ArrayList<FriendInfo>(
								mOriginalList);
						results.values = list;
						results.count = list.size();
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The result list becomes mList and is re-sorted. A count of zero invalidates the
				// list instead of only notifying a change.
				mList = (List<FriendInfo>) results.values;
				Collections.sort(mList, pinyinComparator);
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

		}
	}
	
	private CharacterParser characterParser;
	private FriendPinyinComparator pinyinComparator;
	/**
	 * Full sorted friend list used as the filter's source; it is rebuilt in getFriendListLocal and
	 * filledData, appended in addFriendInfo, and shrunk in deleteFriend.
	 */
	private List<FriendInfo> mOriginalList = new ArrayList<FriendInfo>();
	private TextView mLetterSideBar;
	private SideBarView sideBar;
	/**
	 * 转码
	 */
	private void fillData() {
		for(int i=0;i<mList.size();i++){
			String pinyin = characterParser.getSelling(mList.get(i).getName());
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			if (sortString.matches("[A-Z]")) {
				mList.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				mList.get(i).setSortLetters("#");
			}
		}
	}
	
	/**
	 * 异步方法 加載完後填充
	 * @param list
	 */
	public void addFriendInfo(final ListFriendInfo list){
		if(list == null || MainActivity.self == null){
			return;
		}
		MainActivity.self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mList.addAll(list.getData());
				mOriginalList.addAll(list.getData());
				Collections.sort(mList, pinyinComparator);
				Collections.sort(mOriginalList, pinyinComparator);
				if(mAdapter == null){
					mAdapter = new GroupExListAdapter();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 转码
	 */
	private void filledData() {
		for(int i=0;i<mList.size();i++){
			String pinyin = characterParser.getSelling(mList.get(i).getName());
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			mList.get(i).setPingyinName(pinyin);
			if (sortString.matches("[A-Z]")) {
				mList.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				mList.get(i).setSortLetters("#");
			}
		}
		mOriginalList.clear();
		mOriginalList = new ArrayList<FriendInfo>(mList);
	}
	
	/**
	 * Shows a confirmation dialog naming the friend; only its confirm button is given an action,
	 * which calls deleteFriend.
	 */
	private void showFriendMenu(final FriendInfo info,int position){
		CommonDialog cd = new CommonDialog(getActivity());
		cd.setTitleString("提示");
		cd.setMessageString("从名片录删除"+info.getName()+",将同时删除与该联系人的聊天记录");
		cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {
			@Override
			public void clicked(Object obj) {
				deleteFriend(info);
			}
		});
		cd.show();
	}
	
	/**
     * 删除好友
     */
    private void deleteFriend(final FriendInfo info){
		load_dialog.show();
    	load_dialog.setText("正在删除好友");
    	mFriendServices.deleteFriend(info.getFuid(), new AjaxCallBack<BaseInfo>( BaseInfo.class ) {
			
			@Override
			public void onSuccess(BaseInfo t) {
				if(t.getResult() == 1){
					// On success the friend is removed from the store and from both lists by
					// equality, so it disappears whether or not a search is active.
					mFriendServices.deleteFriendLocal(info);
					mList.remove(info);
					mOriginalList.remove(info);
					if(mAdapter == null){
						mAdapter = new GroupExListAdapter();
					}
					mAdapter.notifyDataSetChanged();
					load_dialog.setFinishSuccess("删除成功", 500);
				}else if(t.getResult() == -99){
					load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
				}else{
					load_dialog.setFinishFailure("删除失败", 500);
				}
			}
			
			@Override
			public BaseInfo doData(BaseInfo t) {
				if(t.getResult() == 1){
					// On result 1, the chat messages of type "user" for this friend are deleted,
					// and the message screen reloads only if that deletion returned true and the
					// screen exists.
					boolean state = GroupChatServeicesImpl.getInstance(mApp).deleteChatMessage("user",info.getFuid());
					if(state){
						if(InfoFragment.self != null){
							InfoFragment.self.loadMessage();
						}
					}
				}
				return t;
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				load_dialog.setFinishFailure("删除失败,错误原因:"+strMsg, 500);
			}
		});
	}
    
    /**
     * @description 获取新好友数量
     */
    public void getNewFriendCount(){
    	// Reads the count from the chat service, then notifies the adapter on the UI thread so the
    	// badge row is redrawn.
    	mNewFriendCount = GroupChatServeicesImpl.getInstance(mApp).loadNewFriendCount();
    	Ulog.i(TAG, "mNewFriendCount:"+mNewFriendCount);
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAdapter == null){
					mAdapter = new GroupExListAdapter();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * Opens the system settings screen when its view is clicked.
     */
    class SettingOnListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			SystemUtil.openSystemSetting(MApplication.self);
		}
	}
    
    /**
     * sideBar is only set in onCreateView, so calls made before then do nothing.
     */
    public void setSideBarVisible(){
    	if(sideBar != null ){
    		sideBar.setTextViewVisible();
    	}
    }


}

/*
 * Shows the user's blacklisted friends as an alphabetically sectioned list in which every entry
 * starts selected, and lets the user deselect entries and save. initData loads the black list from
 * FriendServices, wraps each FriendInfo in a SortModel whose other field holds the friend's index
 * in list_data, and sorts by first letter; the adapter and the click listener map back to the
 * friend through that index. Tapping an entry toggles both the model's and the friend's select
 * flag and marks the screen as changed. The title button then sends the uids of deselected friends
 * to changeFriendStatus with isreject "0"; on result 1 GroupFragment reloads and the dialog result
 * rebuilds the list.
 */
package net.miralio.view.more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.other.PinyinComparator;
import net.miralio.model.other.SortModel;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.main.GroupFragment;

/**
 * <p>Title::黑名单列表</p>
 */
public class BlackListActivity extends BaseActivity implements  View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener{
	/**
	 * Handed to the side bar in initView.
	 */
	private TextView dialog;
	private ListView listview;
	private SortAdapter adapter;
	private SideBarView sideBar;  

	private MApplication mApp;
	private LoadingDialog load_dialog;
	private FriendServices fservices;
	private FinalBitmap head_fb;
	/**
	 * Select marks and row sizes, built once and applied to every row in getView.
	 */
	private Drawable select_da,noselect_da;
	private LinearLayout.LayoutParams layout_params,select_params;
	private FrameLayout.LayoutParams head_params;

	private LayoutInflater inflater;

	/**
	 * Sorted models in display order; list positions index this list, while each model's other
	 * field indexes list_data.
	 */
	private List<SortModel> SourceDateList;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private List<FriendInfo> list_data;

	/**
	 * Set by any tap on an entry; the save button does nothing until it is true.
	 */
	private boolean is_update = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_black_layout);
		// initSize reads mApp.screenW, so it must follow initView, which sets mApp.
		initView();
		initSize();
		initData();
	}
	private void initView(){
		initTitle(); 
		mApp = (MApplication) getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		inflater = getLayoutInflater();

		sideBar = (SideBarView)findViewById(R.id.black_list_sidrbar);
		dialog = (TextView) findViewById(R.id.black_list_dialog);
		listview = (ListView)findViewById(R.id.black_list_listview);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBarTouchListener());

		noselect_da = this.getResources().getDrawable(R.drawable.common_noselect_icon);
		select_da =  this.getResources().getDrawable(R.drawable.common_select_icon);

		// Head images are cached under a directory derived from the current user's uid, with a
		// default head shown when loading fails.
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);

		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	private void initData(){
		list_data = new ArrayList<FriendInfo>();
		// The service's list replaces the empty one; a null result falls back to an empty list so
		// filledData and size() still work.
		list_data = fservices.getBlackList();
		if(list_data == null){
			list_data = new ArrayList<FriendInfo>();
		}
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		 
		// filledData also sets every friend's select to 1, so a reload after saving shows all
		// entries selected again.
		SourceDateList = filledData( list_data);
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, SourceDateList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new SortItemOnClickListener());
	}
	private void initSize(){
		// Sizes scale with screen width: at screenW 1080, head is 216, select 108/1.5... more
		// precisely 216/3 = 72, and the row is 216 + 36 = 252.
		int head_width = (int) (mApp.screenW / 5d);
		int select_width = (int)(head_width / 3d);
		int layout_width = head_width + (int)(select_width / 2d);

		layout_params = new LinearLayout.LayoutParams(layout_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		head_params = new FrameLayout.LayoutParams(head_width, head_width);
		select_params = new LinearLayout.LayoutParams(select_width, select_width);
	}
	private void initTitle(){
		back_btn = (ImageButton) this.findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) this.findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) this.findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.black_list_title));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn://保存
			if(is_update){
				saveData();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Collects the uids of deselected friends (select 0) as a comma list and marks them isreject
	 * "0" locally: deselected fuids 7 and 9 give "7,9," which is trimmed to "7,9".
	 */
	private void saveData(){
		StringBuffer uid_sb = new StringBuffer();
		FriendInfo friend;
		for(int i = 0;i < list_data.size();i++){
			friend = list_data.get(i);
			if(friend.getSelect() == 0){
				uid_sb.append(friend.getFuid()+",");
				friend.setIsreject("0");
			}
		}
		String str_uids = "";
		// The trailing comma is cut only when something was appended; with nothing deselected an
		// empty uid string is sent.
		if(!"".equals(uid_sb.toString())){
			str_uids = uid_sb.substring(0, uid_sb.length()-1);
		}
		load_dialog.show();
		load_dialog.setText("正在保存");
		fservices.changeFriendStatus(mApp, str_uids,"isreject" , "0", save_cb);
	}
	/**
	 * On result 1 doData saves each friend the server returns, when list_data is non-empty, and
	 * asks GroupFragment to reload from local data; onSuccess shows the matching message.
	 */
	AjaxCallBack<ListFriendInfo> save_cb = new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("保存失败!");
			}
		}
		@Override
		public ListFriendInfo doData(ListFriendInfo data) {
			if(data != null && data.getResult() == 1){
				if( list_data != null && list_data.size() > 0){
					for(int i = 0;i < data.getData().size();i++){
						fservices.saveFriend(data.getData().get(i));
					}
				}
				//通知更新
				if(GroupFragment.self != null){
					// GroupFragment.self is a static reference, null when that fragment is not
					// alive.
					GroupFragment.self.getFriendListLocal();
				}
			}
			return super.doData(data);
		}
		@Override
		public void onSuccess(ListFriendInfo data) {
			if(data != null && data.getResult() == 1){
				load_dialog.setFinishSuccess("保存成功!");
			}else{
				load_dialog.setFinishFailure("保存失败!");
			}

		}
	};

	/**
	 * 根据list生成List<SortModel>
	 * @param lists
	 * @return
	 */
	private List<SortModel> filledData(List<FriendInfo> lists){
		// Builds one selected SortModel per friend: the sort letter is the upper-cased first
		// character of getSelling's result, so "wang" gives "W"; an empty result or a character
		// outside A–Z gives "#".
		List<SortModel> mSortList = new ArrayList<SortModel>();

		FriendInfo friend;
		for(int i = 0;i < lists.size();i++){
			friend = lists.get(i);
			friend.setSelect(1);

			SortModel sortModel = new SortModel();
			sortModel.setName(friend.getName());
			// The friend's index is kept as a string so the model can find its FriendInfo after
			// sorting reorders the list.
			sortModel.setOther(i+"");
			sortModel.setSelect(true);
			String pinyin = characterParser.getSelling(friend.getName());//根据汉字获取拼音
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			if (sortString.matches("[A-Z]")) {//正则表达式
				sortModel.setSortLetters(sortString.toUpperCase());
			}else{
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		return mSortList;
	}

	@Override
	public void dialogResult(int tag,int state) {
		// A result of 1 reloads the black list from the service and rebuilds the adapter.
		if(state == 1){
			//重新加载
			initData();
		}
	}
	/**
	 * 为ListView填充数据
	 */
	class SortAdapter extends BaseAdapter implements SectionIndexer{
		/**
		 * Shows the sorted models; section values are character codes of the sort letters.
		 */
		private List<SortModel> list = null;
		private Context mContext;

		public SortAdapter(Context mContext, List<SortModel> list) {
			this.mContext = mContext;
			this.list = list;
		}
		public void updateListView(List<SortModel> list){
			this.list = list;
			notifyDataSetChanged();
		}
		public int getCount() {
			return this.list.size();
		}
		public Object getItem(int position) {
			return list.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder viewHolder;
			SortModel model = list.get(position);
			if(view == null){
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.recommend_listitem, null);
				viewHolder.letter_txt = (TextView) view.findViewById(R.id.recommend_listitem_letter);
				viewHolder.name_txt = (TextView) view.findViewById(R.id.recommend_listitem_name);
				viewHolder.job_txt = (TextView) view.findViewById(R.id.recommend_listitem_job);
				viewHolder.company_txt = (TextView) view.findViewById(R.id.recommend_listitem_company);
				viewHolder.select_img = (ImageView)view.findViewById(R.id.recommend_listitem_select);
				viewHolder.head_img = (ImageView) view.findViewById(R.id.recommend_listitem_head);
				viewHolder.head_layout = (FrameLayout)view.findViewById(R.id.recommend_listitem_head_layout);
				view.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)view.getTag();
			}

			// Falls back to the first friend if other does not parse as a number.
			int index = 0;
			try{
				index = Integer.parseInt(model.getOther());
			}catch(Exception e){}
			FriendInfo friend = list_data.get(index);

			// A letter header shows only on the first row with that letter: for rows A, A, B, rows
			// 0 and 2 show headers.
			int section = getSectionForPosition(position);
			if(position == getPositionForSection(section)){
				viewHolder.letter_txt.setVisibility(View.VISIBLE);
				viewHolder.letter_txt.setText(model.getSortLetters());
			}else{
				viewHolder.letter_txt.setVisibility(View.GONE);
			}
			if(model.isSelect()){
				viewHolder.select_img.setBackgroundDrawable(select_da);
			}else{
				viewHolder.select_img.setBackgroundDrawable(noselect_da);
			}

			viewHolder.job_txt.setText(friend.getJob());
			viewHolder.name_txt.setText(this.list.get(position).getName());
			viewHolder.company_txt.setText(friend.getCompany());
			// The version is appended as a query value, so a changed version gives a different
			// image URL.
			String str_url = "http://file.contacts.example/"+FileUtil.getSeparatePath(friend.getFuid(), "user")+"s_user_"+friend.getFuid()+".jpg?v="+friend.getVersion();
			head_fb.display(viewHolder.head_img, str_url, true);

			viewHolder.head_layout.setLayoutParams(layout_params);
			viewHolder.head_img.setLayoutParams(head_params);
			viewHolder.select_img.setLayoutParams(select_params);

			return view;
		}
		final class ViewHolder {
			TextView letter_txt,name_txt,job_txt,company_txt;
			ImageView select_img,head_img;
			FrameLayout head_layout;
		}
		/**
		 * The section is the char code of the row's first sort letter, e.g. 'A' gives 65.
		 */
		public int getSectionForPosition(int position) {
			return list.get(position).getSortLetters().charAt(0);
		}
		/**
		 * Linear scan for the first row with that letter; -1 when none has it.
		 */
		public int getPositionForSection(int section) {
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
		 * Upper-cased first character after trimming, or "#" when it is not A–Z.
		 */
		private String getAlpha(String str) {
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			if (sortStr.matches("[A-Z]")) {
				return sortStr;
			} else {
				return "#";
			}
		}
		@Override
		public Object[] getSections() {
			return null;
		}
	}
	/**
	 * Jumps the list to the first row under the touched letter; a letter with no rows leaves the
	 * list where it is.
	 */
	class SideBarTouchListener implements SideBarView.OnTouchingLetterChangedListener{
		@Override
		public void onTouchingLetterChanged(String s) {
			if(adapter != null){
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					listview.setSelection(position);
				}

			}
		}
	}
	/**
	 * SourceDateList is the same list the adapter shows, so the clicked position selects the right
	 * model; its index then finds the friend whose flag is toggled with it.
	 */
	class SortItemOnClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				is_update = true;
				SortModel model = SourceDateList.get(position);
				int index = Integer.parseInt(model.getOther());
				FriendInfo friend = list_data.get(index);
				if(model.isSelect()){
					model.setSelect(false);
					friend.setSelect(0);
				}else{
					model.setSelect(true);
					friend.setSelect(1);
				}
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}catch(Exception e){}
		}
	} 
	@Override
	protected void onDestroy() {
		// Releases the head images held in memory when the screen goes away.
		if(head_fb != null){
			head_fb.clearMemoryCache();
		}
		super.onDestroy();
	}
}

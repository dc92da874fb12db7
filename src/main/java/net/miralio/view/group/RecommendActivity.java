/*
 * Lists the current user's locally stored friends, sorted by the first pinyin letter of each name,
 * and lets the user tick rows and send the ticked friends through messageShareCard. onCreate runs
 * initView, initSize and initData in that order; initData turns each FriendInfo into a SortModel
 * whose "other" field holds its index in list_data, so the sorted rows can always be mapped back
 * to the unsorted friend records. A tick is stored twice: the SortModel flag drives the drawing,
 * and the FriendInfo flag is read when the finish button builds the request. A side letter bar
 * jumps to the first row of a letter, and the loading dialog shows the request's progress and
 * closes the screen when it reports state 1.
 */
package net.miralio.view.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.other.PinyinComparator;
import net.miralio.model.other.SortModel;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.MessageServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.interfaces.MessageService;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;

/**
 * Acts as its own click listener for the two title buttons and as the loading dialog's result
 * listener.
 */
public class RecommendActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {
	private MApplication mApp;
	private LoadingDialog load_dialog;

	private FriendServices fservices;
	private MessageService mservices;

	/**
	 * Taken from the "uid" intent extra and sent with a "user/" prefix as the second argument of
	 * messageShareCard.
	 */
	private String str_uid;
	
	private SideBarView sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ListView listview;

	/**
	 * Sorted rows in adapter order; row positions index this list, not list_data.
	 */
	private List<SortModel> SourceDateList;
	/**
	 * Friends in stored order; their select flags (0 or 1) are what the finish button reads.
	 */
	private List<FriendInfo> list_data;

	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;

	private EditText search_edit;

	private FinalBitmap head_fb;
	/**
	 * Built once by initSize from the screen width and shared by every list row.
	 */
	private LinearLayout.LayoutParams layout_params,select_params;
	private FrameLayout.LayoutParams head_params;

	private Drawable noselect_da, select_da;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_layout);
		// initView must come first, since initSize reads mApp.screenW and initData needs listview
		// and characterParser.
		initView();
		initSize();
		initData();
	}

	private void initView() {
		initTitle();
		mApp = (MApplication) getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		mservices = MessageServicesImpl.instance(mApp);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		str_uid = getIntent().getStringExtra("uid");
		search_edit = (EditText) findViewById(R.id.recommend_search_edit);
		listview = (ListView) findViewById(R.id.recommend_listview);
		sideBar = (SideBarView) findViewById(R.id.recommend_sidrbar);
		dialog = (TextView) findViewById(R.id.recommend_dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBarTouchListener());
		
		noselect_da=getResources().getDrawable(R.drawable.common_noselect_icon);
		select_da=getResources().getDrawable(R.drawable.common_select_icon);
		
		// Avatar loader whose directory depends on the logged-in user's uid; failed loads show the
		// default head image.
		head_fb=FinalBitmap.createSmallFB(mApp,FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	/**
	 * 计算适配大小
	 * 
	 */
	private void initSize() {
		// Worked example: screenW 1080 gives head 216, select 216/3 = 72, layout 216 + 72/2 = 252,
		// so the frame leaves room for half the tick icon beside the head.
		int head_width=(int)(mApp.screenW/5.0);
		int select_width=(int)(head_width/3.0);
		int layout_width=head_width+(int)(select_width/2.0);
		layout_params=new LinearLayout.LayoutParams(layout_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		head_params=new FrameLayout.LayoutParams(head_width, head_width);
		select_params=new LinearLayout.LayoutParams(select_width, select_width);
	}

	/**
	 * 设置标题栏
	 */
	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.recommend_title));
	}

	/**
	 * 初始化数据
	 * 
	 */
	private void initData() {
		list_data = new ArrayList<FriendInfo>();
		list_data = fservices.getFrientListLocal();
		// With no local friends no adapter is set, so the list stays empty and the side bar
		// listener returns early.
		if (list_data != null&&list_data.size()>0) {
			characterParser = CharacterParser.getInstance();
			pinyinComparator = new PinyinComparator();
			SourceDateList = filledData(list_data);
			// Sorting only reorders the SortModel rows; each keeps its original index, so the
			// mapping to list_data survives.
			Collections.sort(SourceDateList, pinyinComparator);

			adapter = new SortAdapter(this, SourceDateList);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new SortItemOnClickListener());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn: // 返回
			finish();
			break;
		case R.id.common_title_imageBtn: // 确认选择
			// Joins every selected friend as "user/<fuid>" with commas, e.g. fuids 7 and 9 give
			// "user/7,user/9".
			StringBuffer sb=new StringBuffer();
			for (int i = 0; list_data != null && i < list_data.size(); i++) {
				FriendInfo friend=list_data.get(i);
				if(friend.getSelect()==1){
					if("".equals(sb.toString())){
						sb.append("user/"+friend.getFuid());
					}else {
						sb.append(",user/"+friend.getFuid());
					}
				}
			}
			// With no friend selected, a toast is shown and no request is made.
			if("".equals(sb.toString())){
				Toast.makeText(this, "请选择要推荐的好友!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is shown before the request; recommon_cb later finishes it with a success
			// or failure text.
			load_dialog.show();
			load_dialog.setText("正在推荐");
			mservices.messageShareCard(mApp, sb.toString(), "user/"+str_uid, recommon_cb);
			break;
		}
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param lists
	 * @return
	 */
	private List<SortModel> filledData(List<FriendInfo> lists) {
		List<SortModel> mSortList = new ArrayList<SortModel>();
		for (int i = 0; i < lists.size(); i++) {
			FriendInfo friend = lists.get(i);
			SortModel sortModel = new SortModel();
			sortModel.setName(friend.getName());
			// Stores the friend's index as text, e.g. "3", so getView and onItemClick can fetch
			// the FriendInfo.
			sortModel.setOther(i + "");
			String pinyin = characterParser.getSelling(friend.getName());
			// An empty pinyin gives "#"; otherwise its first letter is upper-cased, and anything
			// outside A to Z, such as a digit, also becomes "#".
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		return mSortList;
	}

	/**
	 * 返回结果
	 */
	@Override
	public void dialogResult(int tag, int state) {
		// Only state 1 closes the screen; any other state leaves it open so the user can try
		// again.
		if (state == 1) {
			finish();
		}
		
	}

	/**
	 * 侧边字母栏滑动事件
	 */
	class SideBarTouchListener implements
			SideBarView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			// adapter is null when initData found no friends.
			if (adapter == null) {
				return;
			}
			// 该字母首次出现的位置
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				listview.setSelection(position);
			}
		}
	}
	
	class SortItemOnClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			try{
				// position is a row in the sorted list; its "other" field gives the index into
				// list_data.
				SortModel sort=SourceDateList.get(position);
				int list_index=Integer.parseInt(sort.getOther());
				FriendInfo friend=list_data.get(list_index);
				// Flips both flags together so the drawn tick and the friend sent by the finish
				// button stay in step.
				if(sort.isSelect()){
					sort.setSelect(false);
					friend.setSelect(0);
				}else{
					sort.setSelect(true);
					friend.setSelect(1);
				}
				
				// Redraws the rows so the changed tick icon appears.
				adapter.notifyDataSetChanged();
			}catch(Exception e){}
			
		}
	}

	class SortAdapter extends BaseAdapter implements SectionIndexer {
		private List<SortModel> list = null;
		private Context mContext;

		public SortAdapter(Context mContext, List<SortModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * 当ListView数据发生变化时,调用此方法来更新ListView
		 * 
		 * @param list
		 */
		public void updateListView(List<SortModel> list) {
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

		/**
		 * Reuses recycled rows through a ViewHolder kept in the view's tag, then fills letter
		 * header, tick, texts and avatar for the row at position.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final SortModel model=list.get(position);
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.recommend_listitem, null);
				viewHolder.letter_txt = (TextView) view
						.findViewById(R.id.recommend_listitem_letter);
				viewHolder.name_txt = (TextView) view
						.findViewById(R.id.recommend_listitem_name);
				viewHolder.job_txt = (TextView) view
						.findViewById(R.id.recommend_listitem_job);
				viewHolder.company_txt = (TextView) view
						.findViewById(R.id.recommend_listitem_company);
				viewHolder.select_img = (ImageView) view
						.findViewById(R.id.recommend_listitem_select);
				viewHolder.head_img = (ImageView) view
						.findViewById(R.id.recommend_listitem_head);
				viewHolder.head_layout=(FrameLayout) view.findViewById(R.id.recommend_listitem_head_layout);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// Falls back to index 0 when the stored index cannot be parsed.
			int list_index=0;
			try{
				list_index=Integer.parseInt(model.getOther());
			}catch(Exception e){}
			final FriendInfo friend=list_data.get(list_index);
			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				viewHolder.letter_txt.setVisibility(View.VISIBLE);
				viewHolder.letter_txt.setText(model.getSortLetters());
			} else {
				viewHolder.letter_txt.setVisibility(View.GONE);
			}
			//设置是否选择图片
			if(model.isSelect()){
				viewHolder.select_img.setBackgroundDrawable(select_da);
			}else {
				viewHolder.select_img.setBackgroundDrawable(noselect_da);
			}
			
			viewHolder.job_txt.setText(friend.getJob());
			viewHolder.name_txt.setText(this.list.get(position).getName());
			viewHolder.company_txt.setText(friend.getCompany());
			
			//异步下载好友头像
			String str_url="http://file.host.example/"+FileUtil.getSeparatePath(friend.getFuid(), "user")+"s_user_"+friend.getFuid()+".jpg?v="+friend.getVersion();
			head_fb.display(viewHolder.head_img, str_url, true);
			
			// Sizes are applied on every call, including for recycled rows.
			viewHolder.head_layout.setLayoutParams(layout_params);
			viewHolder.head_img.setLayoutParams(head_params);
			viewHolder.select_img.setLayoutParams(select_params);
			
			return view;

		}

		/**
		 * 根据ListView的当前位置获取分类的首字母的Char ascii值
		 */
		public int getSectionForPosition(int position) {
			// Returns the sort letter's char code, e.g. "B" gives 66.
			return list.get(position).getSortLetters().charAt(0);
		}

		/**
		 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		 */
		public int getPositionForSection(int section) {
			// Linear scan from the top; the first row whose upper-cased letter matches wins,
			// otherwise -1.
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
		 * 提取英文的首字母，非英文字母用#代替。
		 * 
		 * @param str
		 * @return
		 */
		private String getAlpha(String str) {
			// Takes the first character after trimming, upper-cased; an empty trimmed string makes
			// substring throw.
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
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

		/**
		 * Holds a row's child views so findViewById runs only when a row is first inflated.
		 */
		final class ViewHolder {
			TextView letter_txt;
			FrameLayout head_layout;
			ImageView head_img,select_img;
			TextView name_txt,job_txt,company_txt;
		}
	}
	
	//推荐名片结果回调
	AjaxCallBack<BaseInfo> recommon_cb=new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// An unknown host is shown with the common no-network text; any other failure gets the
			// generic failure text.
			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(
						R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("推荐失败!");
			}
		};


		public void onSuccess(BaseInfo data) {
			// Only a result of 1 counts as success.
			if(data.getResult()==1){
				load_dialog.setFinishSuccess("推荐成功!");
			}else {
				load_dialog.setFinishFailure("推荐失败!");
			}
		};
	};

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		// Frees the avatar loader's memory cache before the activity is torn down.
		if(head_fb!=null){
			head_fb.clearMemoryCache();
		}
		super.onDestroy();
	}
}

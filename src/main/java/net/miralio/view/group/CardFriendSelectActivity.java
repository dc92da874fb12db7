/*
 * Shows a letter-grouped list of friends the user can tick, then either returns the chosen ones to
 * the caller or, for the "addGroup" type, moves them into a group through the friend service.
 * onCreate reads the intent extras, initView sets the title by type, initData wires the listeners
 * and loads the rows, and initSize sizes each row's head and tick icon from the screen width.
 * filledData gives each friend a sort letter, the list is sorted, and the adapter, side bar and
 * floating header all locate sections by the char code of that letter. mList holds every row and
 * mAddList the ticked ones; the click handler, adapter and confirm button all share both lists.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.other.FriendPinyinComparator;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;

public class CardFriendSelectActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private final static String TAG = "CardFirendSelectActivity";
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;
	private TextView mHeadTitle;
	private TextView mShowLetter;
	private TextView mLetterSideBar;
	private LinearLayout mTitleLayout;
	private ListView mListView;
	/**
	 * Rows in display order; the load methods replace the whole list, so the adapter always reads
	 * it through this field.
	 */
	private List<FriendInfo> mList = new ArrayList<FriendInfo>();
	/**
	 * Ticked friends in the order they were ticked; onItemClick changes this list and the row's
	 * select flag together.
	 */
	private List<FriendInfo> mAddList = new ArrayList<FriendInfo>();
	private MApplication mApp;
	private FinalBitmap head_fb;
	private ContactsAdapter mContactsAdapter;

	private FriendServicesImpl mServices;
	private FriendServicesImpl mFriendServices;
	private CharacterParser characterParser;
	private FriendPinyinComparator pinyinComparator;
	/**
	 * Starts at -1 so the first onScroll call always treats the top row as new and sets the header
	 * letter.
	 */
	private int lastFirstVisibleItem = -1;
	private Drawable noselect_da;
	private Drawable select_da;
	private SideBarView sideBar;
	private LoadingDialog load_dialog;
	private LinearLayout.LayoutParams layout_params;
	private FrameLayout.LayoutParams head_params;
	private LinearLayout.LayoutParams select_params;
	/**
	 * Chooses the title, the data source and what the confirm button does; compared against
	 * "addGroup", "sendCard" and "forWard".
	 */
	private String mType = "";
	private String mFuids = "";
	private String mNames = "";
	private String mGroupName = "";
	private String mFilterFuids = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_card_firend_select_layout);
		mType = getIntent().getStringExtra("type");
		mGroupName = getIntent().getStringExtra("groupName");
		mFilterFuids = getIntent().getStringExtra("FilterFuids");
		// initView must run before initData, which uses its views, and initSize must run after
		// initData because it reads mApp, which initData assigns.
		initView();
		initData();
		initSize();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mListView = (ListView) findViewById(R.id.friend_listview);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new FriendPinyinComparator();
		sideBar = (SideBarView) findViewById(R.id.friend_sidrbar);
		mLetterSideBar = (TextView) findViewById(R.id.friend_dialog);
		sideBar.setTextView(mLetterSideBar);
		// 标题信息
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mTitleLayout = (LinearLayout) findViewById(R.id.info_create_title);
		mShowLetter = (TextView) findViewById(R.id.info_create_listitem_letter);

		if (mType.equals("addGroup")) {
			mHeadTitle.setText("添加分组");
		} else {
			mHeadTitle.setText("推荐名片");
		}

		load_dialog = new LoadingDialog(CardFriendSelectActivity.this);
		load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {

			@Override
			public void dialogResult(int tag, int state) {
			}
		});
	}

	private void initData() {
		mApp = (MApplication) getApplication();
		mServices = FriendServicesImpl.getInstance(mApp);
		// Head images are cached in a directory tied to the current user's uid, with the default
		// head shown while loading and on failure.
		head_fb = FinalBitmap.createSmallFB(mApp,
				FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_title_ok);
		noselect_da = this.getResources().getDrawable(
				R.drawable.common_noselect_icon);
		select_da = this.getResources().getDrawable(
				R.drawable.common_select_icon);
		mFriendServices = FriendServicesImpl.getInstance(mApp);
		mContactsAdapter = new ContactsAdapter();

		mHeadLeftBtn.setOnClickListener(this);
		mHeadRightBtn.setOnClickListener(this);
		mListView.setAdapter(mContactsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes mList directly; the adapter is then refreshed so the row's tick
				// icon is redrawn from the new flag.
				FriendInfo item = mList.get(position);
				if (item.getSelect() == 1) {
					mAddList.remove(item);
					item.setSelect(0);
				} else {
					mAddList.add(item);
					item.setSelect(1);
				}
				mContactsAdapter.notifyDataSetChanged();
			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mContactsAdapter.getPositionForSection(s
						.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});
		// "addGroup" loads friends filtered by the FilterFuids extra; every other type loads the
		// full local list.
		if (mType.equals("addGroup")) {
			loadFilterFriend(mFilterFuids);
		} else {
			loadFriendListLoacl();
		}
		mListView.setOnScrollListener(this);
	}

	private void initSize() {
		// For example, a screenW of 1080 gives a head of 216, a tick icon of 72 and a head frame
		// of 216 + 36 = 252 wide.
		int head_width = (int) (mApp.screenW / 5.0);
		int select_width = (int) (head_width / 3.0);
		int layout_width = head_width + (int) (select_width / 2.0);
		layout_params = new LinearLayout.LayoutParams(layout_width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		head_params = new FrameLayout.LayoutParams(head_width, head_width);
		select_params = new LinearLayout.LayoutParams(select_width,
				select_width);
	}

	/**
	 * 从数据库取处理好的名片数据
	 */
	private void loadFriendListLoacl() {
		// filledData runs before sorting so every row has a sort letter; getView and the side bar
		// call charAt(0) on that letter.
		mList = mFriendServices.getFrientListLocal();
		if (mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter();
		}

		filledData();
		Collections.sort(mList, pinyinComparator);// 根据a-z进行排序源数据
		mContactsAdapter.notifyDataSetChanged();
	}

	/**
	 * 为ListView填充数据
	 */
	private void filledData() {
		// Example: pinyin "zhang" gives "Z"; empty pinyin gives "#"; pinyin starting with "1"
		// fails the [A-Z] test and also gives "#".
		for (int i = 0; i < mList.size(); i++) {
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(mList.get(i).getName());
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1)
					.toUpperCase() : "#";
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				mList.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				mList.get(i).setSortLetters("#");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			// Going back reports RESULT_CANCELED with no data.
			this.setResult(RESULT_CANCELED);
			finish();
		} else if (v == mHeadRightBtn) {
			// With nothing ticked, confirm does nothing and the screen stays open.
			if (mAddList.size() > 0) {
				// Rebuilt from index 0 on every confirm, so repeated taps don't pile up; ticking
				// fuids a, b, c gives "a,b,c", with names joined in the same order.
				mFuids = mAddList.get(0).getFuid();
				mNames = mAddList.get(0).getName();
				for (int i = 1; i < mAddList.size(); i++) {
					mFuids += "," + mAddList.get(i).getFuid();
					mNames += "," + mAddList.get(i).getName();
				}
				// "sendCard" and "forWard" both return fuids and names; "addGroup" first asks the
				// server; any other type leaves the screen open.
				if (mType.equals("sendCard")) {
					Intent intent = new Intent();
					intent.putExtra("fuids", mFuids);
					intent.putExtra("names", mNames);
					this.setResult(RESULT_OK, intent);
					finish();
				} else if (mType.equals("addGroup")) {
					changeFriendGroup();
				} else if (mType.equals("forWard")) {
					Intent intent = new Intent();
					intent.putExtra("fuids", mFuids);
					intent.putExtra("names", mNames);
					this.setResult(RESULT_OK, intent);
					finish();
				}

			}
		}
	}

	private void changeFriendGroup() {
		final LoadingDialog load = new LoadingDialog(
				CardFriendSelectActivity.this);
		// The screen closes with RESULT_OK and the group name only when the dialog reports state
		// 1; other states leave it open.
		load.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {

			@Override
			public void dialogResult(int tag, int state) {
				if (state == 1) {
					Intent intent = new Intent();
					intent.putExtra("groupName", mGroupName);
					CardFriendSelectActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		load.show();
		load.setText("正在添加成员");
		// Sends the comma-joined fuids and the group name; the friend list is stored through
		// updateFriendList only when the result is 1.
		mServices.changeFriendGroup(mFuids, mGroupName,
				new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

					@Override
					public void onSuccess(ListFriendInfo t) {
						// Result 1 means success and -99 shows the logged-out string; any other
						// result, like a network failure, shows a failure message, each closing
						// the dialog after 500.
						if (t.getResult() == 1) {
							load.setFinishSuccess("添加成功", 500);
						} else if (t.getResult() == -99) {
							load.setFinishFailure(getResources().getString(
									R.string.common_loginout), 500);
						} else {
							load.setFinishFailure("添加失败", 500);
						}
						Ulog.i("kaqi", t.getMsg());
					}

					@Override
					public ListFriendInfo doData(ListFriendInfo t) {
						if (t.getResult() == 1) {
							mServices.updateFriendList(t);
						}
						return t;
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						load.setFinishFailure("添加失败", 500);
						Ulog.i("kaqi", strMsg);
					}
				});
	}

	private void forWard() {

	}

	/**
	 * 按传入的fuid过滤后取联系人列表
	 */
	private void loadFilterFriend(String FilterFuids) {
		// Loads the same way as loadFriendListLoacl, but from the list filtered by the given
		// fuids.
		mList = mFriendServices.loadFilterFriend(FilterFuids);
		if (mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter();
		}

		filledData();
		Collections.sort(mList, pinyinComparator);// 根据a-z进行排序源数据
		mContactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Its sections are the char codes of the sort letters rather than index numbers, so 'A' is
	 * section 65 and '#' is section 35.
	 */
	private class ContactsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			final FriendInfo mContent = mList.get(position);
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = getLayoutInflater()
						.inflate(R.layout.recommend_listitem, null);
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
				viewHolder.head_layout = (FrameLayout) view
						.findViewById(R.id.recommend_listitem_head_layout);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Example: with rows A, A, B, position 2 has section 66 and getPositionForSection(66)
			// returns 2, so only that row shows the "B" header.
			int section = getSectionForPosition(position);

			if (position == getPositionForSection(section)) {
				viewHolder.letter_txt.setVisibility(View.VISIBLE);
				viewHolder.letter_txt.setText(mContent.getSortLetters());
			} else {
				viewHolder.letter_txt.setVisibility(View.GONE);
			}
			// Views are recycled, so the tick icon is set from the flag on every bind rather than
			// only when the view is created.
			if (mContent.getSelect() == 1) {
				viewHolder.select_img.setBackgroundDrawable(select_da);
			} else {
				viewHolder.select_img.setBackgroundDrawable(noselect_da);
			}
			viewHolder.name_txt.setText(mContent.getName());
			viewHolder.job_txt.setText(mContent.getJob());
			viewHolder.company_txt.setText(mContent.getCompany());

			// The version is appended as a query value, so a new version yields a new URL and
			// bypasses the cached image.
			String fuid = mContent.getFuid();
			String str_url = "http://file.images.example/"
					+ FileUtil.getSeparatePath(fuid, "user") + "s_user_" + fuid
					+ ".jpg?v=" + mContent.getVersion();
			head_fb.display(viewHolder.head_img, str_url, true);
			// The same LayoutParams objects from initSize are applied to every row so all rows
			// share one size.
			viewHolder.head_layout.setLayoutParams(layout_params);
			viewHolder.head_img.setLayoutParams(head_params);
			viewHolder.select_img.setLayoutParams(select_params);
			return view;
		}

		final class ViewHolder {
			TextView letter_txt;
			TextView name_txt;
			TextView job_txt;
			TextView company_txt;
			ImageView select_img;
			ImageView head_img;
			FrameLayout head_layout;
		}

		public int getSectionForPosition(int position) {
			// Returns the first char of the row's sort letter as an int.
			return mList.get(position).getSortLetters().charAt(0);
		}

		/**
		 * Scans from the top for the first row whose upper-cased letter matches; the cost grows
		 * with list size and runs on every bind.
		 */
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mList.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		private String getAlpha(String str) {
			// Trims, takes the first character upper-cased, and maps anything outside A-Z to "#".
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortStr.matches("[A-Z]")) {
				return sortStr;
			} else {
				return "#";
			}
		}

		public Object[] getSections() {
			return null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps a floating header showing the top row's letter; when the list is empty the header
		// is hidden instead.
		if (firstVisibleItem >= 0 && mList.size() > 0) {
			mTitleLayout.bringToFront();
			sideBar.bringToFront();
			mTitleLayout.setVisibility(View.VISIBLE);
			int section = mContactsAdapter.getSectionForPosition(firstVisibleItem);
			int nextSecPosition = 0;
			// The last row has no next row, so it counts as still in its own section and the
			// header is never pushed.
			if (firstVisibleItem == (mList.size() - 1)) {
				nextSecPosition = section;
			} else {
				nextSecPosition = mContactsAdapter
						.getSectionForPosition(firstVisibleItem + 1);
			}
			// The margin and letter reset only when the top row changes, so small scrolls within
			// one row don't undo the push below.
			if (firstVisibleItem != lastFirstVisibleItem) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout
						.getLayoutParams();
				params.topMargin = 0;
				mTitleLayout.setLayoutParams(params);
				mShowLetter.setText(String.valueOf((char) section));
			}
			// When the next row starts a new section, the header slides up by how far the first
			// child's bottom sits above the header height: height 60 with bottom 20 gives
			// topMargin -40.
			if (section != nextSecPosition) {
				View childView = view.getChildAt(0);
				if (childView != null) {
					int titleHeight = mTitleLayout.getHeight();
					int bottom = childView.getBottom();
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout
							.getLayoutParams();
					if (bottom < titleHeight) {
						float pushedDistance = bottom - titleHeight;
						params.topMargin = (int) pushedDistance;
						mTitleLayout.setLayoutParams(params);
					} else {
						if (params.topMargin != 0) {
							params.topMargin = 0;
							mTitleLayout.setLayoutParams(params);
						}
					}
				}
			}
			lastFirstVisibleItem = firstVisibleItem;

		} else {
			mTitleLayout.setVisibility(View.GONE);
		}
	}
}

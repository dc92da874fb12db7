/*
 * Shows the friends of one named card group as a list sorted by pinyin, with a letter side bar
 * that jumps to the first friend under a letter. The group name comes from the launching intent,
 * and the members are reloaded from local storage in onResume, where filledData gives each friend
 * a pinyin name and a sort letter before sorting. The adapter reads the shared mList field on
 * every call. Tapping a friend opens a chat, and a long press outside the "默认" group offers to
 * move that friend into "默认" through the friend service, dropping the friend from the list on
 * success. The header's more button toggles a popup whose entries open friend selection to add
 * members, or the edit screen, whose result can rename the group and trigger a reload.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.diyview.SlidingLayout;
import net.miralio.view.info.InfoChatActivity;

public class CardGroupInfoActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "CardGroupInfoActivity";
	private MApplication mApp;
	private FriendServicesImpl mServices;
	private CharacterParser characterParser;
	private FriendPinyinComparator pinyinComparator;
	private LinearLayout mMoreAddLayout, mMoreEditLayout, mMoreFindLayout, mHeadLayout;
	private TextView mHeadTitle, mLetterSideBar;
	private ListView mGroupInfoLv;
	private ImageButton mHeadLeftBtn, mHeadRightBtn;
	private SideBarView sideBar;
	private GroupInfoAdapter mGroupInfoAdapter;
	private LoadingDialog load_dialog;
	/**
	 * Shared by the adapter, the click listeners and loadGroupFriendLocal. Each reload replaces it
	 * rather than refilling it, which works because the adapter reads this field on every call.
	 */
	private List<FriendInfo> mList = new ArrayList<FriendInfo>();
	/**
	 * Built on the first tap of the more button and reused afterwards. It stays null until then,
	 * which onKeyDown and onPause check.
	 */
	private PopupWindow mMoreButtonPop = null;
	private FinalBitmap head_fb;
	private String mGroupName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_cardgroup_info_layout);
		// A missing extra falls back to an empty name, so the later equals calls and setText never
		// see null.
		mGroupName = this.getIntent().getStringExtra("groupName");
		if (mGroupName == null)
			mGroupName = "";
		initView();
		initData();
		initSize();
	}

	@Override
	protected void onPause() {
		if (mMoreButtonPop != null && mMoreButtonPop.isShowing())
			mMoreButtonPop.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, and not only once in onCreate, shows members added or removed in screens
		// started from this one when the user comes back.
		loadGroupFriendLocal();
	}

	private void initView() {
		mGroupInfoLv = (ListView) findViewById(R.id.group_cardgroup_info_lv);
		mHeadTitle = (TextView) this.findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) this.findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) this.findViewById(R.id.common_title_imageBtn);
		sideBar = (SideBarView) findViewById(R.id.group_info_sidrbar);
		mLetterSideBar = (TextView) findViewById(R.id.info_letter_dialog);
		sideBar.setTextView(mLetterSideBar);
		mHeadRightBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadTitle.setText(mGroupName);
		mHeadRightBtn.setBackgroundResource(R.drawable.main_fragment_more_btn_bg);
		mHeadLayout = (LinearLayout) findViewById(R.id.group_head_layout);
		// The side bar reports a letter string, and its first char, widened to int, is matched
		// against each friend's sort letter. A letter with no friends gives -1 and leaves the
		// scroll position as it is.
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mGroupInfoAdapter.getPositionForSection(s.charAt(0));
				Log.i(TAG, s);
				if (position != -1) {
					mGroupInfoLv.setSelection(position);
					Log.i(TAG, String.valueOf(position));
				}

			}
		});
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
			@Override
			public void dialogResult(int currState, int targetState) {
			}
		});

	}

	/**
	 * The adapter is set before onResume fills mList, so the list starts empty. The head image
	 * loader uses a directory derived from the current user's uid and shows the default head both
	 * while loading and on failure.
	 */
	private void initData() {
		mApp = (MApplication) this.getApplication();
		mServices = FriendServicesImpl.getInstance(mApp);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new FriendPinyinComparator();
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		mGroupInfoAdapter = new GroupInfoAdapter();
		mGroupInfoLv.setAdapter(mGroupInfoAdapter);
		mGroupInfoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final FriendInfo info = mList.get(position);
				Intent intent = new Intent(CardGroupInfoActivity.this, InfoChatActivity.class);
				intent.putExtra("to_user_type", "user");
				intent.putExtra("to_user_id", info.getFuid());
				intent.putExtra("to_user_name", info.getName());
				startActivity(intent);
			}
		});
		mGroupInfoLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Removal is offered only outside "默认", because removing a friend means moving
				// that friend into "默认".
				if (!mGroupName.equals("默认")) {
					final FriendInfo info = mList.get(position);
					CommonDialog cd = new CommonDialog(CardGroupInfoActivity.this);
					cd.setTitleString("提示");
					cd.setMessageString("是否从" + mGroupName + "组中移除:" + info.getName() + "?");
					cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {

						@Override
						public void clicked(Object obj) {
							changeFriendGroup(info, "默认");
						}
					});
					cd.show();
				}
				// The long press is reported as handled only when the dialog was shown, and
				// returns false in "默认".
				return !mGroupName.equals("默认");
			}
		});

	}

	/**
	 * This must run before the first getView, which sizes every head image to height_head. Rows
	 * are laid out only after onCreate returns, so calling it last in onCreate is enough.
	 */
	private void initSize() {
		height_head = ViewUtil.getHeadImgWidth(this);
	}

	/**
	 * The popup is inflated once. Later calls toggle it, dismissing it if it is shown, otherwise
	 * showing it again under the header.
	 */
	private void showMoreButtonLayout() {
		if (mMoreButtonPop != null) {
			if (mMoreButtonPop.isShowing()) {
				mMoreButtonPop.dismiss();
			} else {
				mMoreButtonPop.showAsDropDown(mHeadLayout);
			}
		} else {
			LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.group_cardgroup_more_layout, null);
			mMoreAddLayout = (LinearLayout) view.findViewById(R.id.group_cardgroup_popup_addlayout);
			mMoreEditLayout = (LinearLayout) view.findViewById(R.id.group_cardgroup_popup_editlayout);
			mMoreAddLayout.setOnClickListener(this);
			mMoreEditLayout.setOnClickListener(this);
			mMoreButtonPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mMoreButtonPop.setTouchable(true);
			// A non-null background lets this focusable popup close on an outside touch.
			mMoreButtonPop.setBackgroundDrawable(new BitmapDrawable());
			mMoreButtonPop.showAsDropDown(mHeadLayout);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadRightBtn) {
			showMoreButtonLayout();
		} else if (v == mHeadLeftBtn) {
			this.finish();
		} else if (v == mMoreAddLayout) {
			// Builds a quoted, comma-and-space list of the current member ids for the selection
			// screen, so members a and b give "'a', 'b'". An empty group gives an empty string.
			String FilterFuids = "";
			for (int i = 0; i < mList.size(); i++) {
				if (FilterFuids.equals("")) {
					FilterFuids = "'" + mList.get(i).getFuid() + "'";
				} else {
					FilterFuids = FilterFuids + ", " + "'" + mList.get(i).getFuid() + "'";
				}

			}
			Intent intent = new Intent(this, CardFriendSelectActivity.class);
			intent.putExtra("type", "addGroup");
			intent.putExtra("groupName", mGroupName);
			intent.putExtra("FilterFuids", FilterFuids);
			startActivity(intent);
		} else if (v == mMoreEditLayout) {
			Intent intent = new Intent(this, CardGroupAddEditActivity.class);
			// Unlike the filter list above, these ids are unquoted and joined by a bare comma, so
			// members a and b give "a,b".
			String Fuids = "";
			for (int i = 0; i < mList.size(); i++) {
				if (Fuids.equals("")) {
					Fuids = mList.get(i).getFuid();
				} else {
					Fuids = Fuids + "," + mList.get(i).getFuid();
				}
			}
			intent.putExtra("StartType", "Edit");
			intent.putExtra("Fuids", Fuids);
			intent.putExtra("groupName", mGroupName);
			// Request code 1001 is matched in onActivityResult to pick up the edited group name.
			startActivityForResult(intent, 1001);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the popup first if it is open, and finishes only otherwise. In either case
		// the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMoreButtonPop != null) {
				if (mMoreButtonPop.isShowing()) {
					mMoreButtonPop.dismiss();
				} else {
					this.finish();
				}
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces mList with the stored members of mGroupName. filledData must run before the sort,
	 * so every friend carries its pinyin name and sort letter before the comparator compares them.
	 */
	private void loadGroupFriendLocal() {
		mList = mServices.getGroupFriendListLocal(mGroupName);
		if (mGroupInfoAdapter == null) {
			mGroupInfoAdapter = new GroupInfoAdapter();
		}
		filledData();
		Collections.sort(mList, pinyinComparator);
		mGroupInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * 为ListView填充数据
	 */
	private void filledData() {
		// The first letter of the pinyin of each name picks that friend's section. Pinyin "zhang"
		// gives "Z", pinyin starting with "1" gives "#", and empty pinyin gives "#" without
		// calling substring.
		for (int i = 0; i < mList.size(); i++) {
			String pinyin = characterParser.getSelling(mList.get(i).getName());
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			mList.get(i).setPingyinName(pinyin);
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				mList.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				mList.get(i).setSortLetters("#");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				// The edit screen returns the group name, possibly changed, which becomes both the
				// title and the key for the reload.
				mHeadTitle.setText(data.getStringExtra("groupName"));
				mGroupName = data.getStringExtra("groupName");
				loadGroupFriendLocal();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Moves one friend to groupName through the friend service. doData stores the returned friend
	 * list locally only when the result is 1, and onSuccess then removes the friend from mList and
	 * refreshes the rows.
	 */
	private void changeFriendGroup(final FriendInfo info, String groupName) {
		load_dialog.show();
		load_dialog.setText("正在移除");
		mServices.changeFriendGroup(info.getFuid(), groupName, new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

			@Override
			public void onSuccess(ListFriendInfo t) {
				if (t.getResult() == 1) {
					load_dialog.setFinishSuccess("移除成功", 500);
					mList.remove(info);
					if (mGroupInfoAdapter == null) {
						mGroupInfoAdapter = new GroupInfoAdapter();
					}
					mGroupInfoAdapter.notifyDataSetChanged();
				} else if (t.getResult() == -99) {
					load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
				} else {
					load_dialog.setFinishFailure("移除失败", 500);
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
				load_dialog.setFinishFailure("移除失败", 500);
				Ulog.i("kaqi", strMsg);
			}
		});
	}

	private class GroupInfoAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final FriendInfo item = mList.get(position);
			// A row is inflated only when no recycled view is offered. The holder kept in the tag
			// spares the findViewById calls when a row is reused.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.group_carditem_item, null);
				viewHolder.group_card_name_tv = (TextView) convertView.findViewById(R.id.group_card_name_tv);
				viewHolder.group_card_position_tv = (TextView) convertView.findViewById(R.id.group_card_position_tv);
				viewHolder.group_card_Describe_tv = (TextView) convertView.findViewById(R.id.group_card_describe_tv);
				viewHolder.group_headimage_iv = (ImageView) convertView.findViewById(R.id.group_headimage_iv);
				viewHolder.group_card_company_tv = (TextView) convertView.findViewById(R.id.group_card_company_tv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 头像地址，带版本号
			String str_url = "http://file.example/" + FileUtil.getSeparatePath(item.getFuid(), "user") + "s_user_" + item.getFuid() + ".jpg?v="
					+ item.getVersion();
			head_fb.display(viewHolder.group_headimage_iv, str_url, true);
			// Every head image is forced to a square of height_head pixels, the value computed
			// once in initSize.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.group_headimage_iv.getLayoutParams();
			params.width = height_head;
			params.height = height_head;
			viewHolder.group_headimage_iv.setLayoutParams(params);
			viewHolder.group_card_name_tv.setText(item.getName());
			viewHolder.group_card_position_tv.setText(item.getJob());
			viewHolder.group_card_Describe_tv.setText(item.getDesc());
			viewHolder.group_card_company_tv.setText(item.getCompany());

			return convertView;
		}

		/**
		 * Measures v with a width spec built from its width param against a zero parent size. The
		 * height is exact when the height param is positive and unspecified otherwise. Missing
		 * params default to match-parent width by wrap-content height.
		 */
		private void measureView(View v) {
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
			if (p == null) {
				p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			int childWidthSpec = LinearLayout.getChildMeasureSpec(0, 0, p.width);
			int lpHeight = p.height;
			int childHeightSpec;
			if (lpHeight > 0) {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			}
			v.measure(childWidthSpec, childHeightSpec);
		}

		private final class ViewHolder {
			TextView group_card_name_tv;
			TextView group_card_position_tv;
			TextView group_card_company_tv;
			TextView group_card_Describe_tv;
			ImageView group_headimage_iv;
			LinearLayout deleteLayout;
			SlidingLayout slidingLayout;
		}

		/**
		 * Returns the char code of the friend's sort letter, so 'Z' gives 90 and '#' gives 35.
		 */
		public int getSectionForPosition(int position) {
			return mList.get(position).getSortLetters().charAt(0);
		}

		/**
		 * A linear scan that returns the first index whose uppercased sort letter equals section,
		 * or -1 when no friend matches.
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

		/**
		 * Takes the first char of the trimmed string, uppercased, and returns it if it is A to Z,
		 * else "#". An empty or all-space string makes substring throw.
		 */
		private String getAlpha(String str) {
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

	/**
	 * Side length in pixels for the head images, set by initSize from ViewUtil.
	 */
	int height_head;

}

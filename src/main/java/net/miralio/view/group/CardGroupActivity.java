/*
 * Shows the locally stored friend groups as a list of rounded cards and lets the user open a
 * group, create one, or empty one. Each onResume reloads the list from FriendServicesImpl through
 * getFriendGroup, which replaces mCardGroupList and notifies CardGroupAdapter. The adapter reads
 * that field on every call, so it always sees the current list. A tap opens CardGroupInfoActivity
 * with the group name. A long press on any group other than 默认 asks for confirmation, then calls
 * changeFriendGroup to move all of that group's friends to 默认 on the server. The header's right
 * button starts CardGroupAddEditActivity in Create mode with request code 1000.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.other.FriendGroupModel;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;

public class CardGroupActivity extends BaseActivity implements
        View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "CardGroupActivity";

	@SuppressWarnings("unused")
	private MApplication mApp;
	private FriendServicesImpl mServices;
	private LoadingDialog load_dialog;
	private ListView mCardGrouplv;
	private CardGroupAdapter mCardGroupAdapter;
	private LayoutInflater inflater;

	/**
	 * Starts empty so the adapter reports a count of zero until the first onResume loads the
	 * groups.
	 */
	private List<FriendGroupModel> mCardGroupList = new ArrayList<FriendGroupModel>();

	private TextView mHeadTitle;
	private ImageButton mHeadLeftBtn, mHeadRightBtn;

	@SuppressWarnings("unused")
	private String mFuids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_card_group_layout);
		// initView must run before initData, because initData attaches the adapter and the
		// listeners to the list view that initView looks up.
		initView();
		initData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here also refreshes the counts after the user returns from the info or
		// add/edit screens.
		getFriendGroup();
	}

	private void initView() {
		inflater = getLayoutInflater();
		mCardGrouplv = (ListView) findViewById(R.id.group_cardgroup_list_lv);
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_title_create_group);
		mHeadRightBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadTitle.setText(R.string.group_cardgroup_head_txt);
	}

	private void initData() {
		mApp = (MApplication) getApplication();
		mServices = FriendServicesImpl.getInstance(mApp);

		mCardGroupAdapter = new CardGroupAdapter();

		mCardGrouplv.setAdapter(mCardGroupAdapter);

		mCardGrouplv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CardGroupActivity.this,
						CardGroupInfoActivity.class);
				// The clicked position indexes mCardGroupList directly, because the adapter's rows
				// map one to one onto that list.
				intent.putExtra("groupName", mCardGroupList.get(position)
						.getGroupName());
				startActivity(intent);
			}
		});

		mCardGrouplv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final FriendGroupModel item = mCardGroupList.get(position);
				// A long press on 默认 shows no dialog and returns false, so the event is not
				// consumed.
				if (!item.getGroupName().equals("默认")) {
					CommonDialog cd = new CommonDialog(CardGroupActivity.this);
					cd.setTitleString("提示");
					cd.setMessageString("是否移除该分组成员?");
					cd.setSureBtn("确定",
							new CommonDialog.CommanDialogClickListener() {

								@Override
								public void clicked(Object obj) {
									// item is final so the dialog callback acts on the group that
									// was pressed, even if the list is reloaded before the user
									// confirms.
									changeFriendGroup(item.getGroupName());
								}
							});
					cd.show();
					return true;
				}
				return false;
			}

		});

		// The result listener is empty; changeFriendGroup uses the dialog only to show progress
		// and result messages.
		load_dialog = new LoadingDialog(this);
		load_dialog
				.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
					@Override
					public void dialogResult(int type, int result) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadRightBtn) {
			Intent intent = new Intent(CardGroupActivity.this,
					CardGroupAddEditActivity.class);
			intent.putExtra("StartType", "Create");
			intent.putExtra("Fuids", "");
			intent.putExtra("groupName", "mGroupName");
			// 1000 is the request code that onActivityResult checks for.
			startActivityForResult(intent, 1000);
		} else if (v == mHeadLeftBtn) {
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the create screen stores the fuids extra; any other result
		// leaves mFuids unchanged.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			mFuids = data.getStringExtra("fuids");

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取本地分组列表
	 */
	private void getFriendGroup() {
		// This replaces the list reference instead of editing the old list. The adapter reads
		// mCardGroupList on each call, so notifyDataSetChanged is enough to show the new groups.
		mCardGroupList = mServices.getFriendGroup();
		if (mCardGroupAdapter == null) {
			mCardGroupAdapter = new CardGroupAdapter();
		}

		mCardGroupAdapter.notifyDataSetChanged();
	}

	/**
	 * 改变好友分组
	 * 
	 * @param groupname
	 */
	private void changeFriendGroup(String groupname) {
		load_dialog.show();
		load_dialog.setText("正在移除");
		// Builds a comma-separated id list: members a, b and c give "a,b,c". If the group has no
		// members, fuids stays "" and the request is still sent.
		String fuids = "";
		List<FriendInfo> list = mServices.getGroupFriendListLocal(groupname);
		if (list.size() > 0) {
			if (fuids.equals("")) {
				fuids = list.get(0).getFuid();
			}
			for (int i = 1; i < list.size(); i++) {
				fuids = fuids + "," + list.get(i).getFuid();
			}
		}
		// Moving every member into 默认 is the operation that empties the selected group.
		mServices.changeFriendGroup(fuids, "默认",
				new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

					@Override
					public void onSuccess(ListFriendInfo t) {
						// Result 1 means success and triggers a reload so the group counts update.
						// -99 shows the logged-out message, and any other code is reported as a
						// failure.
						if (t.getResult() == 1) {
							load_dialog.setFinishSuccess("移除成功", 500);
							getFriendGroup();
						} else if (t.getResult() == -99) {
							load_dialog.setFinishFailure(
									getResources().getString(
											R.string.common_loginout), 500);
						} else {
							load_dialog.setFinishFailure("移除失败", 500);
						}
						Ulog.i("kaqi", t.getMsg());

					}

					@Override
					public ListFriendInfo doData(ListFriendInfo t) {
						// Local friend data is written only when the result is 1; the same object
						// is returned unchanged.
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

	/**
	 * 分组列表
	 */
	private class CardGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCardGroupList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCardGroupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are list positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			FriendGroupModel item = mCardGroupList.get(position);
			// A new row inflates the layout and caches its child views in a ViewHolder stored as
			// the view's tag; a recycled row reuses the cached holder instead.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.group_cardgroup_item,
						null);
				holder.groupImage = (ImageView) convertView
						.findViewById(R.id.group_cardicon_img);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.group_cardname_txt);
				holder.groupLine = (View) convertView
						.findViewById(R.id.group_cardgroup_item_line);
				holder.rl = (RelativeLayout) convertView
						.findViewById(R.id.group_card_group_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The icon is hidden on every row, recycled rows included.
			holder.groupImage.setVisibility(View.GONE);

			// The label combines name and count: a group "Work" with 3 members reads "Work(3张)".
			holder.groupName.setText(item.getGroupName() + "("
					+ item.getGroupCount() + "张)");
			// The divider is hidden only on the last row. Other rows must set it back to visible,
			// because a recycled view may still carry the hidden state.
			if (position == (getCount() - 1)) {
				holder.groupLine.setVisibility(View.GONE);
			} else {
				holder.groupLine.setVisibility(View.VISIBLE);
			}
			// The card shape depends on position. A single row is fully rounded. With more rows,
			// the first gets the top shape and the last gets the bottom shape. With 4 rows,
			// position 0 is top, 1 and 2 are middle, and 3 is bottom.
			if (getCount() == 1) {
				holder.rl
						.setBackgroundResource(R.drawable.common_rount_all_bg);
			} else if (getCount() == 2) {
				if (position == 0) {
					holder.rl
							.setBackgroundResource(R.drawable.common_round_top_bg);
				} else {
					holder.rl
							.setBackgroundResource(R.drawable.common_round_bottom_bg);
				}

			} else {
				if (position == 0) {
					holder.rl
							.setBackgroundResource(R.drawable.common_round_top_bg);
				} else if (position == (getCount() - 1)) {
					holder.rl
							.setBackgroundResource(R.drawable.common_round_bottom_bg);
				} else {
					holder.rl
							.setBackgroundResource(R.drawable.common_round_middle_bg);
				}

			}

			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private final class ViewHolder {
			private ImageView groupImage;
			private TextView groupName;
			private View groupLine;
			private RelativeLayout rl;
		}
	}

}

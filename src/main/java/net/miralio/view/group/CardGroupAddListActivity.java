/*
 * Shows the signed-in user's card list for adding to a group, plus entry rows that open contacts,
 * QR code, card exchange, group-chat creation or the main search page. onCreate prepares sizes,
 * views and the image loader in that order; onResume then fetches the list through
 * UserServicesImpl on every return to the screen. A successful reply replaces mMyCardList, and
 * CardListAdapter reads that field on each call, so notifyDataSetChanged alone redraws the rows.
 * Tapping a row opens that user's card details by uid.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.info.InfoCreateChatActivity;
import net.miralio.view.main.ChangeCardActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.QRCodeActivity;
import net.miralio.view.more.CardInfoActivity;

public class CardGroupAddListActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "CardGroupAddListActivity";
	private MApplication mApp;
	private UserServicesImpl mServices;
	private CardListAdapter mCardListAdapter;

	/**
	 * Square side in pixels for each row's head image, set in initSize before any row is inflated.
	 */
	private int head_width;
	private FinalBitmap head_fb;
	
	// head view
	private TextView mHeadTitle;
	private LinearLayout mHeadLayout;
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;

	// card list view
	private ListView mMyCardlv;
	/**
	 * Replaced wholesale by each successful fetch rather than edited in place; starts empty so the
	 * adapter shows no rows until the first reply.
	 */
	private List<UserInfo> mMyCardList = new ArrayList<UserInfo>(); // my card
																	// list

	// create group chat and qun view
	private RelativeLayout mAddGroupChatLayout;

	/**
	 * Created lazily on the first showMoreButtonLayout call and reused afterwards.
	 */
	private PopupWindow mMoreButtonPop = null;

	// more button layout
	private LinearLayout list_layout;
	private LinearLayout code_layout;
	private LinearLayout change_layout;
	private LinearLayout search_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_cardgroup_add_list_layout);
		// Order matters: initData needs mApp from initView, and getView needs head_width from
		// initSize.
		initSize();
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches each time the screen returns to the foreground, so cards changed elsewhere
		// appear without recreating the activity.
		getIndexUser();
	}

	@Override
	protected void onPause() {
		// Dismisses the popup so it does not stay shown over a paused screen.
		if (mMoreButtonPop != null && mMoreButtonPop.isShowing()) {
			mMoreButtonPop.dismiss();
		}
		super.onPause();
	}

	private void initSize() {
		head_width = ViewUtil.getHeadImgWidth(this);
	}

	private void initView() {
		mApp = (MApplication) this.getApplication();
		mServices = new UserServicesImpl(mApp);

		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadTitle.setText(R.string.group_cardgroup_add_head_txt);

		list_layout = (LinearLayout) findViewById(R.id.group_cardadd_popup_list);
		code_layout = (LinearLayout) findViewById(R.id.group_cardadd_popup_code);
		change_layout = (LinearLayout) findViewById(R.id.group_cardadd_popup_change);
		search_layout = (LinearLayout) findViewById(R.id.group_cardadd_popup_search);
		change_layout.setOnClickListener(this);
		code_layout.setOnClickListener(this);
		list_layout.setOnClickListener(this);
		search_layout.setOnClickListener(this);

		mMyCardlv = (ListView) findViewById(R.id.group_cardgroup_addlist_lv);
		mHeadLayout = (LinearLayout) findViewById(R.id.group_head_layout);
		mAddGroupChatLayout = (RelativeLayout) findViewById(R.id.group_add_group_chat_layout);
	}

	private void initData() {
		// Head images are cached in a directory derived from the signed-in user's uid, so each
		// account keeps its own cache; the default head is shown while loading and when a load
		// fails.
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		
		mAddGroupChatLayout.setOnClickListener(this);
		mCardListAdapter = new CardListAdapter();
		mMyCardlv.setAdapter(mCardListAdapter);
		mMyCardlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mApp, CardInfoActivity.class);
				// Only the uid is passed; CardInfoActivity receives "get" as data_type alongside
				// it.
				intent.putExtra("uid", mMyCardList.get(position).getUid());
				intent.putExtra("data_type", "get");
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Branches compare view identity, so each clickable view must be the exact instance held
		// in these fields.
		if (v == mHeadLeftBtn) {
			finish();
		} else if (v == mHeadRightBtn) {
			finish();
		} else if (v == list_layout) {
			// 联系人
			MobclickAgent.onEvent(this, "kq_contacts");
			Intent intent = new Intent(this, GroupAddressBookActivity.class);
			startActivity(intent);
		} else if (v == code_layout) {
			Intent code_intent = new Intent(this, QRCodeActivity.class);
			startActivity(code_intent);
		} else if (v == change_layout) {
			MobclickAgent.onEvent(this, "kq_exchange");
			Intent change_intent = new Intent(this, ChangeCardActivity.class);
			startActivity(change_intent);
		} else if (v == mAddGroupChatLayout) {
			// open the create chat screen with no members preselected
			Intent intent = new Intent(this, InfoCreateChatActivity.class);
			intent.putExtra("createType", 1001);
			intent.putExtra("memberuids", "");
			startActivity(intent);

		} else if (v == search_layout) {
			// switch the main pager to its fourth page
			MainActivity.self.pager.setCurrentItem(3, true);
			finish();
		}
	}

	/**
	 * show the more button popup
	 */
	private void showMoreButtonLayout() {

		// A second call while the popup is showing dismisses it, so the same action toggles it.
		if (mMoreButtonPop != null) {
			if (mMoreButtonPop.isShowing()) {
				mMoreButtonPop.dismiss();
			} else {
				mMoreButtonPop.showAsDropDown(mHeadLayout);
			}
		} else {
			LinearLayout view = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.group_cardadd_popup_layout, null);

			// Reassigns the row fields to the popup's views, so from then on onClick matches taps
			// on these popup rows rather than the rows found in initView.
			list_layout = (LinearLayout) view
					.findViewById(R.id.group_cardadd_popup_list);
			code_layout = (LinearLayout) view
					.findViewById(R.id.group_cardadd_popup_code);
			change_layout = (LinearLayout) view
					.findViewById(R.id.group_cardadd_popup_change);
			change_layout.setOnClickListener(this);
			code_layout.setOnClickListener(this);
			list_layout.setOnClickListener(this);

			mMoreButtonPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mMoreButtonPop.setTouchable(true);
			// A background drawable is set so that the focusable popup can be dismissed by
			// touching outside it or pressing back.
			mMoreButtonPop.setBackgroundDrawable(new BitmapDrawable());

			mMoreButtonPop.showAsDropDown(mHeadLayout);
		}
	}

	/**
	 * load my card list
	 */
	private void getIndexUser() {
		mServices.getIndexUser(new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
			@Override
			public void onSuccess(ListUserInfo t) {
				// Result 1 replaces the list; -99 shows the logged-out message; any other result
				// leaves the current list and rows untouched.
				if (t.getResult() == 1) {
					mMyCardList = t.getData();
					if (mCardListAdapter == null) {
						mCardListAdapter = new CardListAdapter();
					}
					mCardListAdapter.notifyDataSetChanged();
				} else if (t.getResult() == -99) {
					Toast.makeText(MApplication.self,
							getResources().getString(R.string.common_loginout),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private final class ViewHolder {
		private TextView cardDescribe;
		private TextView cardName;
		private TextView cardPosition;
		private TextView cardCompany;
		private ImageView cardHeadImage;
	}

	/**
	 * Reads mMyCardList directly on every call, so replacing that field and notifying is enough to
	 * refresh the list view.
	 */
	private class CardListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMyCardList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMyCardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids are not stable across refetches that
			// reorder the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			UserInfo info = mMyCardList.get(position);
			// Views are inflated only when the list has none to recycle; the holder stored as the
			// tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.group_carditem_item, null);
				holder.cardDescribe = (TextView) convertView
						.findViewById(R.id.group_card_describe_tv);
				holder.cardName = (TextView) convertView
						.findViewById(R.id.group_card_name_tv);
				holder.cardPosition = (TextView) convertView
						.findViewById(R.id.group_card_position_tv);
				holder.cardCompany = (TextView) convertView
						.findViewById(R.id.group_card_company_tv);
				holder.cardHeadImage = (ImageView) convertView
						.findViewById(R.id.group_headimage_iv);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.cardHeadImage.getLayoutParams();
				// Size is applied once at inflation because recycled rows keep their layout
				// params.
				params.width = head_width;
				params.height = head_width;
				holder.cardHeadImage.setLayoutParams(params);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Text is set on every call, including reused rows, so a recycled row never shows the
			// previous user's fields.
			holder.cardName.setText(info.getName());
			holder.cardDescribe.setText(info.getDesc());
			holder.cardPosition.setText(info.getJob());
			holder.cardCompany.setText(info.getCompany());
			
			// The path comes from the uid plus a "user" segment, and the version is appended as a
			// query value; for uid 42 at version 3 the name ends "s_user_42.jpg?v=3", so a new
			// version gives a new address and a fresh download.
			String str_url = "http://file.example/" + FileUtil.getSeparatePath(info.getUid(), "user")
					+ "s_user_" + info.getUid() + ".jpg?v=" + info.getVersion();
			head_fb.display(holder.cardHeadImage, str_url, true);
			return convertView;
		}

	}

}

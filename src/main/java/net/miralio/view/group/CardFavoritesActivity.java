/*
 * Shows the user's saved business cards as a list grouped by the first letter of each name's
 * pinyin, with a letter side bar for jumping to a group. onCreate builds the views and then starts
 * the fetch, whose callback fills in sort letters, sorts and saves the list before the adapter is
 * refreshed. If the network fails, the locally saved list is loaded instead. mList is the shared
 * state read by the adapter, the click handlers and the title, and each load replaces it with a
 * new list. A tap opens a detail screen with the whole list, and a long press confirms and deletes
 * one card on the server and then locally.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.miralio.R;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;
import net.miralio.view.diyview.SlidingLayout;

public class CardFavoritesActivity extends BaseActivity implements
		LoadingDialog.OnLoadingDialogResultListener, View.OnClickListener {

	private static final String TAG = "CardCollectionActivity";

	private ListView listView;
	private SideBarView sideBar;
	private TextView mLetterSideBar;
	private TextView mHeadTitle;
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;

	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;

	private List<FavoritesInfo> mList = new ArrayList<FavoritesInfo>();

	private MyAdapter myAdapter;

	private UserServicesImpl mServices;

	private FinalBitmap head_fb;

	private int width_head;
	private int height_head;

	private LoadingDialog load_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_collection_layout);
		initView();
		initData();
		// initSize runs after initData, but the head sizes are only read in getView when rows are
		// inflated.
		initSize();
	}

	private void initSize() {
		int widthScreen = ViewUtil.getScreenWidth(this);
		// For a 1080 px wide screen, the width is 216 and the height is 216 * 3 / 5 = 129 after
		// integer division.
		width_head = widthScreen / 5;
		height_head = width_head * 3 / 5;
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.group_collection_info_lv);
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		sideBar = (SideBarView) findViewById(R.id.group_info_sidrbar);
		mLetterSideBar = (TextView) findViewById(R.id.info_letter_dialog);
		// The side bar shows the letter being touched in this TextView.
		sideBar.setTextView(mLetterSideBar);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadTitle.setText("名片收藏");
		// The adapter is attached while mList is still empty, and it reads mList on every call, so
		// later reassignments show up on the next notifyDataSetChanged.
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);

		mHeadLeftBtn.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(CardFavoritesActivity.this,
						CardInfoListActivity.class);
				Bundle bundle = new Bundle();
				// The tapped position and the full list are passed together so the next screen can
				// start at this card within the same ordering.
				bundle.putInt("index", position);
				bundle.putSerializable("data",
						(Serializable) mList);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id and position are taken at the moment of the long press and carried
				// through the confirm dialog into the delete request.
				showFavoritesDialog(
						mList.get(position).getFuid(),
						mList.get(position).getName(), position);
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = myAdapter.getPositionForSection(s.charAt(0));
				Log.i(TAG, s);
				if (position != -1) {
					listView.setSelection(position);
					Log.i(TAG, position + "");
				}

			}
		});
		load_dialog = new LoadingDialog(this);
		// The loading dialog reports back through dialogResult, which updates the title count.
		load_dialog.setOnLoadingDialogResultListener(this);

	}

	private void initData() {
		mServices = new UserServicesImpl(mApp);
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		// Card images are cached in a directory specific to the current user, and the default
		// image is shown while loading and when loading fails.
		head_fb = FinalBitmap.createMiddleFB(mApp,
				FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_image);
		head_fb.configLoadingImage(R.drawable.default_image);

		// This uses load_dialog, so initView must already have run.
		getCollectionFriend();
	}

	private void getCollectionFriend() {
		load_dialog.show();
		load_dialog.setText("正在加载收藏列表");
		mServices.getFavorites(mApp,new AjaxCallBack<ListFavoritesInfo>(ListFavoritesInfo.class) {

			@Override
			public void onSuccess(ListFavoritesInfo t) {
				// A result of 1 means success, and -2 means the request succeeded but there are no
				// saved cards. Any other result is treated as a failure.
				if(t.getResult()==1){
					load_dialog.setFinishSuccess("加载成功", 500);
				}
				else if (t.getResult()==-2) {
					load_dialog.setFinishSuccess("加载成功,没有收藏名片", 500);
				} else {
					load_dialog.setFinishFailure("加载失败", 500);
				}
				if (myAdapter == null) {
					myAdapter = new MyAdapter();
				}
				myAdapter.notifyDataSetChanged();
			}

			@Override
			public ListFavoritesInfo doData(ListFavoritesInfo t) {
				// Only a result of 1 with a non-empty list replaces mList, so a -2 response leaves
				// the previous list in place. Sort letters must be filled before sorting because
				// the comparator compares only them.
				if (t.getResult()==1 && t.getData()!= null && t.getData().size() > 0) {
					mList = t.getData();
					filledData();
					Collections.sort(mList, pinyinComparator);
					mServices.saveFavorites(mApp, t);
				}
				return t;
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// Falls back to the locally saved favorites before closing the dialog.
				getCollectionFriendByLocal();
				load_dialog.dismiss();
			}


			@Override
			public void loadFromLoacl(ListFavoritesInfo t) {
				Ulog.i(TAG,"loadFromLoacl");
				Ulog.i(TAG,t.getData().size()+"");
				// The cached list is taken as is, without computing sort letters or sorting it.
				mList = t.getData();
				
			}
		});
	}

	@Override
	public void dialogResult(int tag, int state) {
		if (mList.size() > 0) {
			
			// With 12 cards, the title reads 名片收藏(12).
			mHeadTitle.setText("名片收藏" + "(" + mList.size() + ")");
		} else 
		{
			mHeadTitle.setText("名片收藏");
		}
	}

	/**
	 * Sets each item's sort letter in place from the first character of its name's pinyin. For
	 * example, pinyin "zhang" gives "Z", while a digit or empty pinyin gives "#".
	 */
	private void filledData() {
		for (int i = 0; i < mList.size(); i++) {

			FavoritesInfo sortModel = mList.get(i);
			String pinyin = characterParser.getSelling(mList.get(i).getName());
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			finish();
		}
	}

	/**
	 * The adapter keeps no copy of its own, so its count and rows always follow whatever list
	 * mList currently points to.
	 */
	private class MyAdapter extends BaseAdapter {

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

			FavoritesInfo item = mList.get(position);
			ViewHolder holder = null;
			// A row view is inflated only when none is recycled. The head image is sized to
			// width_head by height_head once per inflated view, and recycled views keep that size.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.group_carditem_item, null);
				holder.group_card_name_tv = (TextView) convertView
						.findViewById(R.id.group_card_name_tv);
				holder.group_card_position_tv = (TextView) convertView
						.findViewById(R.id.group_card_position_tv);
				holder.group_card_Describe_tv = (TextView) convertView
						.findViewById(R.id.group_card_describe_tv);
				holder.group_headimage_iv = (ImageView) convertView
						.findViewById(R.id.group_headimage_iv);
				holder.group_card_company_tv = (TextView) convertView
						.findViewById(R.id.group_card_company_tv);
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.group_headimage_iv
						.getLayoutParams();
				params.width = width_head;
				params.height = height_head;
				holder.group_headimage_iv.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The URL is built from the card owner's fuid and a path segment derived from it. The
			// version is added as a query parameter, so a new version produces a new URL and is
			// not served from the old cache entry.
			String str_url = "http://file.example/" +
					FileUtil.getSeparatePath(item.getFuid(), "user") +
					"user_card_" + item.getFuid() + ".jpg?v=" + item.getVersion();
			
			CardFavoritesActivity.this.head_fb.display(holder.group_headimage_iv,str_url,false);
			holder.group_card_name_tv.setText(item.getName());
			holder.group_card_position_tv.setText(item.getJob());
			holder.group_card_Describe_tv.setText(item.getDesc());
			holder.group_card_company_tv.setText(item.getCompany());

			return convertView;
		}

		/* 保存联系人view */
		private final class ViewHolder {

			private TextView group_card_name_tv;
			private TextView group_card_position_tv;
			private TextView group_card_Describe_tv;
			private TextView group_card_company_tv;
			private ImageView group_headimage_iv;
			private LinearLayout deleteLayout;
			private SlidingLayout slidingLayout;

		}

		public int getSectionForPosition(int position) {
			return mList.get(position).getSortLetters().charAt(0);
		}

		/**
		 * Scans rows from the top and returns the index of the first item whose sort letter
		 * matches, or -1 if there is none.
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
			String sortStr = str.trim().substring(0, 1).toUpperCase();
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
	 * Orders items only by their sort letters through the shared compareLetters. Because
	 * Collections.sort is stable, cards with the same letter keep the order in which they arrived.
	 */
	public class PinyinComparator implements Comparator<FavoritesInfo> {

		@Override
		public int compare(FavoritesInfo o1, FavoritesInfo o2) {
			return net.miralio.model.other.PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
		}

	}

	private void showFavoritesDialog(final String fid, String name,
			final int position) {
		CommonDialog cd = new CommonDialog(this);
		cd.setTitleString("提示");
		cd.setMessageString("确认删除" + name + "该收藏名片？");
		cd.setSureBtn("确定", new CommonDialog.CommanDialogClickListener() {

					@Override
					public void clicked(Object obj) {
						// Runs only when the user confirms. Dismissing the dialog leaves the card
						// in place.
						deleteFavorites(fid, position);
					}
				});
		cd.show();
	}

	private void deleteFavorites(final String fid, final int position) {
		load_dialog.show();
		load_dialog.setText("正在删除该收藏名片");
		mServices.deleteFromFavorites(mApp, fid,
				new AjaxCallBack<BaseInfo>(BaseInfo.class) {


					@Override
					public void onSuccess(BaseInfo t) {
						if (t.getResult()==1) {
							load_dialog.setFinishSuccess("删除成功", 500);
						} 
						else if (t.getResult()==-2) {
							load_dialog.setFinishFailure("删除失败,没有该收藏名片", 500);
						}
						else {
							load_dialog.setFinishFailure("删除失败,"+t.getMsg(), 500);
						}
						if (myAdapter == null) {
							myAdapter = new MyAdapter();
						}
						myAdapter.notifyDataSetChanged();

					}

					@Override
					public BaseInfo doData(BaseInfo t) {
						
						// On a result of 1, the card is removed from local storage and from mList
						// at the long-pressed position, before onSuccess refreshes the adapter.
						if (t.getResult()==1) {
							mServices.deleteFavoritemBylocal(mApp, fid);
							mList.remove(position);
						}
						return t;
					}
					@Override
					public void onFailure(Throwable t, String strMsg) {

						// A network failure leaves both the list and local storage unchanged.
						load_dialog.setFinishFailure("删除失败", 500);
					}
				});
	}

	private void getCollectionFriendByLocal() {
		 // The locally stored list gets the same sort letters and ordering as network data. The
		 // adapter refresh is posted to the UI thread through runOnUiThread.
		 mList =mServices.getFavoritesByLocal(mApp);
			filledData();
			Collections.sort(mList, pinyinComparator);
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (myAdapter == null) {
						myAdapter = new MyAdapter();
					}
					myAdapter.notifyDataSetChanged();
				}
			});
		}

}

/*
 * Searches chat messages for a typed key and lists the matching conversations, and a tap on a row
 * opens the chat screen for the other party. Pressing the keyboard's search action stores the text
 * in searchKey, hides the keyboard and calls SearchMessage. SearchMessage replaces list with the
 * service's results and notifies MyAdapter, which reads the list field on every call, so new
 * results show without building a new adapter. Each row picks its name and avatar URL from the
 * receiver and sender types, and a tap sends InfoChatActivity a matching id, name and type.
 */
package net.miralio.view.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.model.db.ChatInfo;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.DateUtil;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;

public class InfoSearchActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "InfoSearchActivity";
	private EditText mSearch_Edit;// 输入搜索文字
	private TextView mHead_Title;
	private ImageButton mHeadLeftBtn, mHeadRightBtn;
	private ListView listView;
	private MyAdapter myAdapter;
	/**
	 * Result rows shared by the adapter and the click listener; SearchMessage swaps in a whole new
	 * list instead of filling this one.
	 */
	private List<ChatInfo> list = new ArrayList<ChatInfo>();
	private String searchKey = "";
	/**
	 * Square size for each row's avatar, built once in initSize and applied to each newly inflated
	 * row.
	 */
	private FrameLayout.LayoutParams mHeadParams;
	/**
	 * Avatar loader that caches under the current user's head-image directory and shows
	 * default_head while loading or when loading fails.
	 */
	private FinalBitmap head_fb;
	private TextView mResultTv;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_search_layout);
		// initData must run before initView because initView hands myAdapter to the list; initSize
		// must run before any row is built, since rows read mHeadParams.
		initSize();
		initData();
		initView();
	}

	private void initSize() {
		int head_width = ViewUtil.getHeadImgWidth(this);
		mHeadParams = new FrameLayout.LayoutParams(head_width, head_width);// 设置头像大小
	}

	private void initData() {
		myAdapter = new MyAdapter();
		try {
			head_fb = FinalBitmap.createSmallFB(MApplication.self,
					FileUtil.getHeadImgDirPath(MApplication.self.userinfo
							.getUid()));
			head_fb.configLoadfailImage(R.drawable.default_head);
			head_fb.configLoadingImage(R.drawable.default_head);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.info_search_listview);
		mSearch_Edit = (EditText) findViewById(R.id.common_search_edit);
		mHead_Title = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mResultTv = (TextView) findViewById(R.id.search_record_nodata_txt);
		pb = (ProgressBar) findViewById(R.id.search_progress);
		mHead_Title.setText("搜索");
		// INVISIBLE keeps the button's space in the title bar, so the title does not shift.
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadLeftBtn.setOnClickListener(this);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions index list directly, so they match what the adapter showed.
				ChatInfo info = list.get(position);
				Intent intent = new Intent();
				// In a private chat the other party is whichever side is not the current user,
				// e.g. a row whose Tid equals the own uid opens the chat with Fid and Fname.
				if (info.getTtype().equals("user")
						&& info.getFtype().equals("user")) {
					if (info.getTid().equals(MApplication.self.userinfo.getUid())) {
						intent.putExtra("to_user_id", info.getFid());
						intent.putExtra("to_user_name", info.getFname());
					} else {
						intent.putExtra("to_user_id", info.getTid());
						intent.putExtra("to_user_name", info.getTname());
					}
					// The type sent is "user" in both branches, because both sides are users here.
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(InfoSearchActivity.this,
							InfoChatActivity.class);
					startActivity(intent);
				} else if (info.getTtype().equals("group")) {
					intent.putExtra("to_user_id", info.getTid());
					intent.putExtra("to_user_name", info.getTname());
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(InfoSearchActivity.this,
							InfoChatActivity.class);
					startActivity(intent);
				} else if (info.getTtype().equals("team")) {
					intent.putExtra("to_user_id", info.getTid());
					intent.putExtra("to_user_name", info.getTname());
					intent.putExtra("to_user_type", info.getTtype());
					intent.setClass(InfoSearchActivity.this,
							InfoChatActivity.class);
					startActivity(intent);
				} else if (info.getTtype().equals("company")
						|| info.getFtype().equals("company")) {
					// The receiver is checked first, so a company-to-company row opens the
					// receiver's chat; rows matching no branch start nothing.
					if (info.getTtype().equals("company")) {
						intent.putExtra("to_user_id", info.getTid());
						intent.putExtra("to_user_name", info.getTname());
						intent.putExtra("to_user_type", info.getTtype());
					} else {
						intent.putExtra("to_user_id", info.getFid());
						intent.putExtra("to_user_name", info.getFname());
						intent.putExtra("to_user_type", info.getFtype());
					}
					intent.setClass(InfoSearchActivity.this,
							InfoChatActivity.class);
					startActivity(intent);
				}
			}
		});
		mSearch_Edit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the search action runs a query; returning false still lets the
						// editor run its default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							searchKey = mSearch_Edit.getText().toString();
							SystemUtil.closeBoard(InfoSearchActivity.this);
							SearchMessage();
						}
						return false;
					}
				});
	}

	private void SearchMessage() {
		// The spinner shows and the no-result text hides before the query; the finally block hides
		// the spinner even if the service call throws.
		pb.setVisibility(View.VISIBLE);
		mResultTv.setVisibility(View.GONE);
		try {
			list = GroupChatServeicesImpl.getInstance(mApp).searchMessage(
					searchKey);
			// Shows the no-data text when the service returns no rows; a new search hides it again
			// first.
			if (list.size() <= 0 || list == null) {
				mResultTv.setVisibility(View.VISIBLE);
			}

			if (myAdapter == null)
				myAdapter = new MyAdapter();
			// The adapter reads the list field on every call, so this refresh picks up the new
			// reference.
			myAdapter.notifyDataSetChanged();
		} finally {
			pb.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			finish();
		}

	}

	/**
	 * Builds search rows from list; getItemId is just the position.
	 */
	private class MyAdapter extends BaseAdapter {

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
			ViewHolder vh = null;
			ChatInfo item = list.get(position);
			// Rows are inflated only when no recycled view is given; the holder keeps the child
			// lookups in the view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.info_fragment_listitem, null);
				vh.img = (ImageView) convertView
						.findViewById(R.id.info_fragment_listitem_img);
				vh.name_txt = (TextView) convertView
						.findViewById(R.id.info_fragment_listitem_name);
				vh.time_txt = (TextView) convertView
						.findViewById(R.id.info_fragment_listitem_time);
				vh.info_txt = (TextView) convertView
						.findViewById(R.id.info_fragment_listitem_info);
				vh.count_txt = (TextView) convertView
						.findViewById(R.id.info_frament_unread_tv);
				vh.select_img = (ImageView) convertView
						.findViewById(R.id.info_fragment_listitem_select);
				// Every new row gets the same avatar size computed in initSize.
				vh.img.setLayoutParams(mHeadParams);
				convertView
						.setBackgroundResource(R.drawable.common_white_listitem_bg);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			String str_url = "";
			// Avatar URL is the separated path for the id and type, then
			// "s_<type>_<id>.jpg?v=<version>", with the version taken from the matching version
			// map for groups, friends, companies or teams.
			if (item.getTtype().equals("group")) {
				vh.name_txt.setText(item.getTname());
				// 加载群图
				String version = MApplication.self.groupVersionMap.get(item
						.getTid());
				// A missing or empty version falls back to "1" so the query always has a value; a
				// different version gives a different URL for the loader.
				if (version == null || version.equals("")) {
					version = "1";
				}
				str_url = "http://file.example/"
						+ FileUtil.getSeparatePath(item.getTid(), "group")
						+ "s_group_" + item.getTid() + ".jpg?v=" + version;
				head_fb.display(vh.img, str_url, true);
			} else if (item.getTtype().equals("user")
					&& item.getFtype().equals("user")) {
				// Three cases for private chats: the current user is only the receiver, only the
				// sender, or both or neither; the row names the other side.
				if (item.getTid().equals(mApp.userinfo.getUid())
						&& !item.getFid().equals(mApp.userinfo.getUid())) {// 自己说话，对方回复
					vh.name_txt.setText(item.getFname());
					// 加载人图
					String version = mApp.friendVersionMap.get(item.getFid());
					if (version == null || version.equals("")) {
						version = "1";// 假定用户版本号为1
					}
					str_url = "http://file.example/"
							+ FileUtil.getSeparatePath(item.getFid(), "user")
							+ "s_user_" + item.getFid() + ".jpg?v=" + version;
				} else if (!item.getTid().equals(mApp.userinfo.getUid())
						&& item.getFid().equals(mApp.userinfo.getUid())) {// 对方说话，自己回复
					vh.name_txt.setText(item.getTname());
					String version = mApp.friendVersionMap.get(item
							.getTid());
					if (version == null || version.equals("")) {
						version = "1";// 假定用户版本号为1
					}
					str_url = "http://file.example/"
							+ FileUtil.getSeparatePath(item.getTid(), "user")
							+ "s_user_" + item.getTid() + ".jpg?v=" + version;
				} else {// 自己说话，自己回复
					// When both or neither id is the current user, the row shows the user's own
					// name and takes the version straight from userinfo instead of
					// friendVersionMap.
					vh.name_txt.setText(mApp.userinfo.getName());
					str_url = "http://file.example/"
							+ FileUtil.getSeparatePath(mApp.userinfo.getUid(),
									"user")
							+ "s_user_" + mApp.userinfo.getUid() + ".jpg?v="
							+ mApp.userinfo.getVersion();
				}
				head_fb.display(vh.img, str_url, true);
			} else if (item.getTtype().equals("company")) {
				// Company on the receiver side wins over company on the sender side, matching the
				// order in the click listener.
				vh.name_txt.setText(item.getTname());
				String version = mApp.companyVersionMap.get(item.getTid());
				if (version == null || version.equals("")) {
					version = "1";
				}
				str_url = "http://file.example/"
						+ FileUtil.getSeparatePath(item.getTid(), "company")
						+ "s_company_" + item.getTid() + ".jpg?v=" + version;
				head_fb.display(vh.img, str_url, true);
			} else if (item.getFtype().equals("company")) {
				vh.name_txt.setText(item.getFname());
				String version = mApp.companyVersionMap.get(item.getFid());
				if (version == null || version.equals("")) {
					version = "1";
				}
				str_url = "http://file.example/"
						+ FileUtil.getSeparatePath(item.getFid(), "company")
						+ "s_company_" + item.getFid() + ".jpg?v=" + version;
				head_fb.display(vh.img, str_url, true);
			}
			else if (item.getTtype().equals("team")) {
				// 加载群图
				vh.name_txt.setText(item.getTname());
				String version = MApplication.self.teamVersionMap.get(item
						.getTid());
				if (version == null || version.equals("")) {
					version = "1";
				}
				str_url = "http://file.example/"
						+ FileUtil.getSeparatePath(item.getTid(), "team")
						+ "s_team_" + item.getTid() + ".jpg?v=" + version;
				head_fb.display(vh.img, str_url, true);
			}
			try {
				vh.time_txt.setText(DateUtil.getMsgTimeToString(item
						.getCreatetime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			vh.info_txt.setText(item.getMessage());

			// Unread badge: 150 shows "99+", 42 shows "42", and 0 hides the badge.
			if (item.getUnreadCount() > 0) {
				if (item.getUnreadCount() > 99) {
					vh.count_txt.setText("99+");
				} else {
					vh.count_txt
							.setText(String.valueOf(item.getUnreadCount()));
				}
				vh.count_txt.setVisibility(View.VISIBLE);
			} else {
				vh.count_txt.setVisibility(View.GONE);
			}

			// The selection mark from the shared row layout is always hidden on this screen.
			vh.select_img.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			ImageView img, select_img;
			TextView name_txt, time_txt, info_txt, count_txt;

		}

	}
}

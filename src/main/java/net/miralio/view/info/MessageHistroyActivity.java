/*
 * Shows one conversation's stored messages ten per page, with previous and next buttons and a box
 * for typing a page number. onCreate reads the partner's id, type and name from the Intent;
 * getCount puts the page total in mPage_Tv, and loadMessgaeHistroy fetches rows at offset iStart
 * and refreshes MessageAdapter. Pages run backwards from offset 0: after every move iStart equals
 * (total pages - iPage) * 10, and the screen opens on the highest page, at offset 0.
 */
package net.miralio.view.info;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.model.db.ChatInfo;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.DateUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;

public class MessageHistroyActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MessageHistroyActivity";
	private String to_user_id, to_user_type, to_user_name;// 聊天对象用户id，聊天人类型
	private ListView listView;
	private List<ChatInfo> mList = new ArrayList<ChatInfo>();
	private MessageAdapter myAdapter;
	private TextView mHead_Tv, mPage_Tv;
	private ImageButton mHeadLeft_Btn, mHeadRight_Btn, mPreBtn, mNextBtn;
	private EditText mEnterPage_Edit;
	/**
	 * Row offset passed to loadChatInfoLocal; each page step moves it by 10.
	 */
	private int iStart = 0;// 开始
	/**
	 * Stays 10 and is passed with iStart on every load.
	 */
	private int iEnd = 10;// 结束
	/**
	 * Ordering text handed to the local query unchanged.
	 */
	private String orderStr = " createtime ";
	private GroupChatServeicesImpl mServices;
	/**
	 * Current page number, written back into the page box after each load.
	 */
	private int iPage;
	int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_message_histroy_layout);
		to_user_id = getIntent().getStringExtra("to_user_id");
		to_user_type = getIntent().getStringExtra("to_user_type");
		to_user_name = getIntent().getStringExtra("to_user_name");
		// initView must come first, because initData attaches the adapter and listeners to the
		// views it finds.
		initView();
		initData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.message_histroy_listview);
		mHeadLeft_Btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRight_Btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHead_Tv = (TextView) findViewById(R.id.common_title_text);
		mEnterPage_Edit = (EditText) findViewById(R.id.message_history_layout_editText);
		mPreBtn = (ImageButton) findViewById(R.id.message_history_layout_previousBtn);
		mNextBtn = (ImageButton) findViewById(R.id.message_history_layout_nextBtn);
		mPage_Tv = (TextView) findViewById(R.id.message_history_layout_textView);
		mHead_Tv.setText(R.string.message_histroy_head_txt);
		mHeadRight_Btn.setVisibility(View.INVISIBLE);
		mPreBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mHeadLeft_Btn.setOnClickListener(this);
		mHeadRight_Btn.setOnClickListener(this);
	}

	private void initData() {
		mServices = GroupChatServeicesImpl.getInstance(MApplication.self);
		myAdapter = new MessageAdapter();
		listView.setAdapter(myAdapter);
		// 输入页码后按回车跳转
		mEnterPage_Edit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to Enter on key-down, and consumes Enter even when the typed page is
				// rejected.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

					if (!event.isShiftPressed() && !event.isAltPressed()
							&& !event.isSymPressed()) {
						try {
							// Text that is not a number throws into the empty catch, leaving page
							// and offset unchanged.
							int page = Integer.parseInt(mEnterPage_Edit
									.getText().toString());
							// Accepts pages 1 to the total shown in mPage_Tv; e.g. 35 messages
							// make 4 pages, and typing 2 sets iStart = (4 - 2) * 10 = 20.
							if (page > 0
									&& page <= Integer.parseInt(mPage_Tv
											.getText().toString())) {
								iPage = page;
								iStart = (Integer.parseInt(mPage_Tv.getText()
										.toString()) - iPage) * 10;
								loadMessgaeHistroy();
							}
						} catch (Exception e) {
						}
					}
					return true;
				}
				return false;
			}
		});

		// getCount must run before the first load, because the load writes iPage into the page
		// box.
		getCount();

		loadMessgaeHistroy();

	}

	private void loadMessgaeHistroy() {
		Ulog.i("kaqi", "test1");
		// Replaces mList; the adapter reads the field on every call, so the refresh below shows
		// the new page.
		mList = mServices.loadChatInfoLocal(to_user_type, to_user_id, iStart,
				iEnd, orderStr);
		if (myAdapter == null) {
			myAdapter = new MessageAdapter();
			listView.setAdapter(myAdapter);
		}
		myAdapter.notifyDataSetChanged();
		mEnterPage_Edit.setText(String.valueOf(iPage));
	}

	private void getCount() {
		count = mServices.getChatInfoCount(to_user_type, to_user_id);
		// Rounds up so a partial page counts, e.g. 35 / 10.0 = 3.5 gives 4; 0 messages give 0
		// pages.
		iPage = (int) Math.ceil(count / 10.0F);
		if (iPage < 0) {
			iPage = 1;
		}
		mPage_Tv.setText(String.valueOf((int) Math.ceil(count / 10.0F)));
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeft_Btn) {
			finish();

		} else if (v == mPreBtn) {
			// Moves toward page 1 by raising the offset 10, and does nothing on page 1.
			if (iPage > 1) {
				iStart = iStart + 10;
				if (iPage > 1) {
					iPage--;
				}
				loadMessgaeHistroy();
			}

		} else if (v == mNextBtn) {
			// Moves toward the total in mPage_Tv by lowering the offset 10, and stops at the
			// highest page, which has offset 0.
			if (iPage < Integer
					.parseInt(mPage_Tv.getText().toString())) {
				iStart = iStart - 10;
				iPage++;
				loadMessgaeHistroy();
			}
		}
	}

	public class MessageAdapter extends BaseAdapter {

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

			HolderView holderview = null;
			ChatInfo item = mList.get(position);
			if (convertView == null) {
				holderview = new HolderView();
				convertView = getLayoutInflater().inflate(
						R.layout.info_message_history_item, null);
				holderview.name = (TextView) convertView
						.findViewById(R.id.message_history_item_name);
				holderview.time = (TextView) convertView
						.findViewById(R.id.message_history_item_time);
				holderview.content = (TextView) convertView
						.findViewById(R.id.message_history_item_content);
				convertView.setTag(holderview);
			} else {
				holderview = (HolderView) convertView.getTag();
			}
			// Each row shows the sender name, the formatted createtime and the message text.
			holderview.name.setText(item.getFname());
			// 时间
			holderview.time.setText(DateUtil.formatTimeToString(item
					.getCreatetime()));
			holderview.content.setText(item.getMessage());
			return convertView;
		}

		private final class HolderView {
			TextView name, time, content;
		}
	}
}

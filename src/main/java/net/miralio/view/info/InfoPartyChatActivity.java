/*
 * Group chat screen built on BaseChatActivity, whose title, list view, right header button and
 * inflater it fills in. Each message is a String[] of {sender name, text, "me" or another side
 * tag, time}, and initData loads three hard-coded rows into that list. The adapter chooses between
 * two row layouts by whether index 2 is "me". The right header button opens InfoChatInfoActivity
 * with the group's id and name.
 */
package net.miralio.view.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.view.BaseChatActivity;

public class InfoPartyChatActivity extends BaseChatActivity {
	
	/**
	 * The adapter reads rows by index: 0 name, 1 text, 2 side tag, 3 time.
	 */
	private List<String[]> mMsgListData = new ArrayList<String[]>();	//记录聊天信息
	private ChatMsgListAdapter mChatMsgListAdapter;		//列表适配器

	private String mGroupId;	//群id
	private String mGroupName;		//群名称


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first because initData uses mHeadTitle, mChatMsgListLv and mHeadRightBtn, which
		// this class never assigns itself.
		super.onCreate(savedInstanceState);
		mGroupId = getIntent().getStringExtra("groupId");
		mGroupName = getIntent().getStringExtra("groupName");
		initView();
		initData();
	}

	private void initView() {
	}

	private void initData() {
		mHeadTitle.setText("群聊");
		
		String[] mMyMsg1 = {"张三" , "土豪，我们做朋友把", "me", "12:20"};
		mMsgListData.add(mMyMsg1);
		String[] mMyMsg2 = {"李四" ,"好啊，很乐意", "you", "12:20"};
		mMsgListData.add(mMyMsg2);
		String[] mMyMsg3 = {"张三" ,"加油吧！", "me", "12:20"};
		mMsgListData.add(mMyMsg3);
		mChatMsgListAdapter = new ChatMsgListAdapter();
		mChatMsgListLv.setAdapter(mChatMsgListAdapter);
		mHeadRightBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class gets the click first, and only the right header button is handled here.
		super.onClick(v);
		if(v == mHeadRightBtn){		//群聊详细信息
			Intent intent = new Intent(InfoPartyChatActivity.this, InfoChatInfoActivity.class);
			// These extra keys are capitalized ("GroupId", "GroupName"), unlike the "groupId" and
			// "groupName" keys this screen reads.
			intent.putExtra("ChatInfoType", 1001);
			intent.putExtra("GroupId", mGroupId);
			intent.putExtra("GroupName", mGroupName);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns false, so a long press is not consumed and passes on to other handlers.
	 */
	class ChatDoLongClick implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}
	
	class ChatDoItemClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
	
	public class ChatMsgListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMsgListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled rows apart, so a "me" layout is only reused for "me"
			// rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Must agree with the layout choice in getView: 0 is the "me" layout and 1 the other
			// one.
			return mMsgListData.get(position)[2].equals("me") ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holderView;
			// Both layouts are looked up with the same view ids, so one HolderView type serves
			// either inflated row.
			if (convertView == null) {
				if (mMsgListData.get(position)[2].equals("me")) {
					convertView = inflater.inflate(R.layout.group_chat_list_my_item, null, false);
				} else {
					convertView = inflater.inflate(R.layout.group_chat_list_his_item, null, false);
				}
				holderView = new HolderView();
				holderView.myHeadImage = (ImageButton) convertView.findViewById(R.id.chat_myself_headimage_imgbtn);
				holderView.myContentLayout = (RelativeLayout) convertView.findViewById(R.id.chat_my_content_layout);
				holderView.myText = (TextView) convertView.findViewById(R.id.MessageText);
				holderView.myTextLayout = (LinearLayout) convertView.findViewById(R.id.chat_text_layout);
				holderView.myTimeLayout = (LinearLayout) convertView.findViewById(R.id.messageTimeLayout1);
				holderView.myTimeText = (TextView) convertView.findViewById(R.id.chat_myself_time);
				holderView.myUserNameText = (TextView) convertView.findViewById(R.id.chat_myself_username_tv);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}
			// Every field is set on each bind, because a recycled row still shows the previous
			// message's values.
			holderView.myHeadImage.setBackgroundResource(R.drawable.default_head);
			holderView.myText.setText(mMsgListData.get(position)[1].toString());
			holderView.myUserNameText.setText(mMsgListData.get(position)[0].toString());
			holderView.myTimeText.setVisibility(View.VISIBLE);
			holderView.myTimeText.setText(mMsgListData.get(position)[3].toString());
			// New listener objects are attached on every bind, so a recycled row's old listeners
			// are replaced.
			holderView.myContentLayout.setOnClickListener(new ChatDoItemClick());
			holderView.myContentLayout.setOnLongClickListener(new ChatDoLongClick());
			return convertView;
		}

		/**
		 * Stored in the row's tag, so a recycled row skips the findViewById lookups.
		 */
		private final class HolderView {
			private RelativeLayout myContentLayout;		//消息布局
			private LinearLayout myTimeLayout, myTextLayout;
			private ImageButton myHeadImage;
			private TextView myText, myTimeText, myUserNameText;
		}
	}
}

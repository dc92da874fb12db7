/*
 * Shows the stored history of incoming business-card (friend request) messages and lets the user
 * accept them, clear them or open a chat or card page. onCreate builds the views, services, image
 * loader and adapter, and onResume reloads the list from the group-chat service on every return.
 * The adapter always reads the mList field, so replacing or changing that list and then notifying
 * the adapter redraws the rows. Accepting a card calls the friend service asynchronously; its
 * callback updates the stored message, saves returned friends and refreshes GroupFragment and the
 * dialog.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.InfoFragment;
import net.miralio.view.more.CardInfoActivity;

/** 
* @Description: 历史名片记录页面
*/
public class NewCardHistroyActivity extends BaseActivity implements View.OnClickListener {
	
	private final static String TAG = "NewCardHistroyActivity";
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other code
	 * can push new entries through addChatInfo while the page is open.
	 */
	public static NewCardHistroyActivity self = null;
	
	private ListView mNewCardlv;
	private FinalBitmap head_fb;				//图片加载过程
	private LayoutInflater inflater;
	/**
	 * Backing list for the adapter; loadNewCardHistroy replaces the reference rather than
	 * refilling it, which works because the adapter reads this field on each call.
	 */
	private List<ChatInfo> mList = new ArrayList<ChatInfo>();
	private NewCardHistroyAdapter myAdapter;
	private MApplication mApp;
	private String mFuid;
	private LoadingDialog load_dialog;
	
	private GroupChatServeicesImpl mServices;
	private FriendServicesImpl mFServices;
	
	private RelativeLayout.LayoutParams mHeadParams;		//头像image布局参数
	private ImageButton mHeadLeftBtn;
	private ImageButton mHeadRightBtn;
	private TextView mHeadTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_new_card_histroy_layout);
		self = this;
		initView();
		initData();
		initSize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadNewCardHistroy();
	}
	
	@Override
	protected void onDestroy() {
		if (InfoFragment.self != null)
			InfoFragment.self.loadMessage();
		if (GroupFragment.self != null)
			GroupFragment.self.getNewFriendCount();
		super.onDestroy();
		self = null;
	}
	
	private void initView() {
		inflater = getLayoutInflater();
		mHeadTitle = (TextView)findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		mHeadRightBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadTitle.setText("新名片录");
		mHeadRightBtn.setBackgroundResource(R.drawable.common_title_clear);
		mNewCardlv = (ListView)findViewById(R.id.group_newcardhistroy_lv);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
			// The listener is empty; the dialog's result is not acted on.
			public void dialogResult(int tag, int state) {
			}
		});
	}
	
	private void initData() {
		mApp = (MApplication)getApplication();
		mServices = GroupChatServeicesImpl.getInstance(mApp);
		mFServices = FriendServicesImpl.getInstance(mApp);
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		myAdapter = new NewCardHistroyAdapter();
		mNewCardlv.setAdapter(myAdapter);
		mNewCardlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatInfo info = mList.get(position);
				// Only entries already accepted (isDowned 1) open a chat; pending ones ignore the
				// tap, and the history page closes once the chat starts.
				if (info.getIsDowned() == 1) {
					Intent intent = new Intent(NewCardHistroyActivity.this,InfoChatActivity.class);
					intent.putExtra("to_user_id", info.getFid());
					intent.putExtra("to_user_name", info.getFname());
					intent.putExtra("to_user_type", info.getFtype());
					startActivity(intent);
					NewCardHistroyActivity.this.finish();
				}
			}
		});
	}
	
	private void initSize() {
		int width_head = ViewUtil.getHeadImgWidth(this);
		// Square avatar size, applied to every row's image in getView.
		mHeadParams = new RelativeLayout.LayoutParams(width_head,width_head);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			this.finish();
		} else if (v == mHeadRightBtn) {
			// The list is emptied only when the service reports the stored history was deleted, so
			// on failure the rows stay and a toast is shown.
			if (mServices.deleteNewCardHistroy()) {
				mList.clear();
				myAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "清除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void loadNewCardHistroy() {
		// Called from onResume, after onCreate has built the adapter, so the notify normally runs.
		mList = mServices.loadNewCardHistroy();
		if (myAdapter != null)
			myAdapter.notifyDataSetChanged();
		Ulog.i("kaqi","loadNewCardHistroy:"+mList.size());
	}
	
	public void addChatInfo(final ChatInfo info) {
		if (info != null) {
			// The entry is added on the UI thread because the adapter's list must only change
			// there; index 0 puts the newest card at the top.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mList.add(0,info);
					if (myAdapter != null)
						myAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private class NewCardHistroyAdapter extends BaseAdapter {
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
			// Rows reuse convertView and its ViewHolder, so every view whose state depends on the
			// item is set again on each call.
			final ChatInfo item = mList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.group_cardgroup_new_item, null);
				holder.headImage = (ImageView)convertView.findViewById(R.id.group_headimage_iv);
				holder.cardName = (TextView)convertView.findViewById(R.id.group_card_name_tv);
				holder.cardInfo = (TextView)convertView.findViewById(R.id.group_card_position_tv);
				holder.typeText = (TextView)convertView.findViewById(R.id.group_cardgroup_new_type);
				holder.acceptBtn = (Button)convertView.findViewById(R.id.group_cardgroup_accept_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// isDowned 0 means the request is still pending: show the accept button and hide the
			// status text; any other value swaps them.
			if (item.getIsDowned() == 0) {
				holder.acceptBtn.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.GONE);
			} else {
				holder.acceptBtn.setVisibility(View.GONE);
				holder.typeText.setVisibility(View.VISIBLE);
			}
			holder.cardName.setText(item.getFname());
			holder.cardInfo.setText(item.getMessage());
			if (item.getMtype().equals("msgAcceptFriend")) {
				holder.typeText.setText("已添加");
			}
			//图片加载
			String version = mApp.friendVersionMap.get(item.getFid());
			// A missing or empty avatar version falls back to "1"; the version goes into the query
			// string, so a new version gives a new URL for the same user image.
			if (version == null || version.equals("")) {
				version = "1";
			}
			String str_url = "http://files.example/"+FileUtil.getSeparatePath(item.getFid(), "user")+"s_user_"+item.getFid()+".jpg?v="+version;
			head_fb.display(holder.headImage,str_url,true);
			holder.headImage.setLayoutParams(mHeadParams);
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mApp, CardInfoActivity.class);
					intent.putExtra("uid", item.getFid());
					intent.putExtra("data_type", "get");
					startActivity(intent);
				}
			});
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The accept button does nothing when the card is from the signed-in user's
					// own uid.
					if (!item.getFid().equals(mApp.userinfo.getUid())) {		//防止真的加自己
						acceptFriend(item);
					}
				}
			});
			return convertView;
		}
		
		private final class ViewHolder {
			private ImageView headImage;
			private TextView cardName;
			private TextView cardInfo;
			private TextView typeText;
			private Button acceptBtn;
		}
	}
	
	private void acceptFriend(final ChatInfo item) {
		// The dialog stays up until one of the callbacks below finishes it after 500 ms.
		load_dialog.show();
		load_dialog.setText("正在添加");
		String suid = item.getFid();
		mFServices.acceptFriend(suid, new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {
			@Override
			public void onSuccess(ListFriendInfo t) {
				// Result 1 is success and -99 shows the logged-out message; any other result is
				// shown as "already friends" when the server message is that text, or as a general
				// failure otherwise.
				if (t.getResult() == 1) {
					load_dialog.setFinishSuccess("添加成功", 500);
				} else if (t.getResult() == -99) {
					load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
				} else {
					if (t.getMsg().equals("已经加过好友!")) {
						load_dialog.setFinishFailure("已经加过好友!", 500);
					} else {
						load_dialog.setFinishFailure("添加失败", 500);
					}
				}
				if (myAdapter == null)
					myAdapter = new NewCardHistroyAdapter();
				// The adapter is notified so the row re-reads isDowned, which doData changes on
				// this same ChatInfo object.
				myAdapter.notifyDataSetChanged();
			}
			
			@Override
			public ListFriendInfo doData(ListFriendInfo t) {
				// On success the message is marked accepted (isDowned 1) and isRead set to 0,
				// written back, and each friend in the response is saved before GroupFragment
				// reloads its local list and count.
				if (t.getResult() == 1) {
					item.setIsDowned(1);
					item.setIsRead(0);
					mServices.updateMessage(item);
					for (int i = 0; i < t.getData().size(); i++)
						mFServices.saveFriend(t.getData().get(i));
					if (GroupFragment.self != null)
						GroupFragment.self.getFriendListLocal();
					if (GroupFragment.self != null)
						GroupFragment.self.getNewFriendCount();
				} else {
					item.setIsRead(0);
					// An "already friends" reply is also treated as accepted so the accept button
					// disappears; the update is saved in both failure cases.
					if (t.getMsg().equals("已经加过好友!")) {
						item.setIsDowned(1);
						if (GroupFragment.self != null)
							GroupFragment.self.getNewFriendCount();
					}
					mServices.updateMessage(item);
				}
				return t;
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// A network failure leaves the stored message unchanged, so the accept button
				// stays available.
				load_dialog.setFinishFailure("添加失败,网络错误!", 500);
			}
		});
	}
}

/*
 * Lets the user write a greeting and send a friend request to the uid given in the "uid" extra.
 * The title's finish button sends the text through addFriend with change_cb. doData saves each
 * returned friend record and asks the main screen's group fragment to reload its local friend
 * list. onSuccess reports the outcome in the loading dialog and sets the activity result;
 * onFailure shows a no-network or send-failure message. dialogResult closes the screen when the
 * dialog reports state 1.
 */
package net.miralio.view.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import flexjson.JSONDeserializer;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.MainActivity;

public class GreetActivity extends BaseActivity implements View.OnClickListener ,LoadingDialog.OnLoadingDialogResultListener
{
	private static final String TAG = "GreetActivity";
	
	private MApplication mApp;
	
	private EditText content_edit;
	
	private LoadingDialog load_dialog;
	
	/** 好友服务类 */
	private FriendServices fservices;
	/** 好友id */
	private String str_uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_greet_layout);
		
		initView();
	}

	/** 初始化控件*/
	private void initView()
	{
		// back_btn, handle_btn and title_txt are fields inherited from BaseActivity.
		initTitle();
		mApp = (MApplication) getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		
		// Recipient of the friend request; it is null if the starter omitted the extra.
		str_uid = getIntent().getStringExtra("uid");
		content_edit = (EditText)findViewById(R.id.greet_content_edit);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}
	
	/** 初始化标题*/
	private void initTitle()
	{
		back_btn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView)findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		// The title's image button acts as the send button.
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.greet_title));
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.common_layout_backBtn:
				finish();
				break;
			case R.id.common_title_imageBtn:
				// The text is sent as typed, even when it is empty.
				String str_message = content_edit.getText().toString();
				load_dialog.show();
				load_dialog.setText("正在发送");
				fservices.addFriend(mApp, str_uid, str_message, change_cb);
				break;
		}
	}
	
	AjaxCallBack<ListFriendInfo> change_cb = new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class)
	{
		
		@Override
		public void onFailure(Throwable t, String strMsg)
		{
			super.onFailure(t, strMsg);
			//网络出错
			if(t instanceof UnknownHostException)
			{
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}
			else
			{
				load_dialog.setFinishFailure("发送失败!");
			}
		}
		
		@Override
		public ListFriendInfo doData(ListFriendInfo t)
		{
			try
			{
				// Saves each returned friend record. Any exception is swallowed, so super.doData
				// is still reached.
				if(t != null &&  t.getData().size() > 0)
				{
					for(int i = 0; i < t.getData().size(); i++)
					{
						fservices.saveFriend(t.getData().get(i));
					}
				}
				
				// Refreshes the main screen's friend list only while the main activity and its
				// group fragment exist.
				if(MainActivity.self != null && MainActivity.self.group_fragment != null)
				{
					MainActivity.self.group_fragment.getFriendListLocal();
				}
				
			}catch(Exception e)
			{
				
			}
			return super.doData(t);
		}
		
		@Override
		public void onSuccess(ListFriendInfo data)
		{
			// A result of 1 means the request was accepted.
			if (data.getResult() == 1)
			{
				load_dialog.setFinishSuccess("发送成功!");
				
				String msg = data.getMsg();
				// msg is parsed as a JSON object. A non-empty "add_ok" list sets the "result"
				// extra to true, otherwise false; both cases return RESULT_OK, so callers must
				// read the extra. A parse error is only printed and leaves the result unset.
				if(msg != null && !"".equals(msg))
				{
					Ulog.i(TAG,msg);
					try
					{
						List<String> add_ok_list = (List<String>) new JSONDeserializer<Map<String, Object>>().deserialize(msg).get("add_ok");
						if(add_ok_list != null && add_ok_list.size() > 0)
						{
							Intent intent = new Intent();
							intent.putExtra("result", true);
							GreetActivity.this.setResult(RESULT_OK,intent);
						}
						else
						{
							Intent intent = new Intent();
							intent.putExtra("result", false);
							GreetActivity.this.setResult(RESULT_OK,intent);
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
				}
			}
			else
			{
				load_dialog.setFinishFailure("发送失败!");
			}
			
			Ulog.i(TAG, data.getMsg());
			
		}
	};

	@Override
	public void dialogResult(int tag, int state)
	{
		// Only state 1 closes the screen; any other state leaves it open.
		if(state == 1)
		{
			finish();
		}
	}
}

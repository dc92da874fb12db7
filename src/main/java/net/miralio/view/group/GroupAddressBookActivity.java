package net.miralio.view.group;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ContactInfo;
import net.miralio.model.json.ListContactInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 通讯录:读手机联系人,Friend/checkContact 找出已注册的用户,可打招呼添加或短信邀请
 */
public class GroupAddressBookActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 一个联系人;uid 不为空表示已注册 */
	class Contact {
		String name, phone, uid;
		boolean is_friend;
	}

	private EditText search_edit;
	private ListView listview;
	private BookAdapter adapter;
	private LoadingDialog load_dialog;
	private FriendServices fservices;

	private List<Contact> list_all = new ArrayList<Contact>();
	private List<Contact> list_show = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_address_book_layout);
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText("通讯录");

		fservices = FriendServicesImpl.getInstance(mApp);
		load_dialog = new LoadingDialog(this);
		search_edit = (EditText) findViewById(R.id.group_address_search_edit);
		listview = (ListView) findViewById(R.id.group_adress_book_lv);
		adapter = new BookAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		search_edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		readContacts();
		filter("");
		if (list_all.size() > 0) {
			checkContact();
		}
	}

	/** 读手机联系人,号码只留数字,取后 11 位 */
	private void readContacts() {
		Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, Phone.DISPLAY_NAME);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			Contact contact = new Contact();
			contact.name = c.getString(0);
			contact.phone = String.valueOf(c.getString(1)).replaceAll("[^0-9]", "");
			if (contact.phone.length() > 11) {
				contact.phone = contact.phone.substring(contact.phone.length() - 11);
			}
			list_all.add(contact);
		}
		c.close();
	}

	private void checkContact() {
		List<ContactInfo> list = new ArrayList<ContactInfo>();
		for (Contact contact : list_all) {
			ContactInfo info = new ContactInfo();
			info.setPhone(contact.phone);
			list.add(info);
		}
		load_dialog.show();
		load_dialog.setText("正在匹配通讯录");
		fservices.checkContact(list, new AjaxCallBack<ListContactInfo>(ListContactInfo.class) {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				load_dialog.setFinishFailure(t instanceof UnknownHostException ? getResources().getString(
						R.string.common_nonet) : "匹配失败!");
			}

			@Override
			public ListContactInfo doData(ListContactInfo data) {
				// 已注册的号码标上 uid,并查本地是否已是好友
				if (data != null && data.getResult() == 1 && data.getData() != null) {
					for (ContactInfo info : data.getData()) {
						for (Contact contact : list_all) {
							if (contact.phone.equals(info.getPhone())) {
								contact.uid = info.getUid();
								contact.is_friend = fservices.getFriendByLocal(info.getUid()) != null;
							}
						}
					}
				}
				return super.doData(data);
			}

			@Override
			public void onSuccess(ListContactInfo data) {
				if (data.getResult() == 1) {
					load_dialog.dismiss();
				} else {
					load_dialog.setFinishFailure(data.getMsg());
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void filter(String str) {
		list_show.clear();
		for (Contact contact : list_all) {
			if (String.valueOf(contact.name).contains(str) || contact.phone.contains(str)) {
				list_show.add(contact);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_layout_backBtn) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Contact contact = list_show.get(position);
		if (contact.uid == null) {
			// 未注册:短信邀请
			SystemUtil.sendSystemMsg(this, contact.phone, "我在用圈乎交换名片,快来加我吧!");
		} else if (!contact.is_friend) {
			Intent intent = new Intent(this, GreetActivity.class);
			intent.putExtra("uid", contact.uid);
			startActivity(intent);
		}
	}

	class BookAdapter extends BaseAdapter {

		public int getCount() {
			return list_show.size();
		}

		public Object getItem(int position) {
			return list_show.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.group_address_book_item, null);
			}
			TextView name_txt = (TextView) convertView.findViewById(R.id.group_address_book_name_tv);
			TextView action_txt = (TextView) convertView.findViewById(R.id.group_address_book_action_tv);
			View add_img = convertView.findViewById(R.id.group_adress_book_add_image);
			Contact contact = list_show.get(position);
			name_txt.setText(contact.name);
			if (contact.uid == null) {
				action_txt.setText("邀请");
			} else {
				action_txt.setText(contact.is_friend ? "已添加" : "添加");
			}
			add_img.setVisibility(contact.uid != null && !contact.is_friend ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

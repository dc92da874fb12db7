package net.miralio.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.utils.DateUtil;
import net.miralio.view.diyview.XExpandableListView;
import net.miralio.view.group.CardGroupAddListActivity;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.group.GroupAddressBookActivity;
import net.miralio.view.group.NewCardHistroyActivity;
import net.miralio.view.group.RecommendActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.InfoChatInfoActivity;
import net.miralio.view.main.FriendListViewPager;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.SearchListViewPager;
import net.miralio.view.more.BlackListActivity;
import net.miralio.view.more.SettingActivity;
import net.miralio.view.more.SettingSafeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 43-49 and 76: the friends tab and its screens. */
public class FriendsJobsTest extends JobTest {

	static final String F = "http://api.friendapp.example/Friend/";

	MainActivity main;

	/** registers me and the named friends, logs me in and opens the contacts tab */
	List<Map<String, String>> start(String... friends) {
		String phone = newPhone();
		me = register(phone, "我自己", "123456");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String name : friends) {
			Map<String, String> f = register(newPhone(), name, "123456");
			post("http://api3.namecard.example/User/saveMyCard", "id", "1", "key", f.get("key"),
					"element[0]", "{\"field\":\"desc\",\"content\":\"" + name + "的名片\"}");
			befriend(f, me);
			list.add(f);
		}
		main = login(phone, "123456");
		click(main, R.id.main_middle_bottom_layout3);
		waitFor("contacts tab", () -> GroupFragment.self != null && GroupFragment.self.getView() != null);
		waitFor("friends", () -> friendNames().size() == friends.length);
		online();
		return list;
	}

	XExpandableListView groupList() {
		return (XExpandableListView) main.findViewById(R.id.group_exlistview);
	}

	/** the friend rows (third group) of the contacts list: their name text */
	List<String> friendNames() {
		XExpandableListView list = groupList();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.getChildrenCount(2); i++)
			names.add(((TextView) a.getChildView(2, i, false, null, list).findViewById(R.id.group_card_name_tv)).getText().toString());
		return names;
	}

	/** list position of child c of group g (after the pull-to-refresh and search box headers) */
	int flat(int g, int c) {
		return groupList().getFlatListPosition(XExpandableListView.getPackedPositionForChild(g, c));
	}

	/** a finger at height y on the view */
	static MotionEvent at(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, v.getWidth() / 2f, y, 0);
	}

	/** a new person asks me to be friends; the "new cards" row shows the badge */
	Map<String, String> asksMe(String name, String greeting) {
		Map<String, String> p = register(newPhone(), name, "123456");
		post(F + "addFriend", "id", me.get("uid"), "key", p.get("key"), "fuid", me.get("uid"), "comment", greeting);
		XExpandableListView list = groupList();
		waitFor("new card badge", () -> texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list)).equals("新名片 1"));
		return p;
	}

	NewCardHistroyActivity openNewCards() {
		groupList().performItemClick(null, flat(0, 1), 0);
		return next(NewCardHistroyActivity.class);
	}

	/** the view of page i of a card pager */
	static View page(FriendListViewPager pager, int i) {
		return ((FragmentPagerAdapter) pager.pager.getAdapter()).getItem(i).getView();
	}

	/** the phone's address book: three people (stand-in for the system contacts provider) */
	public static class PhoneContacts extends ContentProvider {
		static String[][] people;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			for (String[] p : people)
				c.addRow(p);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void job43_browseSearchJumpAndRefresh() {
		start("张三", "李四", "王五", "陈一", "刘二", "孙七", "周八", "吴九");
		assertEquals(List.of("陈一", "李四", "刘二", "孙七", "王五", "吴九", "张三", "周八"), friendNames());

		type(main, R.id.common_search_edit, "ls");
		waitFor("search by initials", () -> friendNames().equals(List.of("李四")));
		type(main, R.id.common_search_edit, "zhang");
		waitFor("search by pinyin", () -> friendNames().equals(List.of("张三")));
		type(main, R.id.common_search_edit, "王");
		waitFor("search by name", () -> friendNames().equals(List.of("王五")));
		type(main, R.id.common_search_edit, "");
		waitFor("all friends", () -> friendNames().size() == 8);

		// A–Z bar: "L" brings 李四 to the top
		View bar = main.findViewById(R.id.info_sidrbar);
		bar.dispatchTouchEvent(at(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 11.5f / 27));
		bar.dispatchTouchEvent(at(bar, MotionEvent.ACTION_UP, bar.getHeight() * 11.5f / 27));
		advance(100);
		assertEquals(flat(2, 1), groupList().getFirstVisiblePosition());

		// a friend added elsewhere shows after pull-to-refresh, with the refresh time
		befriend(register(newPhone(), "赵六", "123456"), me);
		XExpandableListView list = groupList();
		list.setSelection(0);
		advance(100);
		list.onTouchEvent(at(list, MotionEvent.ACTION_DOWN, 10));
		for (int y = 40; y <= 400; y += 40) {
			list.onTouchEvent(at(list, MotionEvent.ACTION_MOVE, y));
			advance(20);
		}
		list.onTouchEvent(at(list, MotionEvent.ACTION_UP, 400));
		waitFor("refreshed list", () -> friendNames().size() == 9 && friendNames().get(8).equals("赵六"));
		String time = app.setting_sp.getString(me.get("uid") + "_lastUpdateTime", "");
		assertEquals(DateUtil.formatTimeToString(time).toString(), ((TextView) list.findViewById(R.id.xlistview_header_time)).getText().toString());
	}

	@Test
	public void job44_friendCardPager() {
		List<Map<String, String>> f = start("李四", "王五");
		groupList().performItemClick(null, flat(2, 0), 0);
		FriendListViewPager pager = next(FriendListViewPager.class);
		assertEquals("李四的名片", ((TextView) page(pager, 0).findViewById(R.id.card_info_describe)).getText().toString());
		pager.pager.setCurrentItem(1);
		advance(1000);
		View p = page(pager, 1);
		assertEquals("王五的名片", ((TextView) p.findViewById(R.id.card_info_describe)).getText().toString());

		p.findViewById(R.id.card_info_bottom_layout_chat).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("王五", chat.getStringExtra("to_user_name"));
		p.findViewById(R.id.card_info_bottom_layout_phone).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel: " + f.get(1).get("cellphone"), dial.getDataString());

		p.findViewById(R.id.card_info_bottom_layout_favorites).performClick();
		waitForLoading("收藏成功");
		assertEquals(View.GONE, p.findViewById(R.id.card_info_bottom_layout_favorites).getVisibility());
		p.findViewById(R.id.card_info_bottom_layout_recommon).performClick();
		assertEquals(f.get(1).get("uid"), next(RecommendActivity.class).getIntent().getStringExtra("uid"));
	}

	@Test
	public void job45_deleteFriend() {
		List<Map<String, String>> f = start("李四", "王五");
		post("http://api3.chat.example/Chat/messageText", "id", "1", "key", f.get(0).get("key"), "tid", "user/" + me.get("uid"), "message", "在吗");
		ListView threads = (ListView) main.findViewById(R.id.info_fragment_listview);
		waitFor("chat thread", () -> rows(threads).contains("李四"));

		XExpandableListView list = groupList();
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat(2, 0), 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("从名片录删除李四,将同时删除与该联系人的聊天记录", ((TextView) confirm.findViewById(R.id.common_dialog_txt_tv)).getText());
		confirm.findViewById(R.id.common_dialog_sure_btn).performClick();
		waitForLoading("删除成功");
		assertEquals(List.of("王五"), friendNames());
		waitFor("thread gone", () -> !rows(threads).contains("李四"));
	}

	@Test
	public void job46_greetStrangerFromSearch() {
		start();
		String phone = newPhone();
		Map<String, String> wang = register(phone, "王五", "123456");
		click(main, R.id.main_middle_bottom_layout4);
		advance(1000);
		EditText search = (EditText) main.findViewById(R.id.search_fragment_search_edit);
		search.setText(phone);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView) main.findViewById(R.id.search_fragment_search_listview);
		waitFor("search result", () -> rows(results).contains("王五"));
		results.performItemClick(null, 0, 0);
		Activity card = next(SearchListViewPager.class);
		View hello = card.findViewById(R.id.card_info_bottom_layout_hello);
		waitFor("stranger bar", () -> hello.isShown());
		hello.performClick();
		GreetActivity greet = next(GreetActivity.class);
		assertEquals("打招呼", ((TextView) greet.findViewById(R.id.common_title_text)).getText().toString());
		type(greet, R.id.greet_content_edit, "我是你的同事");
		click(greet, R.id.common_title_imageBtn);
		waitForLoading("发送成功!");
		// 王五 gets the request
		assertTrue(post("http://api.contacts.example/Chat/getMessage", "id", "1", "key", wang.get("key")).get("data").toString()
				.contains("message=我是你的同事"));
	}

	@Test
	public void job47_acceptRequest() {
		start();
		asksMe("李四", "我是李四");
		NewCardHistroyActivity history = openNewCards();
		ListView lv = (ListView) history.findViewById(R.id.group_newcardhistroy_lv);
		assertEquals("李四 我是李四 接受|", rows(lv));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.group_cardgroup_accept_btn).performClick();
		waitForLoading("添加成功");
		assertEquals("李四 我是李四 已添加|", rows(lv));
		waitFor("friend in list", () -> friendNames().equals(List.of("李四")));

		click(history, R.id.common_title_imageBtn);
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void job47_acceptWhenAlreadyFriends() {
		start();
		Map<String, String> li = asksMe("李四", "我是李四");
		NewCardHistroyActivity history = openNewCards();
		// meanwhile my other phone added him
		post(F + "addFriend", "id", li.get("uid"), "key", app.userinfo.getKey(), "fuid", li.get("uid"), "comment", "");
		ListView lv = (ListView) history.findViewById(R.id.group_newcardhistroy_lv);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.group_cardgroup_accept_btn).performClick();
		waitForLoading("已经加过好友!");
	}

	@Test
	public void job48_liveFriendEvents() {
		start();
		Map<String, String> wang = register(newPhone(), "王五", "123456");
		// I asked 王五 earlier from another phone; he accepts now
		post(F + "addFriend", "id", wang.get("uid"), "key", app.userinfo.getKey(), "fuid", wang.get("uid"), "comment", "你好");
		post(F + "acceptFriend", "id", "1", "key", wang.get("key"), "fuid", me.get("uid"));
		waitFor("accepted friend in list", () -> friendNames().equals(List.of("王五")));

		asksMe("李四", "我是李四");
		NewCardHistroyActivity history = openNewCards();
		ListView lv = (ListView) history.findViewById(R.id.group_newcardhistroy_lv);
		Map<String, String> zhao = register(newPhone(), "赵六", "123456");
		post(F + "addFriend", "id", me.get("uid"), "key", zhao.get("key"), "fuid", me.get("uid"), "comment", "我是赵六");
		waitFor("live request row", () -> rows(lv).split("\\|").length == 2 && rows(lv).startsWith("赵六"));
	}

	@Test
	public void job49_blockFromChatDetails() {
		List<Map<String, String>> f = start("李四");
		post("http://api3.chat.example/Chat/messageText", "id", "1", "key", f.get(0).get("key"), "tid", "user/" + me.get("uid"), "message", "在吗");
		ListView threads = (ListView) main.findViewById(R.id.info_fragment_listview);
		waitFor("chat thread", () -> rows(threads).contains("李四"));

		groupList().performItemClick(null, flat(2, 0), 0);
		FriendListViewPager pager = next(FriendListViewPager.class);
		page(pager, 0).findViewById(R.id.card_info_bottom_layout_chat).performClick();
		Activity chat = next(InfoChatActivity.class);
		click(chat, R.id.common_title_imageBtn);
		Activity info = next(InfoChatInfoActivity.class);
		click(info, R.id.info_chatinfo_black_list);
		waitForLoading("修改成功");
		// back to the main screen
		pause(main);
		resume(main);
		waitFor("thread gone", () -> !rows(threads).contains("李四"));
		waitFor("left contacts", () -> friendNames().isEmpty());

		// left drawer → settings → privacy → blacklist
		ListView left = (ListView) main.findViewById(R.id.main_left_listview);
		left.performItemClick(null, 2, 0);
		Activity setting = next(SettingActivity.class);
		click(setting, R.id.setting_safe_layout);
		Activity safe = next(SettingSafeActivity.class);
		click(safe, R.id.setting_safe_black_layout);
		Activity black = next(BlackListActivity.class);
		assertTrue(rows((ListView) black.findViewById(R.id.black_list_listview)).contains("李四"));
	}

	@Test
	public void job76_matchPhoneContacts() {
		List<Map<String, String>> f = start("李四");
		String wangPhone = newPhone(), zhaoPhone = newPhone();
		Map<String, String> wang = register(wangPhone, "王五", "123456");
		PhoneContacts.people = new String[][] { { "李四", "+86 " + f.get(0).get("cellphone") }, { "王五", wangPhone }, { "赵六", zhaoPhone } };
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

		click(main, R.id.group_fragment_right_btn);
		Activity add = next(CardGroupAddListActivity.class);
		click(add, R.id.group_cardadd_popup_list);
		Activity book = next(GroupAddressBookActivity.class);
		ListView lv = (ListView) book.findViewById(R.id.group_adress_book_lv);
		waitFor("matched contacts", () -> rows(lv).equals("李四 已添加|王五 添加|赵六 邀请|"));

		lv.performItemClick(null, 1, 0);
		assertEquals(wang.get("uid"), next(GreetActivity.class).getIntent().getStringExtra("uid"));
		lv.performItemClick(null, 2, 0);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertTrue(sms.getDataString().endsWith(zhaoPhone));
	}
}

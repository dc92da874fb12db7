package net.miralio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.content.ClipboardManager;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.info.InfoDelChatMsgActivity;
import net.miralio.view.info.InfoSearchActivity;
import org.robolectric.shadows.ShadowDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.service.services.NotificationService;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.view.diyview.RejectDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 50-62 (one-to-one chat) and the live-message jobs of the MQTT issue (14, 58). */
public class ChatJobsTest extends JobTest {

	private static final String FRIEND = "http://api.friendapp.example/Friend/";
	private static final String CHAT = "http://api3.chat.example/Chat/";
	private static final String PW = "123456";
	private Map<String, String> me, li;

	/** 张三 (me) logged in on the phone and listening on user/<uid>; he asks 李四 to be friends and 李四 accepts. */
	private MainActivity meWithFriend() {
		me = register(newPhone(), "张三", PW);
		li = register(newPhone(), "李四", PW);
		MainActivity main = login(me.get("cellphone"), PW);
		online(main);
		post(FRIEND + "addFriend", "id", me.get("uid"), "key", me.get("key"), "fuid", li.get("uid"), "comment", "你好");
		post(FRIEND + "acceptFriend", "id", li.get("uid"), "key", li.get("key"), "fuid", me.get("uid"));
		waitFor("friends", () -> FriendServicesImpl.getInstance(app).getFrientListLocal().size() == 1);
		return main;
	}

	/** What JobTest's reset leaves of the last test: the application pointer it clears, the user read from the old database, the notification statics; and media for the raw sounds. */
	@Before
	public void forgetMore() {
		MApplication.self = app;
		app.userinfo = new UserServicesImpl(app).getMyUserInfo(app);
		NotificationService.lastActivity = null;
		NotificationService.notificationManager = null;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the app's raw sounds
	}

	/** Waits until the app's MQTT client hears its own topic: a probe no handler acts on goes out until it arrives. */
	private void online(MainActivity main) {
		String topic = "user/" + me.get("uid");
		try {
			MqttClient probe = new MqttClient("tcp://127.0.0.1:" + System.getProperty("stub.mqttPort"), "probe" + System.nanoTime(), null);
			probe.connect();
			long sent = 0;
			try {
				while (true) {
					for (Intent i : shadowOf(app).getBroadcastIntents())
						if ("net.miralio.frame.service.mqtt.MSGRECVD".equals(i.getAction()) && topic.equals(i.getStringExtra("topic")))
							return;
					if (System.currentTimeMillis() - sent > 500) {
						probe.publish(topic, "probe".getBytes(), 1, false);
						sent = System.currentTimeMillis();
					}
					waitFor("a tick", () -> true);
					sleep(50);
				}
			} finally {
				probe.disconnect();
				probe.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 李四 says text to me through the server. */
	private void liSays(String text) {
		Map<String, Object> r = post(CHAT + "messageText", "id", li.get("uid"), "key", li.get("key"), "tid", "user/" + me.get("uid"), "message", text);
		assertEquals(1.0, r.get("result"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView lv, int position, int id) {
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView chatList(InfoChatActivity chat) {
		return chat.findViewById(R.id.chat_msg_list_lv);
	}

	/** The chat's rows as a person reads them: a bubble's text, or the notice line. */
	private static List<String> rows(InfoChatActivity chat) {
		ListView lv = chatList(chat);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(R.id.group_chat_my) == null)
				continue;
			boolean bubble = row.findViewById(R.id.group_chat_my).getVisibility() == View.VISIBLE;
			out.add(((TextView) row.findViewById(bubble ? R.id.MessageText : R.id.chat_myself_time)).getText().toString().trim());
		}
		return out;
	}

	/** Row i of the chat as the list shows it (laid out, so it can anchor a popup). */
	private View shownRow(InfoChatActivity chat, int i) {
		ListView lv = chatList(chat);
		lv.setSelection(i + lv.getHeaderViewsCount());
		advance(200);
		return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
	}

	/** 李四 says text; I open the Messages tab and tap his thread. */
	private InfoChatActivity openThread(MainActivity main, String text) {
		click(main, R.id.main_middle_bottom_layout2);
		liSays(text);
		ListView list = main.findViewById(R.id.info_fragment_listview);
		// unread: 李四's acceptance and his message
		waitFor("thread row", () -> list.getAdapter().getCount() == 1 && "2".equals(rowText(list, 0, R.id.info_frament_unread_tv)));
		list.performItemClick(null, 0, 0);
		InfoChatActivity chat = next(InfoChatActivity.class);
		waitFor("chat", () -> rows(chat).contains(text));
		return chat;
	}

	private static void typeText(Activity a, String text) {
		EditText edit = a.findViewById(R.id.info_basechat_inputedit_et);
		edit.setText(text);
		edit.setSelection(text.length());
	}

	/** What 李四's phone pulls from the server. */
	@SuppressWarnings("unchecked")
	private List<String> liReceives() {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> m : (List<Map<String, Object>>) post(CHAT + "getMessage", "id", li.get("uid"), "key", li.get("key")).get("data"))
			out.add((String) m.get("message"));
		return out;
	}

	private static TextView dialogText() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_txt_tv);
	}

	private static void dialogSure() {
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_sure_btn).performClick();
	}

	/** Job 50: the Messages tab shows the thread with its unread count; tapping it opens the chat and clears the badge. */
	@Test
	public void openConversation() {
		MainActivity main = meWithFriend();
		InfoChatActivity chat = openThread(main, "在吗?");
		assertEquals("李四", text(chat, R.id.common_title_text));
		waitFor("badge cleared", () -> main.findViewById(R.id.main_sysInfo_count).getVisibility() != View.VISIBLE
				&& "信息".equals(text(main, R.id.info_fragment_title_text)));
	}

	/** Job 51: a text with a face goes out (a blank one does not); sent while offline it shows the fail icon and is sent again on tap. */
	@Test
	public void sendTextAndFace() {
		InfoChatActivity chat = openThread(meWithFriend(), "在吗?");
		typeText(chat, "   ");
		click(chat, R.id.info_chat_send_btn);
		List<String> before = rows(chat);
		assertEquals("在吗?", before.get(before.size() - 1));

		typeText(chat, "在");
		click(chat, R.id.info_basechat_more_btn);
		advance(500);
		((GridView) chat.findViewById(R.id.info_chat_bottom_more_gv)).performItemClick(null, 0, 0); // 表情
		advance(500);
		ViewPager faces = chat.findViewById(R.id.info_basechat_face_viewpaper);
		((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
		click(chat, R.id.info_chat_send_btn);
		waitFor("sent", () -> liReceives().contains("在[f_01]"));
		assertEquals(before.size() + 1, rows(chat).size());
		assertEquals("在[f_01]", rows(chat).get(before.size()));

		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // no network
		try {
			typeText(chat, "收到了吗");
			click(chat, R.id.info_chat_send_btn);
			waitFor("fail icon", () -> shownRow(chat, before.size() + 1).findViewById(R.id.message_failsend).getVisibility() == View.VISIBLE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		shownRow(chat, before.size() + 1).findViewById(R.id.message_failsend).performClick();
		assertEquals("是否重新发送?", dialogText().getText().toString());
		dialogSure();
		waitFor("sent again", () -> liReceives().contains("收到了吗"));
		waitFor("no fail icon", () -> shownRow(chat, before.size() + 1).findViewById(R.id.message_failsend).getVisibility() != View.VISIBLE);
	}

	/** Job 56: long-press a text bubble → copy puts it on the clipboard; delete takes it out of the chat. */
	@Test
	public void copyAndDeleteMessage() {
		InfoChatActivity chat = openThread(meWithFriend(), "会议改到三点");
		int at = rows(chat).indexOf("会议改到三点");
		shownRow(chat, at).findViewById(R.id.chat_my_content_layout).performLongClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.info_chat_item_menu2).performClick();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("会议改到三点", cm.getText().toString());
		shownRow(chat, at).findViewById(R.id.chat_my_content_layout).performLongClick();
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.info_chat_item_menu3).getVisibility()); // no forward
		menu.findViewById(R.id.info_chat_item_menu1).performClick();
		assertFalse(rows(chat).contains("会议改到三点"));
	}

	/** Job 59: 李四 has removed me; what I send comes back -100 and the chat adds the "发送好友验证" notice, which opens GreetActivity. */
	@Test
	public void chatWithNonFriend() {
		InfoChatActivity chat = openThread(meWithFriend(), "再见");
		post(FRIEND + "deleteFriend", "id", li.get("uid"), "key", li.get("key"), "fuid", me.get("uid"));
		typeText(chat, "为什么?");
		click(chat, R.id.info_chat_send_btn);
		String notice = "李四还不是你的好友，请先 发送好友验证";
		waitFor("notice", () -> rows(chat).contains(notice));
		View row = shownRow(chat, rows(chat).indexOf(notice));
		row.findViewById(R.id.chat_myself_time).performClick();
		Intent greet = shadowOf(chat).getNextStartedActivity();
		assertEquals(GreetActivity.class.getName(), greet.getComponent().getClassName());
		assertEquals(li.get("uid"), greet.getStringExtra("uid"));
	}

	/** Job 61: Messages tab menu → 搜索信息 → a keyword lists the matching message → tap opens its chat. */
	@Test
	public void searchMessages() {
		MainActivity main = meWithFriend();
		InfoChatActivity chat = openThread(main, "明天的合同带上");
		chat.finish();
		click(main, R.id.info_fragment_right_btn);
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.common_menu_listView)).performItemClick(null, 0, 0);
		InfoSearchActivity search = next(InfoSearchActivity.class);
		EditText key = search.findViewById(R.id.common_search_edit);
		key.setText("航班");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_record_nodata_txt).getVisibility());
		key.setText("合同");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.info_search_listview);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("明天的合同带上", rowText(results, 0, R.id.info_fragment_listitem_info));
		results.performItemClick(null, 0, 0);
		assertEquals("李四", next(InfoChatActivity.class).getIntent().getStringExtra("to_user_name"));
	}

	/** Job 62: Messages tab menu → 删除信息: nothing ticked → "请先选择需要删除的信息"; tick the thread → confirm → "删除成功". */
	@Test
	public void deleteConversations() {
		MainActivity main = meWithFriend();
		openThread(main, "晚安").finish();
		click(main, R.id.info_fragment_right_btn);
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.common_menu_listView)).performItemClick(null, 1, 1);
		InfoDelChatMsgActivity del = next(InfoDelChatMsgActivity.class);
		ListView lv = del.findViewById(R.id.info_del_msg_lv);
		waitFor("threads", () -> lv.getAdapter().getCount() == 1);
		click(del, R.id.common_title_imageBtn);
		waitForToast("请先选择需要删除的信息");
		lv.performItemClick(null, 0, 0);
		assertEquals("删除信息(1)", text(del, R.id.common_title_text));
		click(del, R.id.common_title_imageBtn);
		assertEquals("是否删除选中的会话?", dialogText().getText().toString());
		dialogSure();
		waitForToast("删除成功");
		assertEquals(0, lv.getAdapter().getCount());
		ListView threads = main.findViewById(R.id.info_fragment_listview);
		waitFor("Messages tab empty", () -> threads.getAdapter().getCount() == 0);
	}

	/** Job 58 (issue 4): 李四's message reaches the Messages list and unread count; with the app in background a notification too. */
	@Test
	public void receiveMessageLive() {
		MainActivity main = meWithFriend();
		click(main, R.id.main_middle_bottom_layout2);
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause"); // home pressed
		liSays("晚上一起吃饭");
		ListView list = main.findViewById(R.id.info_fragment_listview);
		// unread: 李四's acceptance and his message
		waitFor("thread row", () -> list.getAdapter().getCount() == 1 && "2".equals(text(main, R.id.main_sysInfo_count)));
		assertEquals("李四", rowText(list, 0, R.id.info_fragment_listitem_name));
		assertEquals("2", rowText(list, 0, R.id.info_frament_unread_tv));
		assertEquals("信息(2)", text(main, R.id.info_fragment_title_text));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		for (Notification x : shadowOf(nm).getAllNotifications())
			if ("消息提醒:您收到 1 条新消息".equals(String.valueOf(x.tickerText)))
				n = x;
		assertNotNull(n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	/** Job 14 (issue 4): the account logs in on another phone; this one is sent to RejectDialog. */
	@Test
	public void kickedByOtherDevice() {
		meWithFriend();
		post("http://api3.namecard.example/Index/login", "id", me.get("uid"), "account", me.get("cellphone"), "password", PW,
				"client_type", "iPhone", "client_version", "1.0", "deviceNo", "another-phone");
		waitFor("reject dialog", () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(RejectDialog.class.getName());
		});
		RejectDialog d = next(RejectDialog.class);
		assertEquals("该账号已经在另外一台iPhone设备上登录，请重新登录", text(d, R.id.reject_dialog_txt));
		assertEquals("", app.sp.getString("login_name", "x"));
	}
}

package net.miralio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.util.ReflectionHelpers;

/** Jobs 50-62 (one-to-one chat) and the live-message jobs of the MQTT issue (14, 58). */
public class ChatJobsTest extends JobTest {

	private static final String FRIEND = "http://api.friendapp.example/Friend/";
	private static final String CHAT = "http://api3.chat.example/Chat/";
	private static final String PW = "123456";
	private Map<String, String> me, li;

	/** 张三 (me), friend of 李四, logged in on the phone and listening on user/<uid>. */
	private MainActivity meWithFriend() {
		me = register(newPhone(), "张三", PW);
		li = register(newPhone(), "李四", PW);
		post(FRIEND + "addFriend", "id", li.get("uid"), "key", li.get("key"), "fuid", me.get("uid"), "comment", "你好");
		post(FRIEND + "acceptFriend", "id", me.get("uid"), "key", me.get("key"), "fuid", li.get("uid"));
		MainActivity main = login(me.get("cellphone"), PW);
		waitFor("friends", () -> FriendServicesImpl.getInstance(app).getFrientListLocal().size() == 1);
		online(main);
		return main;
	}

	/** What JobTest's reset leaves of the last test: the application pointer it clears, the user read from the old database, the notification statics. */
	@Before
	public void forgetMore() {
		MApplication.self = app;
		app.userinfo = new UserServicesImpl(app).getMyUserInfo(app);
		NotificationService.lastActivity = null;
		NotificationService.notificationManager = null;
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

	/** Job 58 (issue 4): 李四's message reaches the Messages list and unread count; with the app in background a notification too. */
	@Test
	public void receiveMessageLive() {
		MainActivity main = meWithFriend();
		click(main, R.id.main_middle_bottom_layout2);
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause"); // home pressed
		liSays("晚上一起吃饭");
		ListView list = main.findViewById(R.id.info_fragment_listview);
		try { waitFor("thread row", () -> list.getAdapter().getCount() == 1 && "1".equals(text(main, R.id.main_sysInfo_count))); } catch (AssertionError e) {
			System.out.println("DEBUG count=" + list.getAdapter().getCount() + " badge=" + text(main, R.id.main_sysInfo_count) + " threads=" + net.miralio.service.implement.GroupChatServeicesImpl.getInstance(app).getThreadNews().size() + " unread=" + net.miralio.service.implement.GroupChatServeicesImpl.getInstance(app).getMsgUnreadCount() + " frag=" + net.miralio.view.main.InfoFragment.self + " user=" + app.userinfo.getUid());
			throw e; }
		waitFor("thread row", () -> list.getAdapter().getCount() == 1 && "1".equals(text(main, R.id.main_sysInfo_count)));
		assertEquals("李四", rowText(list, 0, R.id.info_fragment_listitem_name));
		assertEquals("晚上一起吃饭", rowText(list, 0, R.id.info_fragment_listitem_info));
		assertEquals("1", rowText(list, 0, R.id.info_frament_unread_tv));
		assertEquals("信息(1)", text(main, R.id.info_fragment_title_text));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("消息提醒:您收到 1 条新消息", n.tickerText.toString());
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

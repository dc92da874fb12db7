package net.miralio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.ByteArrayOutputStream;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.baidu.mapapi.map.MapView;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.view.diyview.RejectDialog;
import net.miralio.view.group.CardFriendSelectActivity;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.InfoChatFragment;
import net.miralio.view.info.InfoChatInfoActivity;
import net.miralio.view.info.InfoCutImageActivity;
import net.miralio.view.info.InfoDelChatMsgActivity;
import net.miralio.view.info.InfoLookPhotoActivity;
import net.miralio.view.info.InfoSearchActivity;
import net.miralio.view.info.LocationMapActivity;
import net.miralio.view.info.MessageHistroyActivity;
import net.miralio.view.login.LoginOldActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.more.CardInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 50-62 (one-to-one chat) and the live-message jobs of the MQTT issue (14, 58). */
public class ChatJobsTest extends JobTest {

	private static final String FRIEND = "http://api.friendapp.example/Friend/";
	private static final String CHAT = "http://api3.chat.example/Chat/";
	private static final String PW = "123456";
	private Map<String, String> li;

	/** 张三 (me) logged in on the phone and listening on user/<uid>. */
	private MainActivity meOnline() {
		me = register(newPhone(), "张三", PW);
		li = register(newPhone(), "李四", PW);
		MainActivity main = login(me.get("cellphone"), PW);
		online();
		return main;
	}

	/** ... who, on the contacts tab, asks 李四 to be friends; 李四 accepts. */
	private MainActivity meWithFriend() {
		MainActivity main = meOnline();
		click(main, R.id.main_middle_bottom_layout3);
		advance(1000);
		befriend(li, 1);
		return main;
	}

	/** I ask other to be friends, other accepts; the contacts tab then lists n friends. */
	private void befriend(Map<String, String> other, int n) {
		befriend(me, other);
		waitFor("friends", () -> FriendServicesImpl.getInstance(app).getFrientListLocal().size() == n);
	}

	/** 李四 says text to me through the server. */
	private void liSays(String text) {
		Map<String, Object> r = post(CHAT + "messageText", "id", li.get("uid"), "key", li.get("key"), "tid", "user/" + me.get("uid"), "message", text);
		assertEquals(1.0, r.get("result"));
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
		return openThread(main, text, 2); // unread: 李四's acceptance and his message
	}

	private InfoChatActivity openThread(MainActivity main, String text, int unread) {
		click(main, R.id.main_middle_bottom_layout2);
		liSays(text);
		ListView list = main.findViewById(R.id.info_fragment_listview);
		waitFor("thread row", () -> list.getAdapter().getCount() > 0 && String.valueOf(unread).equals(rowText(list, rowIndex(list, R.id.info_fragment_listitem_name, "李四"), R.id.info_frament_unread_tv)));
		int row = rowIndex(list, R.id.info_fragment_listitem_name, "李四");
		list.performItemClick(null, row, row);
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
		more(chat, 0);
		advance(500);
		ViewPager faces = chat.findViewById(R.id.info_basechat_face_viewpaper);
		((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
		click(chat, R.id.info_chat_send_btn);
		waitFor("sent", () -> liReceives().contains("在[f_01]"));
		assertEquals(before.size() + 1, rows(chat).size());
		assertEquals("在[f_01]", rows(chat).get(before.size()));

		httpDown(() -> {
			typeText(chat, "收到了吗");
			click(chat, R.id.info_chat_send_btn);
			waitFor("fail icon", () -> shownRow(chat, before.size() + 1).findViewById(R.id.message_failsend).getVisibility() == View.VISIBLE);
		});
		shownRow(chat, before.size() + 1).findViewById(R.id.message_failsend).performClick();
		assertEquals("是否重新发送?", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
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

	/**
	 * Job 59: 李四 has removed me. After a pull on the contacts list the chat shows the banner "李四 还不是你的好友";
	 * what I send comes back -100 and the chat adds the "发送好友验证" notice, which opens GreetActivity.
	 */
	@Test
	public void chatWithNonFriend() {
		MainActivity main = meWithFriend();
		openThread(main, "再见").finish();
		post(FRIEND + "deleteFriend", "id", li.get("uid"), "key", li.get("key"), "fuid", me.get("uid"));
		click(main, R.id.main_middle_bottom_layout3);
		advance(1000);
		View contacts = main.findViewById(R.id.group_exlistview);
		touch(contacts, MotionEvent.ACTION_DOWN, 10); // pull down to refresh
		for (int y = 60; y <= 460; y += 50)
			touch(contacts, MotionEvent.ACTION_MOVE, y);
		touch(contacts, MotionEvent.ACTION_UP, 460);
		waitFor("contacts refreshed", () -> FriendServicesImpl.getInstance(app).getFrientListLocal().isEmpty());

		click(main, R.id.main_middle_bottom_layout2);
		advance(1000);
		ListView threads = main.findViewById(R.id.info_fragment_listview);
		int row = rowIndex(threads, R.id.info_fragment_listitem_name, "李四");
		threads.performItemClick(null, row, row);
		InfoChatActivity chat = next(InfoChatActivity.class);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.info_bastchat_isfriend_layout).getVisibility());
		assertEquals("李四 还不是你的好友", text(chat, R.id.info_bastchat_isfriend_tv));
		typeText(chat, "为什么?");
		click(chat, R.id.info_chat_send_btn);
		String notice = "李四还不是你的好友，请先 发送好友验证";
		waitFor("notice", () -> rows(chat).contains(notice));
		shownRow(chat, rows(chat).indexOf(notice)).findViewById(R.id.chat_myself_time).performClick();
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

	/**
	 * Job 62: Messages tab menu → 删除信息: nothing ticked → "请先选择需要删除的信息"; tick the thread → confirm → "删除成功".
	 * A long-press on a thread removes it too; with no threads left the menu says "暂无信息".
	 */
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
		assertEquals("是否删除选中的会话?", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForToast("删除成功");
		assertEquals(0, lv.getAdapter().getCount());
		ListView threads = main.findViewById(R.id.info_fragment_listview);
		waitFor("Messages tab empty", () -> threads.getAdapter().getCount() == 0);

		liSays("还在吗"); // a new thread, removed by a long-press on it
		waitFor("thread again", () -> threads.getAdapter().getCount() == 1);
		threads.getOnItemLongClickListener().onItemLongClick(threads, null, 0, 0);
		assertEquals("是否删除选中的会话?", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		waitFor("Messages tab empty", () -> threads.getAdapter().getCount() == 0);
		click(main, R.id.info_fragment_right_btn);
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.common_menu_listView)).performItemClick(null, 1, 1);
		waitForToast("暂无信息");
	}

	/** Opens the chat's "more" panel and taps item n (0 表情, 1 图片, 2 名片, 3 拍照, 4 位置). */
	private void more(InfoChatActivity chat, int n) {
		click(chat, R.id.info_basechat_more_btn);
		advance(500);
		((GridView) chat.findViewById(R.id.info_chat_bottom_more_gv)).performItemClick(null, n, n);
	}

	private static void touch(View v, int action) {
		touch(v, action, 10);
	}

	private static void touch(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Job 52: hold "talk" under a second → nothing sent; hold it over a second → a voice bubble with its seconds, which 李四 receives. */
	@Test
	public void sendVoice() throws Exception {
		InfoChatActivity chat = openThread(meWithFriend(), "方便说话吗?");
		int before = rows(chat).size();
		click(chat, R.id.info_basechat_voice_btn);
		advance(500);
		View talk = chat.findViewById(R.id.info_chat_record_void_btn);
		touch(talk, MotionEvent.ACTION_DOWN);
		waitFor("recording", () -> true);
		touch(talk, MotionEvent.ACTION_UP);
		waitFor("released", () -> true);
		advance(100);
		assertEquals(before, rows(chat).size());

		touch(talk, MotionEvent.ACTION_DOWN);
		waitFor("recording", () -> ReflectionHelpers.getField(ReflectionHelpers.getField(InfoChatFragment.self, "vTools"), "mRecorder") != null);
		MediaRecorder mic = ReflectionHelpers.getField(ReflectionHelpers.getField(InfoChatFragment.self, "vTools"), "mRecorder");
		try (FileOutputStream out = new FileOutputStream(shadowOf(mic).getOutputPath())) {
			out.write("#!AMR\n".getBytes()); // what the microphone recorded
		}
		sleep(1200);
		advance(1200);
		touch(talk, MotionEvent.ACTION_UP);
		waitFor("sent", () -> liReceives().contains("[语音]"));
		ListView lv = chatList(chat);
		View row = shownRow(chat, lv.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_voice_layout).getVisibility());
		assertEquals("1s", ((TextView) row.findViewById(R.id.chat_others_message_voice_size_left)).getText().toString());
	}

	/** 李四's phone uploads a file message (multipart, as the app's own upload does). */
	private void liSendsFile(String what, String field, String name, byte[] data, String... params) throws Exception {
		String b = "----chat" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(CHAT + what).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			String[] all = Arrays.copyOf(params, params.length + 6);
			System.arraycopy(new String[] { "id", li.get("uid"), "key", li.get("key"), "tid", "user/" + me.get("uid") }, 0, all, params.length, 6);
			for (int i = 0; i < all.length; i += 2)
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/** Job 52, the other side: 李四's voice plays by itself when it arrives (its unread dot goes); the proximity sensor switches speaker and earpiece. */
	@Test
	public void playReceivedVoice() throws Exception {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);
		InfoChatActivity chat = openThread(meWithFriend(), "听听这个");
		liSendsFile("messageAudio", "file", "hello.amr", "#!AMR\n".getBytes(), "second", "3");
		waitFor("voice bubble", () -> rows(chat).size() == 3);
		View row = shownRow(chat, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_voice_layout).getVisibility());
		assertEquals("3s", ((TextView) row.findViewById(R.id.chat_others_message_voice_size)).getText().toString());
		waitFor("played", () -> shownRow(chat, 2).findViewById(R.id.chat_others_message_voice_unread).getVisibility() != View.VISIBLE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).getMode());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build());
		assertEquals("扬声器模式", ShadowToast.getTextOfLatestToast());
	}

	/** Job 53: 图片 → the gallery hands back a photo → crop screen OK → an image bubble 李四 receives; tapping it opens the full-screen viewer. */
	@Test
	public void sendPicture() throws Exception {
		InfoChatActivity chat = openThread(meWithFriend(), "发张照片看看");
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/office.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		more(chat, 1);
		ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		Intent get = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
		InfoCutImageActivity cut = Robolectric.buildActivity(InfoCutImageActivity.class, crop.intent).setup().get();
		click(cut, R.id.common_title_imageBtn);
		shadowOf(chat).receiveResult(crop.intent, shadowOf(cut).getResultCode(), null);
		waitFor("sent", () -> liReceives().contains("[图片]"));
		ListView lv = chatList(chat);
		View row = shownRow(chat, lv.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_image_layout).getVisibility());
		row.findViewById(R.id.chat_my_content_layout).performClick();
		InfoLookPhotoActivity viewer = next(InfoLookPhotoActivity.class);
		waitFor("picture", () -> ((ImageView) viewer.findViewById(R.id.look_photo_layout_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, viewer.findViewById(R.id.look_photo_layout_failView).getVisibility());
	}

	/** Job 53, the other side: 李四's picture arrives; a tap downloads it, the next tap opens it full screen. */
	@Test
	public void openReceivedPicture() throws Exception {
		InfoChatActivity chat = openThread(meWithFriend(), "看图");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		liSendsFile("messageImage", "image", "site.jpg", jpeg.toByteArray());
		waitFor("image bubble", () -> rows(chat).size() == 3);
		assertEquals(View.VISIBLE, shownRow(chat, 2).findViewById(R.id.chat_image_layout).getVisibility());
		shownRow(chat, 2).findViewById(R.id.chat_my_content_layout).performClick();
		waitFor("downloaded", () -> {
			shownRow(chat, 2).findViewById(R.id.chat_my_content_layout).performClick();
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && InfoLookPhotoActivity.class.getName().equals(i.getComponent().getClassName());
		});
		InfoLookPhotoActivity viewer = next(InfoLookPhotoActivity.class);
		waitFor("picture", () -> ((ImageView) viewer.findViewById(R.id.look_photo_layout_image)).getDrawable() instanceof BitmapDrawable);
	}

	/** Job 54: 名片 → tick 王五 in the friend picker → a card bubble; 李四 gets the card; tapping the bubble opens 王五's card. */
	@Test
	public void sendCard() {
		MainActivity main = meWithFriend();
		Map<String, String> wang = register(newPhone(), "王五", PW);
		befriend(wang, 2);
		InfoChatActivity chat = openThread(main, "有做外贸的朋友吗?");
		more(chat, 2);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("sendCard", pick.intent.getStringExtra("type"));
		CardFriendSelectActivity select = Robolectric.buildActivity(CardFriendSelectActivity.class, pick.intent).setup().get();
		ListView friends = select.findViewById(R.id.friend_listview);
		int w = rowIndex(friends, R.id.recommend_listitem_name, "王五");
		friends.performItemClick(null, w, w);
		click(select, R.id.common_title_imageBtn);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		waitFor("sent", () -> liReceives().contains("分享了 王五 的名片"));
		ListView lv = chatList(chat);
		int last = lv.getAdapter().getCount() - 1;
		View row = shownRow(chat, last);
		assertEquals("我分享了 王五 的名片", ((TextView) row.findViewById(R.id.chat_map_address)).getText().toString());
		row.findViewById(R.id.chat_my_content_layout).performClick();
		Intent card = shadowOf(app).getNextStartedActivity();
		assertEquals(CardInfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(wang.get("uid"), card.getStringExtra("uid"));
	}

	private static int rowIndex(ListView lv, int id, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(rowText(lv, i, id)))
				return i;
		throw new AssertionError("no row " + text);
	}

	/** Job 55: 位置 → the map centres on my position → zoom out → OK → a location bubble with the address, its map at that zoom; tapping it shows the map, here as satellite view. */
	@Test
	public void sendLocation() {
		InfoChatActivity chat = openThread(meWithFriend(), "你在哪?");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		more(chat, 4);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class, pick.intent).setup().get();
		advance(500);
		click(map, R.id.btn4); // zoom out: 18 → 17
		click(map, R.id.common_title_imageBtn);
		assertTrue(map.isFinishing());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		waitFor("sent", () -> liReceives().contains("31.230400,121.473700"));
		ListView lv = chatList(chat);
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_map_layout).getVisibility());
		assertEquals("31.230400,121.473700", ((TextView) row.findViewById(R.id.chat_map_address)).getText().toString());
		assertEquals(17f, (float) ReflectionHelpers.getField(InfoChatFragment.self, "zoom"), 0f); // the static map is drawn at this zoom

		shownRow(chat, lv.getAdapter().getCount() - 1).findViewById(R.id.chat_my_content_layout).performClick();
		LocationMapActivity view = next(LocationMapActivity.class);
		assertEquals("121.4737,31.2304", view.getIntent().getStringExtra("loca")); // longitude, latitude
		assertEquals(View.INVISIBLE, view.findViewById(R.id.common_title_imageBtn).getVisibility());
		click(view, R.id.btn7);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.info_chat_item_menu2).performClick(); // 卫星云图
		assertTrue(((MapView) view.findViewById(R.id.mapView)).isSatellite());
	}

	/** Job 57: 李四 sent 12 messages: the chat shows the last 10, pulling at the top loads the older ones; chat details → 消息记录 pages by 10. */
	@Test
	public void scrollHistory() {
		MainActivity main = meWithFriend();
		for (int i = 1; i < 12; i++)
			liSays("第" + i + "条");
		InfoChatActivity chat = openThread(main, "第12条", 13);
		assertEquals(10, rows(chat).size()); // the server stamps whole seconds: which 10 of the same second is open

		ListView lv = chatList(chat);
		lv.setSelection(0);
		advance(100);
		AbsListView.OnScrollListener pull = ReflectionHelpers.getField(lv, "mOnScrollListener");
		pull.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the pull comes to rest at the top
		advance(1000);
		assertEquals(13, rows(chat).size());
		for (int i = 1; i <= 12; i++)
			assertTrue(rows(chat).contains("第" + i + "条"));

		click(chat, R.id.common_title_imageBtn);
		InfoChatInfoActivity details = next(InfoChatInfoActivity.class);
		click(details, R.id.info_chatinfo_message_histroy);
		MessageHistroyActivity history = next(MessageHistroyActivity.class);
		assertEquals("聊天记录", text(history, R.id.common_title_text));
		ListView page = history.findViewById(R.id.message_histroy_listview);
		assertEquals("2", text(history, R.id.message_history_layout_textView));
		assertEquals("2", text(history, R.id.message_history_layout_editText));
		assertEquals(10, page.getAdapter().getCount());
		click(history, R.id.message_history_layout_previousBtn);
		assertEquals("1", text(history, R.id.message_history_layout_editText));
		assertEquals(3, page.getAdapter().getCount());
		EditText go = history.findViewById(R.id.message_history_layout_editText);
		go.setText("2"); // the last page, typed in
		go.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(10, page.getAdapter().getCount());
	}

	/** Job 60: chat details of a person: auto-play voice toggles off; 清空聊天记录 empties the chat ("清空成功!"). */
	@Test
	public void chatDetails() {
		InfoChatActivity chat = openThread(meWithFriend(), "周末去爬山");
		click(chat, R.id.common_title_imageBtn);
		InfoChatInfoActivity details = next(InfoChatInfoActivity.class);
		View autoPlay = details.findViewById(R.id.info_chatinfo_play_auto);
		assertEquals(R.drawable.setting_on_icon, shadowOf(autoPlay.getBackground()).getCreatedFromResId());
		autoPlay.performClick();
		assertEquals(R.drawable.setting_off_icon, shadowOf(autoPlay.getBackground()).getCreatedFromResId());
		assertFalse(app.setting_sp.getBoolean(me.get("uid") + "_" + li.get("uid") + "_userPlayAuto", true));
		click(details, R.id.info_chatinfo_delete_rv);
		assertEquals("确定删除和李四的聊天记录吗？", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForToast("清空成功!");
		assertEquals(0, rows(chat).size());
	}

	/** Job 58: 李四's message reaches the Messages list and unread count, with a notification while the app is in background; in an open chat it shows at once. */
	@Test
	public void receiveMessageLive() {
		MainActivity main = meWithFriend();
		click(main, R.id.main_middle_bottom_layout2);
		pause(main); // home pressed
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

		list.performItemClick(null, 0, 0); // back in the app, into the chat; a new message shows at once
		InfoChatActivity chat = next(InfoChatActivity.class);
		liSays("七点楼下见");
		waitFor("live bubble", () -> rows(chat).contains("七点楼下见"));
	}

	/** Job 14: the account logs in on another phone; this one is sent to RejectDialog. */
	@Test
	public void kickedByOtherDevice() {
		meOnline();
		post("http://api3.namecard.example/Index/login", "id", me.get("uid"), "account", me.get("cellphone"), "password", PW,
				"client_type", "iPhone", "client_version", "1.0", "deviceNo", "another-phone");
		waitFor("reject dialog", () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(RejectDialog.class.getName());
		});
		RejectDialog d = next(RejectDialog.class);
		assertEquals("该账号已经在另外一台iPhone设备上登录，请重新登录", text(d, R.id.reject_dialog_txt));
		assertEquals("", app.sp.getString("login_name", "x"));
		click(d, R.id.reject_dialog_btn);
		next(LoginOldActivity.class);
	}
}

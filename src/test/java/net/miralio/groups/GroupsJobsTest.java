package net.miralio.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.InfoChatEditNameActivity;
import net.miralio.view.info.InfoChatInfoActivity;
import net.miralio.view.info.InfoCreateChatActivity;
import net.miralio.view.info.InfoGroupChatListActivity;
import net.miralio.view.info.InfoGroupMemberActivity;
import net.miralio.view.info.InfoMottoSetActivity;
import net.miralio.view.main.GMemberListViewPager;
import net.miralio.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 63-71: group chats, from the home tile "group chats" and the chat details screen. */
public class GroupsJobsTest extends JobTest {

	private static final String GROUP = "http://api.contacts.example/Group/";
	private static final String CHAT = "http://api3.chat.example/Chat/";
	private static final String PW = "123456";
	private Map<String, String> li, wang;
	private InfoGroupChatListActivity groupList;
	private InfoChatActivity chat;

	/** 张三 (me) with two friends 李四 and 王五, logged in on the phone. */
	private MainActivity meWithFriends() {
		me = register(newPhone(), "张三", PW);
		li = register(newPhone(), "李四", PW);
		wang = register(newPhone(), "王五", PW);
		befriend(me, li);
		befriend(me, wang);
		MainActivity main = login(me.get("cellphone"), PW);
		waitFor("friends", () -> FriendServicesImpl.getInstance(app).getFrientListLocal().size() == 2);
		online();
		return main;
	}

	/** a makes a group with the others on the server (a's own phone); returns its gid. */
	@SuppressWarnings("unchecked")
	private static String group(Map<String, String> a, Map<String, String>... others) {
		String uids = "";
		for (Map<String, String> o : others)
			uids += o.get("uid") + ",";
		Map<String, Object> r = post(GROUP + "createGroup", "id", a.get("uid"), "key", a.get("key"), "memberuids", uids);
		return ((List<Map<String, String>>) r.get("data")).get(0).get("gid");
	}

	private static void say(Map<String, String> a, String tid, String text) {
		post(CHAT + "messageText", "id", a.get("uid"), "key", a.get("key"), "tid", tid, "message", text);
	}

	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(null, position, position);
	}

	/** What row n of a list shows, as the adapter draws it. */
	private static View row(AdapterView<?> list, int n) {
		return list.getAdapter().getView(n, null, list);
	}

	private GridView grid(InfoChatInfoActivity info) {
		return info.findViewById(R.id.info_chatinfo_grid_gv);
	}

	/** home "group chats" → my groups. */
	private InfoGroupChatListActivity myGroups(MainActivity main) {
		click(main, R.id.main_fragment_party_layout);
		return next(InfoGroupChatListActivity.class);
	}

	/** my groups → the first group → its chat → chat details, members loaded. */
	private InfoChatInfoActivity details(MainActivity main) {
		groupList = myGroups(main);
		ListView groups = groupList.findViewById(R.id.info_group_chat_list_listview);
		waitFor("my groups", () -> groups.getAdapter().getCount() > 0);
		tap(groups, 0);
		InfoGroupMemberActivity members = next(InfoGroupMemberActivity.class);
		click(members, R.id.common_title_imageBtn);
		chat = next(InfoChatActivity.class);
		click(chat, R.id.common_title_imageBtn);
		InfoChatInfoActivity info = next(InfoChatInfoActivity.class);
		waitFor("members", () -> grid(info).getAdapter() != null && grid(info).getAdapter().getCount() > 2);
		return info;
	}

	private static String title(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.common_title_text);
	}

	@Test
	public void createGroupChat() {
		MainActivity main = meWithFriends();
		click(myGroups(main), R.id.common_title_imageBtn);
		InfoCreateChatActivity create = next(InfoCreateChatActivity.class);
		Button ok = create.findViewById(R.id.info_create_btn);
		assertFalse(ok.isEnabled());
		ListView friends = create.findViewById(R.id.info_createchat_listview);
		tap(friends, 1);
		tap(friends, 2);
		assertEquals("确定(2)", ok.getText().toString());
		ok.performClick();
		waitFor("group chat", () -> create.isFinishing());
		assertEquals("张三、李四、王五", title(next(InfoChatActivity.class)));
	}

	@Test
	public void turnOneToOneChatIntoGroup() {
		MainActivity main = meWithFriends();
		click(myGroups(main), R.id.common_title_imageBtn);
		InfoCreateChatActivity create = next(InfoCreateChatActivity.class);
		tap(create.findViewById(R.id.info_createchat_listview), 1);
		click(create, R.id.info_create_btn);
		chat = next(InfoChatActivity.class);
		assertEquals("李四", title(chat));
		click(chat, R.id.common_title_imageBtn);
		InfoChatInfoActivity info = next(InfoChatInfoActivity.class);
		tap(grid(info), 0);
		InfoCreateChatActivity add = next(InfoCreateChatActivity.class);
		ListView friends = add.findViewById(R.id.info_createchat_listview);
		assertEquals(1, friends.getAdapter().getCount() - 1);
		tap(friends, 1);
		click(add, R.id.info_create_btn);
		waitFor("group chat", () -> add.isFinishing());
		assertTrue(chat.isFinishing() && info.isFinishing());
		assertEquals("张三、王五、李四", title(next(InfoChatActivity.class)));
	}

	@Test
	public void browseMyGroups() {
		MainActivity main = meWithFriends();
		String gid = group(li, me, wang);
		waitFor("李四's group known", () -> GroupServicesImpl.getInstance(app).getGroupListLocal(gid) != null);
		runServices(); // the app's subscription to group/<gid>
		say(li, "group/" + gid, "大家好");
		say(li, "group/" + gid, "开会了");
		waitFor("messages in", () -> GroupChatServeicesImpl.getInstance(app).getChatInfoCount("group", gid) == 3);
		ListView groups = myGroups(main).findViewById(R.id.info_group_chat_list_listview);
		// unread: the notice "李四 邀请你加入了群聊" and the two messages
		waitFor("3 unread", () -> groups.getAdapter().getCount() == 1
				&& "3".equals(text(row(groups, 0), R.id.our_team_unread_tv)));
		assertEquals("李四、张三、王五", text(row(groups, 0), R.id.our_team_name));
		tap(groups, 0);
		InfoGroupMemberActivity members = next(InfoGroupMemberActivity.class);
		ListView list = members.findViewById(R.id.info_group_member_info_lv);
		waitFor("members", () -> list.getAdapter().getCount() == 3);
		assertEquals("李四、张三、王五(3)人", title(members));
		assertEquals("李四", text(row(list, 0), R.id.group_card_name_tv));
		tap(list, 1);
		GMemberListViewPager cards = next(GMemberListViewPager.class);
		assertEquals(1, cards.pager.getCurrentItem());
		waitFor("王五's card with the group", () -> cards.findViewById(R.id.card_info_group_name_txt) != null
				&& "李四、张三、王五".equals(text(cards.getWindow().getDecorView(), R.id.card_info_group_name_txt)));
		// my own page: publishing that the server refuses is a failure, and the button stays
		Button push = cards.findViewById(R.id.mycard_info_push_btn);
		String key = app.userinfo.getKey();
		app.userinfo.setKey("expired");
		push.performClick();
		waitForLoading("登录已过期,请重新登录");
		waitFor("failure closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("发布到榜上有名", push.getText().toString());
		app.userinfo.setKey(key);
		cards.finish();
		httpDown(() -> {
			tap(list, 0);
			GMemberListViewPager again = next(GMemberListViewPager.class);
			waitFor("李四's card with no network", () -> again.findViewById(R.id.card_info_group_name_txt) != null
					&& "李四、张三、王五".equals(text(again.getWindow().getDecorView(), R.id.card_info_group_name_txt)));
		});
		click(members, R.id.common_title_imageBtn);
		assertEquals("李四、张三、王五", title(next(InfoChatActivity.class)));
	}

	@Test
	public void addMembers() {
		MainActivity main = meWithFriends();
		group(me, li);
		InfoChatInfoActivity info = details(main);
		assertEquals(4, grid(info).getAdapter().getCount());
		tap(grid(info), 0);
		InfoCreateChatActivity add = next(InfoCreateChatActivity.class);
		ListView friends = add.findViewById(R.id.info_createchat_listview);
		tap(friends, 2);
		click(add, R.id.info_create_btn);
		assertTrue(add.isFinishing());
		shadowOf(info).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitForLoading("添加成功");
		waitFor("new member shown", () -> grid(info).getAdapter().getCount() == 5);
		assertEquals("王五", text(row(grid(info), 4), R.id.info_chatinfo_grid_people_name));
	}

	@Test
	public void removeMember() {
		MainActivity main = meWithFriends();
		group(me, li, wang);
		InfoChatInfoActivity info = details(main);
		tap(grid(info), 1);
		tap(grid(info), 2);
		assertEquals("不能移除自己", ShadowToast.getTextOfLatestToast());
		tap(grid(info), 3);
		waitFor("李四 removed", () -> grid(info).getAdapter().getCount() == 4);
		assertEquals("王五", text(row(grid(info), 3), R.id.info_chatinfo_grid_people_name));
	}

	@Test
	public void editGroup() {
		MainActivity main = meWithFriends();
		group(me, li);
		InfoChatInfoActivity info = details(main);
		click(info, R.id.info_chatinfo_setname_layout);
		InfoChatEditNameActivity name = next(InfoChatEditNameActivity.class);
		type(name, R.id.info_group_name_edit, "项目组");
		httpDown(() -> {
			click(name, R.id.common_title_imageBtn);
			waitForLoading("修改失败");
		});
		waitFor("failure closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		click(name, R.id.common_title_imageBtn); // tapped again, it is saved
		waitForLoading("修改成功");
		waitFor("name saved", () -> name.isFinishing());
		shadowOf(info).receiveResult(name.getIntent(), Activity.RESULT_OK, shadowOf(name).getResultIntent());
		assertEquals("项目组", text(info.getWindow().getDecorView(), R.id.info_group_name_tv));
		assertEquals("项目组", title(chat));
		assertEquals("项目组", GroupServicesImpl.getInstance(app).getGroupListLocal().get(0).getName());

		click(info, R.id.info_chatinfo_setposition_layout);
		InfoChatEditNameActivity position = next(InfoChatEditNameActivity.class);
		type(position, R.id.info_group_name_edit, "经理");
		click(position, R.id.common_title_imageBtn);
		waitFor("position saved", () -> position.isFinishing());
		shadowOf(info).receiveResult(position.getIntent(), Activity.RESULT_OK, shadowOf(position).getResultIntent());
		assertEquals("经理", text(info.getWindow().getDecorView(), R.id.info_group_position_tv));

		click(info, R.id.info_chatinfo_setmotto_layout);
		InfoMottoSetActivity motto = next(InfoMottoSetActivity.class);
		type(motto, R.id.info_group_name_edit, "天道酬勤");
		assertEquals("4/200", text(motto.getWindow().getDecorView(), R.id.info_motto_text_size));
		click(motto, R.id.common_title_imageBtn);
		waitFor("motto saved", () -> motto.isFinishing());
		shadowOf(info).receiveResult(motto.getIntent(), Activity.RESULT_OK, shadowOf(motto).getResultIntent());
		assertEquals("天道酬勤", text(info.getWindow().getDecorView(), R.id.info_group_motto_tv));
	}

	@Test
	public void mottoOver200IsRefused() {
		MainActivity main = meWithFriends();
		group(me, li);
		click(details(main), R.id.info_chatinfo_setmotto_layout);
		InfoMottoSetActivity motto = next(InfoMottoSetActivity.class);
		type(motto, R.id.info_group_name_edit, new String(new char[201]).replace('\0', '好'));
		click(motto, R.id.common_title_imageBtn);
		assertEquals("字数已超过200字，请重新填写！", ShadowToast.getTextOfLatestToast());
		assertFalse(motto.isFinishing());
	}

	@Test
	public void changeGroupAvatar() {
		MainActivity main = meWithFriends();
		String gid = group(me, li);
		InfoChatInfoActivity info = details(main);
		click(info, R.id.info_chatinfo_setlogo_layout);
		clickInDialog(R.id.input_info_dialog_photo);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForLoading("保存成功!");
		assertEquals("2", GroupServicesImpl.getInstance(app).getGroupListLocal(gid).getVersion());
	}

	@Test
	public void nonAdminCannotRename() {
		MainActivity main = meWithFriends();
		group(li, me);
		InfoChatInfoActivity info = details(main);
		assertEquals("no \"−\": only \"+\" and the two members", 3, grid(info).getAdapter().getCount());
		assertEquals("退出组织", ((Button) info.findViewById(R.id.info_baseinfo_exit_btn)).getText().toString());
		click(info, R.id.info_chatinfo_setname_layout);
		assertEquals("您不是群主，不能修改", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hideAndRejectGroup() {
		MainActivity main = meWithFriends();
		String gid = group(li, me);
		InfoChatInfoActivity info = details(main);
		click(info, R.id.info_chatinfo_shield_btn);
		waitForLoading("修改成功");
		assertEquals("0", GroupServicesImpl.getInstance(app).getGroupListLocal(gid).getIsvisible());
		click(info, R.id.info_chatinfo_rejected_btn);
		waitForLoading("修改成功");
		assertEquals("1", GroupServicesImpl.getInstance(app).getGroupListLocal(gid).getIsreject());
		GroupChatServeicesImpl chats = GroupChatServeicesImpl.getInstance(app);
		int shown = chats.getChatInfoCount("group", gid), notes = chats.getChatInfoCount("user", li.get("uid"));
		say(li, "group/" + gid, "有人吗");
		say(li, "user/" + me.get("uid"), "在吗");
		waitFor("李四's own message", () -> chats.getChatInfoCount("user", li.get("uid")) == notes + 1);
		assertEquals(shown, chats.getChatInfoCount("group", gid));
	}

	@Test
	public void dissolveGroup() {
		MainActivity main = meWithFriends();
		group(me, li);
		InfoChatInfoActivity info = details(main);
		Button exit = info.findViewById(R.id.info_baseinfo_exit_btn);
		assertEquals("退出并删除组织", exit.getText().toString());
		exit.performClick();
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForLoading("退出成功");
		assertTrue(chat.isFinishing());
		waitFor("details closed", () -> info.isFinishing());
		assertEquals(0, ((ListView) groupList.findViewById(R.id.info_group_chat_list_listview)).getAdapter().getCount());
	}

	@Test
	public void eventsFromOthers() {
		MainActivity main = meWithFriends();
		ListView groups = myGroups(main).findViewById(R.id.info_group_chat_list_listview);
		String gid = group(li, me);
		waitFor("added to 李四's group", () -> groups.getAdapter().getCount() == 1
				&& GroupServicesImpl.getInstance(app).getGroupMemberListByLocal(gid).size() == 2);
		post(GROUP + "addUser", "id", li.get("uid"), "key", li.get("key"), "gid", gid, "memberuids", wang.get("uid"));
		waitFor("王五 joined", () -> GroupServicesImpl.getInstance(app).getGroupMemberListByLocal(gid).size() == 3);
		tap(groups, 0);
		click(next(InfoGroupMemberActivity.class), R.id.common_title_imageBtn);
		chat = next(InfoChatActivity.class);
		String other = group(li, me); // its notice comes while this chat is open, and is kept
		waitFor("other group's notice", () -> GroupChatServeicesImpl.getInstance(app).getChatInfoCount("group", other) == 1
				&& GroupServicesImpl.getInstance(app).getGroupListLocal().size() == 2);
		post(GROUP + "closeGroup", "id", li.get("uid"), "key", li.get("key"), "gid", other);
		waitFor("other group gone", () -> GroupServicesImpl.getInstance(app).getGroupListLocal().size() == 1);
		post(GROUP + "updateGroup", "id", li.get("uid"), "key", li.get("key"), "gid", gid, "naturalName", "周末聚餐");
		waitFor("renamed", () -> "周末聚餐".equals(title(chat)));
		post(GROUP + "closeGroup", "id", li.get("uid"), "key", li.get("key"), "gid", gid);
		waitForLoading("群组已解散或你已退出，聊天已关闭");
		waitFor("chat closed", () -> chat.isFinishing());
		assertTrue(GroupServicesImpl.getInstance(app).getGroupListLocal().isEmpty());
	}
}

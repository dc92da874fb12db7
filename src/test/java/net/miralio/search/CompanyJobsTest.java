package net.miralio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.model.db.ChatInfo;
import net.miralio.view.com.WebViewActivity;
import net.miralio.view.group.BusinessCardActivity;
import net.miralio.view.group.BusinessCardInfoActivity;
import net.miralio.view.group.BusinessCardSearchActivity;
import net.miralio.view.group.CardFriendSelectActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.MessageHistroyActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.OurTeamActivity;
import net.miralio.view.main.OurTeamMemberActivity;
import net.miralio.view.main.ReportActivity;
import net.miralio.view.more.CardInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 82-87: enterprise (company) accounts and the built-in team account. */
public class CompanyJobsTest extends JobTest {

	private MainActivity contacts() {
		MainActivity main = signIn("关注者");
		click(main, R.id.main_middle_bottom_layout3);
		advance(500);
		return main;
	}

	/** Taps a fixed row of the contacts list (group 0: team, new cards, favorites; group 1: enterprise). */
	private static void contactRow(MainActivity main, int group, int child) {
		ExpandableListView ex = (ExpandableListView) main.findViewById(R.id.group_exlistview);
		ex.expandGroup(group);
		int flat = ex.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		ex.performItemClick(null, flat, 0);
	}

	private static List<String> tiles(Activity a) {
		List<String> names = new ArrayList<String>();
		ViewPager vp = (ViewPager) a.findViewById(R.id.group_business_card_viewpaper);
		for (int i = 0; i < vp.getChildCount(); i++) {
			GridView g = (GridView) vp.getChildAt(i);
			ListAdapter ad = g.getAdapter();
			for (int j = 0; ad != null && j < ad.getCount(); j++)
				names.add(((TextView) ad.getView(j, null, g).findViewById(R.id.group_business_card_name_tv)).getText().toString());
		}
		return names;
	}


	/** contacts → enterprise → search → the company's profile */
	private BusinessCardInfoActivity findCompany(MainActivity main, BusinessCardActivity[] grid, String name) {
		contactRow(main, 1, 0);
		grid[0] = next(BusinessCardActivity.class);
		waitForLoading("您还没有关注任何企业服务号!");
		click(grid[0], R.id.common_title_imageBtn);
		BusinessCardSearchActivity search = next(BusinessCardSearchActivity.class);
		ListView lv = (ListView) search.findViewById(R.id.group_bunsiness_card_search_lv);
		waitFor("hot list", () -> lv.getAdapter().getCount() > 2); // header, the built-in team account..., footer
		type(search, R.id.common_search_edit, name);
		click(search, R.id.group_business_seatch_btn);
		waitFor("company found", () -> lv.getAdapter().getCount() == 3); // header, row, footer
		assertEquals(name, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.group_business_search_name)).getText().toString());
		lv.performItemClick(null, 1, 1);
		return next(BusinessCardInfoActivity.class);
	}

	private static String newCompany(String name) {
		return (String) post("http://api.cardservice.example/debug/company", "name", name, "desc", name + "的简介").get("cid");
	}

	// 82. follow a company found by search → "关注成功", its tile shows; unfollow → "取消关注成功", tile gone
	@Test
	public void followAndUnfollow() {
		String name = "企业" + (System.nanoTime() % 100000);
		newCompany(name);
		MainActivity main = contacts();
		BusinessCardActivity[] grid = new BusinessCardActivity[1];
		BusinessCardInfoActivity info = findCompany(main, grid, name);
		assertEquals(name + "的简介", ((TextView) info.findViewById(R.id.business_info_position)).getText().toString());
		Button follow = (Button) info.findViewById(R.id.business_subcribe_btn);
		assertEquals("关注", follow.getText().toString());

		follow.performClick();
		waitForLoading("关注成功");
		assertEquals("取消关注", follow.getText().toString());
		waitFor("tile", () -> tiles(grid[0]).contains(name));

		follow.performClick();
		waitForLoading("取消关注成功");
		assertTrue(info.isFinishing());
		assertFalse(tiles(grid[0]).contains(name));
	}

	// 82, an empty keyword searches nothing: the hot list stays
	@Test
	public void searchWithEmptyKeyword() {
		MainActivity main = contacts();
		contactRow(main, 1, 0);
		BusinessCardActivity grid = next(BusinessCardActivity.class);
		click(grid, R.id.common_title_imageBtn);
		BusinessCardSearchActivity search = next(BusinessCardSearchActivity.class);
		click(search, R.id.group_business_seatch_btn);
		advance(500);
		assertEquals(View.VISIBLE, search.findViewById(R.id.group_business_search_tuijian_layout).getVisibility());
	}

	// 85. a followed company's profile: mute, message history, clear history, report
	@Test
	public void companyProfileActions() {
		String name = "企业" + (System.nanoTime() % 100000);
		String cid = newCompany(name);
		MainActivity main = contacts();
		BusinessCardInfoActivity info = findCompany(main, new BusinessCardActivity[1], name);
		click(info, R.id.business_subcribe_btn);
		waitForLoading("关注成功");

		String mute = app.userinfo.getUid() + "_" + cid + "_companySendAuto";
		click(info, R.id.business_send_setting);
		assertTrue(app.setting_sp.getBoolean(mute, false));
		click(info, R.id.business_send_setting);
		assertFalse(app.setting_sp.getBoolean(mute, true));

		click(info, R.id.business_message_histroy_layout);
		MessageHistroyActivity history = next(MessageHistroyActivity.class);
		assertEquals(cid, history.getIntent().getStringExtra("to_user_id"));
		assertEquals("company", history.getIntent().getStringExtra("to_user_type"));

		click(info, R.id.business_delete_layout);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.common_dialog_sure_btn).performClick();
		assertEquals("清空成功!", ShadowToast.getTextOfLatestToast());
		click(info, R.id.common_title_imageBtn);
		clickInDialog(R.id.businessinfo_more_clear_btn); // the menu's 清空 asks the same
		assertEquals("清空聊天记录", dialogText(R.id.common_dialog_sure_btn));

		click(info, R.id.common_title_imageBtn);
		clickInDialog(R.id.businessinfo_more_report_btn);
		ReportActivity report = next(ReportActivity.class);
		assertEquals(cid, report.getIntent().getStringExtra("uid"));
		assertEquals("company", report.getIntent().getStringExtra("type"));
	}

	// 86. contacts' first row: the built-in team account's company chat
	@Test
	public void teamAccountChat() {
		MainActivity main = contacts();
		contactRow(main, 0, 0);
		InfoChatActivity chat = next(InfoChatActivity.class);
		assertEquals("示例团队", ((TextView) chat.findViewById(R.id.common_title_text)).getText().toString());
		ViewPager pages = (ViewPager) chat.findViewById(R.id.info_business_chat_viewpager);
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		advance(500);
		assertEquals("示例团队", ((TextView) chat.findViewById(R.id.business_info_name)).getText().toString());
		assertEquals(View.GONE, chat.findViewById(R.id.business_subcribe_btn).getVisibility());
	}

	// 87. team list (OurTeamActivity: nothing in the app opens it) → team chat → title → member directory → a member's card
	@Test
	public void teamMembers() {
		Map<String, String> mate = register(newPhone(), "队友", "123456");
		MainActivity main = contacts();
		String team = "团队" + (System.nanoTime() % 100000);
		String tid = (String) post("http://api.cardservice.example/debug/team", "name", team,
				"uids", app.userinfo.getUid() + "," + mate.get("uid")).get("cid");
		OurTeamActivity teams = Robolectric.buildActivity(OurTeamActivity.class).setup().get();
		ListView lv = (ListView) teams.findViewById(R.id.out_team_list_listview);
		waitFor("teams", () -> lv.getAdapter().getCount() > 0);
		int row = 0;
		while (!team.equals(((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.our_team_name)).getText().toString()))
			row++;
		lv.performItemClick(null, row, row);
		InfoChatActivity chat = next(InfoChatActivity.class);
		assertEquals(team, ((TextView) chat.findViewById(R.id.common_title_text)).getText().toString());

		click(chat, R.id.common_title_imageBtn);
		OurTeamMemberActivity members = next(OurTeamMemberActivity.class);
		assertEquals(tid, members.getIntent().getStringExtra("tid"));
		ListView ml = (ListView) members.findViewById(R.id.team_member_info_lv);
		waitFor("members", () -> ml.getAdapter().getCount() == 2);
		int m = "队友".equals(((TextView) ml.getAdapter().getView(0, null, ml).findViewById(R.id.group_card_name_tv)).getText().toString()) ? 0 : 1;
		ml.performItemClick(null, m, m);
		CardInfoActivity card = next(CardInfoActivity.class);
		assertEquals(mate.get("uid"), card.getIntent().getStringExtra("uid"));
	}

	// 83. followed company's tile → its 3-page chat (micro-site, chat, profile); an article it sends → tap → web page;
	// a message typed in the chat goes to it
	@Test
	public void companyChat() {
		String name = "企业" + (System.nanoTime() % 100000);
		String cid = newCompany(name);
		MainActivity main = contacts();
		BusinessCardActivity[] grid = new BusinessCardActivity[1];
		BusinessCardInfoActivity info = findCompany(main, grid, name);
		click(info, R.id.business_subcribe_btn);
		waitFor("tile", () -> tiles(grid[0]).contains(name));
		GridView page = (GridView) ((ViewPager) grid[0].findViewById(R.id.group_business_card_viewpaper)).getChildAt(0);
		int tile = tiles(grid[0]).indexOf(name);
		page.performItemClick(null, tile, tile);
		InfoChatActivity chat = next(InfoChatActivity.class);
		assertEquals(3, ((ViewPager) chat.findViewById(R.id.info_business_chat_viewpager)).getAdapter().getCount());
		assertEquals("http://public.vendor.example/Vweb/index/cid/" + cid,
				shadowOf((WebView) chat.findViewById(R.id.common_web_view)).getLastLoadedUrl());

		String url = "http://www.example.org/news/" + cid;
		post("http://api.cardservice.example/debug/push", "cid", cid, "title", "新品发布", "desc", "简介", "url", url, "img", "");
		ListView lv = (ListView) chat.findViewById(R.id.chat_msg_list_lv);
		waitFor("article", () -> row(lv, "msgMedium") >= 0);
		View article = lv.getAdapter().getView(row(lv, "msgMedium"), null, lv);
		assertEquals("新品发布", ((TextView) article.findViewById(R.id.chat_company_message_title)).getText().toString());
		article.findViewById(R.id.chat_company_click_layout).performClick();
		WebViewActivity web = next(WebViewActivity.class);
		assertEquals(url, web.getIntent().getStringExtra("web_url"));

		type(chat, R.id.info_basechat_inputedit_et, "你好,我想了解产品");
		click(chat, R.id.info_chat_send_btn);
		waitFor("sent", () -> row(lv, "msgText") >= 0
				&& "你好,我想了解产品".equals(((ChatInfo) lv.getAdapter().getItem(row(lv, "msgText"))).getMessage()));
	}

	/** The last row of the chat list holding a message of that type, or -1. */
	private static int row(ListView lv, String mtype) {
		for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
			if (lv.getAdapter().getItem(i) instanceof ChatInfo && mtype.equals(((ChatInfo) lv.getAdapter().getItem(i)).getMtype()))
				return i;
		return -1;
	}

	// 84. a company's profile → share → pick a friend → "分享成功", the friend gets it; a card the friend shares with me →
	// my chat with him → tap → that company's profile
	@Test
	public void shareCompanyCard() {
		String name = "企业" + (System.nanoTime() % 100000);
		String cid = newCompany(name);
		String phone = newPhone();
		Map<String, String> me = register(phone, "分享者", "123456");
		Map<String, String> friend = register(newPhone(), "好友甲", "123456");
		post(FRIEND + "exchangeFriend", "id", me.get("uid"), "key", me.get("key"), "fuid", friend.get("uid"), "comment", "你好");
		post(FRIEND + "exchangeFriend", "id", friend.get("uid"), "key", friend.get("key"), "fuid", me.get("uid"), "comment", "你好");
		MainActivity main = login(phone, "123456");
		click(main, R.id.main_middle_bottom_layout3);
		BusinessCardInfoActivity info = findCompany(main, new BusinessCardActivity[1], name);

		click(info, R.id.common_title_imageBtn);
		clickInDialog(R.id.businessinfo_more_share_btn);
		Intent pick = shadowOf(info).peekNextStartedActivityForResult().intent;
		CardFriendSelectActivity select = next(CardFriendSelectActivity.class);
		ListView friends = (ListView) select.findViewById(R.id.friend_listview);
		waitFor("friend listed", () -> friends.getAdapter().getCount() > 0);
		friends.performItemClick(null, 0, 0);
		click(select, R.id.common_title_imageBtn);
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		waitForLoading("分享成功");
		String inbox = String.valueOf(post("http://api.contacts.example/Chat/getMessage", "id", friend.get("uid"), "key", friend.get("key")));
		assertTrue(inbox.contains("msgShareCompany") && inbox.contains(name));

		post("http://api3.chat.example/Chat/messageShareCard", "id", friend.get("uid"), "key", friend.get("key"),
				"shareuid", "company/" + cid, "tids", "user/" + me.get("uid"));
		click(main, R.id.main_middle_bottom_layout2);
		ListView threads = (ListView) main.findViewById(R.id.info_fragment_listview);
		int[] t = { -1 };
		waitFor("thread with the friend", () -> {
			for (int i = 0; i < threads.getAdapter().getCount(); i++) {
				View row = threads.getAdapter().getView(i, null, threads);
				if ("好友甲".equals(((TextView) row.findViewById(R.id.info_fragment_listitem_name)).getText().toString()))
					return (t[0] = i) >= 0;
			}
			return false;
		});
		threads.performItemClick(null, t[0], t[0]);
		InfoChatActivity chat = next(InfoChatActivity.class);
		ListView lv = (ListView) chat.findViewById(R.id.chat_msg_list_lv);
		waitFor("shared card in the chat", () -> row(lv, "msgShareCompany") >= 0);
		lv.getAdapter().getView(row(lv, "msgShareCompany"), null, lv).findViewById(R.id.chat_my_content_layout).performClick();
		BusinessCardInfoActivity profile = next(BusinessCardInfoActivity.class);
		assertEquals(cid, profile.getIntent().getStringExtra("cid"));
		assertEquals(name, ((TextView) profile.findViewById(R.id.business_info_name)).getText().toString());
	}

	private static final String FRIEND = "http://api.friendapp.example/Friend/";
}

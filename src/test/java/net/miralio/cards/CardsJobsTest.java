package net.miralio.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.utils.FileUtil;
import net.miralio.view.diyview.XExpandableListView;
import net.miralio.view.group.CardFavoritesActivity;
import net.miralio.view.group.CardFriendSelectActivity;
import net.miralio.view.group.CardGroupActivity;
import net.miralio.view.group.CardGroupAddEditActivity;
import net.miralio.view.group.CardGroupAddListActivity;
import net.miralio.view.group.CardGroupInfoActivity;
import net.miralio.view.group.CardInfoListActivity;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.group.RecommendActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.BusinessDetailActivity;
import net.miralio.view.main.ChangeCardActivity;
import net.miralio.view.main.GetBusinssOppActivity;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.MainRecommonActivity;
import net.miralio.view.main.MyQRCodeActivity;
import net.miralio.view.main.ReportActivity;
import net.miralio.view.main.SearchListViewPager;
import net.miralio.view.more.CardEditActivity;
import net.miralio.view.more.CardInfoActivity;
import net.miralio.view.more.MyCardInfoActivity;
import net.miralio.view.more.PictureCardActivity;
import net.miralio.view.more.SettingSafeActivity;
import net.miralio.view.more.TemplateActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-42: my card and other people's cards. */
public class CardsJobsTest extends JobTest {

	static final String U = "http://api3.namecard.example/";

	MainActivity main;
	Map<String, Map<String, String>> people = new HashMap<String, Map<String, String>>();

	/** registers me and logs me in from the launcher */
	void start() {
		main = signIn("李明");
	}

	/** registers me with a card saved earlier and logs me in */
	void start2() {
		String phone = newPhone();
		me = register(phone, "李明", "123456");
		seedCard(me);
		main = login(phone, "123456");
	}

	static void click(View parent, int id) {
		parent.findViewById(id).performClick();
	}

	static void click(View v) {
		v.performClick();
	}

	/** my card as an earlier save left it on the server: name, company, job, trade, desc, one phone */
	static void seedCard(Map<String, String> u) {
		String[][] els = { { "name", "姓名", u.get("name") }, { "company", "公司", "示例公司" }, { "job", "职位", "经理" },
				{ "handye", "行业", "互联网" }, { "desc", "描述", "做名片的人" }, { "phone", "手机", u.get("cellphone") } };
		String[] p = new String[4 + els.length * 2];
		p[0] = "id";
		p[1] = u.get("uid");
		p[2] = "key";
		p[3] = u.get("key");
		for (int i = 0; i < els.length; i++) {
			p[4 + i * 2] = "element[" + i + "]";
			p[5 + i * 2] = "{\"eid\":\"0\",\"uid\":\"" + u.get("uid") + "\",\"field\":\"" + els[i][0] + "\",\"prefix\":\""
					+ els[i][1] + "\",\"content\":\"" + els[i][2] + "\"}";
		}
		post(U + "User/saveMyCard", p);
	}

	/** the card elements the server holds for u, as "field=content" */
	@SuppressWarnings("unchecked")
	static String serverCard(Map<String, String> u) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> e : (List<Map<String, Object>>) post(U + "User/getMyCard", "id", u.get("uid"), "key", u.get("key")).get("data"))
			sb.append(e.get("field")).append('=').append(e.get("content")).append(';');
		return sb.toString();
	}

	/** the loading dialog (or other latest dialog) and its message */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	void waitClosed() {
		Dialog d = dialog();
		waitFor("dialog closed", () -> !d.isShowing());
	}

	/** taps row pos of a list or grid as a finger would (the view its adapter draws) */
	static void tapRow(AbsListView list, int pos) {
		Adapter a = list.getAdapter();
		list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
	}

	static void longPressRow(AbsListView list, int pos) {
		Adapter a = list.getAdapter();
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, a.getView(pos, null, list), pos, a.getItemId(pos));
	}

	/** the activity a screen started for a result (camera, crop, picker), taken off both started lists */
	Intent forResult(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(app).getNextStartedActivity();
		return i;
	}

	/** the device hands back a picture: the camera answers OK, the crop answers with the file or the bitmap */
	void device(Activity a, Intent data) {
		shadowOf(a).receiveResult(forResult(a), Activity.RESULT_OK, data);
	}

	static Intent cropped() {
		return new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
	}

	/** HTTP status of a file on the stub's file host */
	static int fileStatus(String name) {
		try {
			return ((HttpURLConnection) new URL("http://file.example/" + name).openConnection()).getResponseCode();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** a small JPEG where the camera or the crop would write it */
	static void photo(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** CardEditActivity once its card is loaded and the loading dialog closed */
	CardEditActivity openEdit(Activity from, int tile) {
		click(from, tile);
		CardEditActivity edit = next(CardEditActivity.class);
		waitForLoading("获取数据成功");
		waitClosed();
		return edit;
	}

	/** the row views of one section (phone, e-mail, ...) of the card editor */
	static ViewGroup section(Activity edit, int id) {
		return (ViewGroup) edit.findViewById(id);
	}

	static TextView rowEdit(ViewGroup section, int i) {
		return (TextView) section.getChildAt(i).findViewById(R.id.card_edit_item_content_edit);
	}

	// 27
	@Test
	public void createMyCardFirstTime() {
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_warn_txt).getVisibility());
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		type(edit, R.id.card_edit_name_edit, "李明");
		type(edit, R.id.card_edit_company_edit, "示例公司");
		type(edit, R.id.card_edit_job_edit, "经理");
		click(edit, R.id.card_edit_trade_layout);
		tapRow((AbsListView) dialog().findViewById(R.id.card_edit_tag_listview), 1);
		assertEquals("互联网", ((TextView) edit.findViewById(R.id.card_edit_trade_txt)).getText().toString());
		type(edit, R.id.card_edit_desc_edit, "做名片的人");
		ViewGroup phones = section(edit, R.id.card_edit_phone_layout);
		rowEdit(phones, 0).setText(me.get("cellphone"));
		assertEquals(2, phones.getChildCount());
		click(edit, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		waitFor("editor closed", edit::isFinishing);
		assertEquals("1", app.userinfo.getIscreatecard());
		assertEquals(View.GONE, main.findViewById(R.id.main_fragment_warn_txt).getVisibility());
		assertTrue(serverCard(me).contains("phone=" + me.get("cellphone")));
	}
	// 28
	@Test
	public void editMyCard() {
		start2();
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		ViewGroup phones = section(edit, R.id.card_edit_phone_layout);
		// label the phone with a tag of my own
		click(phones.getChildAt(0), R.id.card_edit_item_select_txt);
		AbsListView tags = (AbsListView) dialog().findViewById(R.id.card_edit_tag_listview);
		tapRow(tags, tags.getAdapter().getCount() - 1);
		((TextView) dialog().findViewById(R.id.card_edit_add_tag_dialog_edit)).setText("私人");
		clickInDialog(R.id.card_edit_add_tag_dialog_sure);
		assertEquals("私人", ((TextView) phones.getChildAt(0).findViewById(R.id.card_edit_item_select_txt)).getText().toString());
		// a second trade
		click(edit, R.id.card_edit_trade_layout);
		tapRow((AbsListView) dialog().findViewById(R.id.card_edit_tag_listview), 2);
		assertEquals("互联网,通信", ((TextView) edit.findViewById(R.id.card_edit_trade_txt)).getText().toString());
		// "more": an e-mail and a website section
		click(edit, R.id.card_edit_more_btn);
		tapRow((AbsListView) dialog().findViewById(R.id.card_edit_tag_listview), 0);
		click(edit, R.id.card_edit_more_btn);
		tapRow((AbsListView) dialog().findViewById(R.id.card_edit_tag_listview), 0);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.card_edit_email_flayout).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.card_edit_url_flayout).getVisibility());
		ViewGroup mails = section(edit, R.id.card_edit_email_layout), urls = section(edit, R.id.card_edit_url_layout);
		rowEdit(mails, 0).setText("li@example.com");
		rowEdit(urls, 0).setText("www.li.example");
		assertEquals(2, urls.getChildCount());
		click(urls.getChildAt(0), R.id.card_edit_item_delete_ibtn);
		assertEquals(1, urls.getChildCount());
		// the address: province, city, area, then the street
		ViewGroup addresses = section(edit, R.id.card_edit_address_layout);
		click(addresses.getChildAt(0), R.id.card_edit_item_content_txt);
		AbsListView grid = (AbsListView) dialog().findViewById(R.id.card_edit_address_dialog_gridview);
		assertEquals("北京市|广东省|浙江省|", rows(grid));
		tapRow(grid, 1);
		assertEquals("广州市|深圳市|", rows(grid));
		tapRow(grid, 1);
		tapRow(grid, 0);
		((TextView) dialog().findViewById(R.id.card_edit_address_dialog_edit)).setText("科技园1号");
		clickInDialog(R.id.card_edit_address_dialog_btn);
		assertEquals("广东省深圳市南山区科技园1号",
				((TextView) addresses.getChildAt(0).findViewById(R.id.card_edit_item_content_txt)).getText().toString());
		click(edit, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		String card = serverCard(me);
		assertTrue(card, card.contains("email=li@example.com;") && card.contains("address=广东省深圳市南山区科技园1号;")
				&& card.contains("handye=互联网,通信;") && !card.contains("website"));
	}

	// 28: what the editor refuses, and leaving with changes
	@Test
	public void editMyCardMistakes() {
		start2();
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		type(edit, R.id.card_edit_job_edit, "");
		click(edit, R.id.common_title_imageBtn);
		assertEquals("职位不能为空", ((TextView) edit.findViewById(R.id.card_edit_fix_warn_txt)).getText().toString());
		type(edit, R.id.card_edit_job_edit, "总监");
		rowEdit(section(edit, R.id.card_edit_phone_layout), 0).setText("电话号");
		click(edit, R.id.common_title_imageBtn);
		TextView warn = (TextView) edit.findViewById(R.id.card_edit_phone_warn_txt);
		assertEquals(View.VISIBLE, warn.getVisibility());
		assertEquals("手机号码格式不对", warn.getText().toString());
		click(edit, R.id.common_layout_backBtn);
		assertEquals("确定放弃本次修改?", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		assertTrue(edit.isFinishing());
		assertTrue(serverCard(me).contains("job=经理;"));
	}

	// 29
	@Test
	public void setLogoFromCamera() {
		start2();
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		click(edit, R.id.card_edit_head_layout);
		clickInDialog(R.id.input_info_dialog_ptack);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());
		device(edit, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());
		device(edit, cropped());
		assertTrue(((ImageView) edit.findViewById(R.id.card_edit_head_img)).getDrawable() instanceof BitmapDrawable);
		assertEquals(404, fileStatus("m_user_" + me.get("uid") + ".jpg"));
		click(edit, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		assertEquals(200, fileStatus("m_user_" + me.get("uid") + ".jpg"));
	}

	// 30
	@Test
	public void photographCardFrontAndBack() {
		start2();
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		String dir = FileUtil.getCardImgDirPath(me.get("uid"));
		click(edit, R.id.card_edit_takep_layout);
		clickInDialog(R.id.input_info_dialog_ptack);
		photo(dir + "/card_0000_bg.temp.card");
		device(edit, null);
		device(edit, null);
		PictureCardActivity pic = next(PictureCardActivity.class);
		click(pic, R.id.picture_card_tack_ibtn);
		photo(dir + "/card_0000_bg.card");
		device(pic, null);
		device(pic, null);
		click(pic, R.id.common_title_imageBtn);
		assertEquals("请拍摄完整名片正反面!", ShadowToast.getTextOfLatestToast());
		click(pic, R.id.picture_card_txt2);
		click(pic, R.id.picture_card_tack_ibtn);
		photo(dir + "/card_0000_bbg.temp.card");
		device(pic, null);
		device(pic, null);
		click(pic, R.id.common_title_imageBtn);
		assertTrue(pic.isFinishing());
		shadowOf(edit).receiveResult(new Intent(edit, PictureCardActivity.class), Activity.RESULT_OK, null);
		click(edit, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		assertEquals(200, fileStatus("user_card_" + me.get("uid") + ".jpg"));
		assertEquals(200, fileStatus("user_card_back_" + me.get("uid") + ".jpg"));
	}
	// 31: the editor's template screen lists the server's templates of a tag; with nothing chosen it says so;
	// the one chosen is saved with my card
	@Test
	public void pickTemplate() throws Exception {
		String tid = (String) new Gson().fromJson(new String(new URL(U + "debug/template?type=hot&name=" + URLEncoder.encode("蓝色", "UTF-8")).openStream().readAllBytes(), "UTF-8"), Map.class).get("tid");
		start2();
		CardEditActivity edit = openEdit(main, R.id.main_fragment_edit_layout);
		click(edit, R.id.card_edit_template_layout);
		TemplateActivity t = next(TemplateActivity.class);
		click(t, R.id.common_title_imageBtn);
		assertEquals("请选择名片模板", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) t.findViewById(R.id.template_viewitem_gridview);
		waitFor("templates", () -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		click(t, R.id.common_title_imageBtn);
		assertEquals(tid, shadowOf(t).getResultIntent().getStringExtra("tid"));
		shadowOf(edit).receiveResult(new Intent(edit, TemplateActivity.class), Activity.RESULT_OK, shadowOf(t).getResultIntent());
		click(edit, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		assertEquals(tid, app.userinfo.getTemplateid());
	}

	/** my card from the drawer head: MyCardInfoActivity (I have a card) */
	MyCardInfoActivity openMyCard() {
		click(main, R.id.main_left_head_img);
		return next(MyCardInfoActivity.class);
	}

	/** the title menu of my card, then one of its rows */
	void menu(MyCardInfoActivity my, int row) {
		click(my, R.id.common_title_imageBtn);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(row).performClick();
	}

	// 32
	@Test
	public void viewMyCard() {
		start2();
		MyCardInfoActivity my = openMyCard();
		assertEquals("我的名片", ((TextView) my.findViewById(R.id.common_title_text)).getText().toString());
		assertEquals("做名片的人", ((TextView) my.findViewById(R.id.mycard_info_describe)).getText().toString());
		click(my, R.id.mycard_info_card_img);
		assertEquals(View.VISIBLE, my.findViewById(R.id.mycard_info_card_img2).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.mycard_info_card_img).getVisibility());
		menu(my, R.id.mycard_info_popup_rqcode);
		next(MyQRCodeActivity.class);
		menu(my, R.id.mycard_info_popup_change);
		next(ChangeCardActivity.class);
		menu(my, R.id.mycard_info_popup_edit);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(CardEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("my", edit.getStringExtra("type"));
	}

	// 33
	@Test
	public void shareMyCard() {
		start2();
		MyCardInfoActivity my = openMyCard();
		menu(my, R.id.mycard_info_popup_share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("这是我的名片，圈乎号：" + me.get("account"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** the uids on the recommended board */
	@SuppressWarnings("unchecked")
	static String board() {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> u : (List<Map<String, Object>>) post(U + "Index/getIndexUser", "id", "0").get("data"))
			sb.append(u.get("uid")).append(',');
		return "," + sb;
	}

	// 34
	@Test
	public void publishAndRemoveMyCard() {
		start2();
		MyCardInfoActivity my = openMyCard();
		Button push = (Button) my.findViewById(R.id.mycard_info_push_btn);
		assertEquals("发布到榜上有名", push.getText().toString());
		push.performClick();
		waitForLoading("发布成功");
		waitClosed();
		assertEquals("从榜上有名移除", push.getText().toString());
		assertTrue(board().contains("," + me.get("uid") + ","));
		push.performClick();
		waitForLoading("移除成功");
		waitClosed();
		assertEquals("发布到榜上有名", push.getText().toString());
		assertFalse(board().contains("," + me.get("uid") + ","));

		// the server refuses, or there is no network: a failure, and the button stays
		String key = app.userinfo.getKey();
		app.userinfo.setKey("expired");
		push.performClick();
		waitForLoading("登录已过期,请重新登录");
		waitClosed();
		assertEquals("发布到榜上有名", push.getText().toString());
		app.userinfo.setKey(key);
		httpDown(() -> {
			push.performClick();
			waitForLoading("发布失败");
			waitClosed();
		});
		assertEquals("发布到榜上有名", push.getText().toString());
	}

	// 34: privacy "strangers may see my card" off
	@Test
	public void publishWithPrivacyOff() {
		String phone = newPhone();
		me = register(phone, "李明", "123456");
		seedCard(me);
		post(U + "User/saveSetting", "id", me.get("uid"), "key", me.get("key"), "isautoaccept", "0", "isautofriend", "1",
				"isnearvisible", "1", "iscanbelook", "0", "iscanbesearch", "1", "iscanmdevice", "1");
		main = login(phone, "123456");
		MyCardInfoActivity my = openMyCard();
		click(my, R.id.mycard_info_push_btn);
		assertEquals("你的隐私设置已关闭，请到设置打开‘允许陌生人查看我的名片’?",
				dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		next(SettingSafeActivity.class);
		assertFalse(board().contains("," + me.get("uid") + ","));
	}

	/** a person who has a card and put it on the board */
	Map<String, String> pushed(String name) {
		Map<String, String> u = register(newPhone(), name, "123456");
		people.put(name, u);
		seedCard(u);
		post("http://api.cardservice.example/System/pushMyCard", "id", u.get("uid"), "key", u.get("key"));
		return u;
	}

	// 35
	@Test
	public void browseRecommendedCards() {
		start2();
		String[] names = { "甲", "乙", "丙", "丁", "戊", "己" };
		Map<String, String> last = null;
		for (String n : names)
			last = pushed(n);
		click(main, R.id.main_fragment_recommon_layout);
		MainRecommonActivity rec = next(MainRecommonActivity.class);
		AbsListView grid = (AbsListView) rec.findViewById(R.id.main_cardgrid_gridview);
		waitFor("board", () -> grid.getAdapter().getCount() > 0);
		// the newest four on the banner, the rest (with earlier tests' cards) in the grid
		assertTrue(rows(grid), rows(grid).startsWith("乙|甲|"));
		((ViewGroup) rec.findViewById(R.id.slidingLayout)).getChildAt(0).performClick();
		Intent card = shadowOf(app).getNextStartedActivity();
		assertEquals(CardInfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(last.get("uid"), card.getStringExtra("uid"));
		tapRow(grid, 1);
		SearchListViewPager pager = next(SearchListViewPager.class);
		assertEquals(1, pager.getIntent().getIntExtra("index", -1));
	}

	/** registers me (and my friends), logs me in, waits for my friends in the contacts tab */
	void startWithFriends(String... friends) {
		String phone = newPhone();
		me = register(phone, "李明", "123456");
		seedCard(me);
		for (String f : friends)
			befriend(pushed(f), me);
		main = login(phone, "123456");
		click(main, R.id.main_middle_bottom_layout3);
		waitFor("contacts", () -> GroupFragment.self != null && GroupFragment.self.getView() != null
				&& groupList().getExpandableListAdapter().getChildrenCount(2) == friends.length);
	}

	XExpandableListView groupList() {
		return (XExpandableListView) main.findViewById(R.id.group_exlistview);
	}

	/** contacts tab, title button: the people on the board, then one of them by name */
	CardInfoActivity openCard(String name) {
		click(main, R.id.group_fragment_right_btn);
		CardGroupAddListActivity add = next(CardGroupAddListActivity.class);
		AbsListView list = (AbsListView) add.findViewById(R.id.group_cardgroup_addlist_lv);
		waitFor("board list", () -> rows(list).contains(name));
		String[] r = rows(list).split("\\|");
		int i = 0;
		while (!r[i].startsWith(name))
			i++;
		tapRow(list, i);
		return next(CardInfoActivity.class);
	}

	// 36
	@Test
	public void viewPeoplesCards() {
		startWithFriends("赵强");
		Map<String, String> wang = pushed("王芳");
		CardInfoActivity card = openCard("王芳");
		waitFor("stranger bar", () -> card.findViewById(R.id.card_info_bottom_layout2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, card.findViewById(R.id.card_info_bottom_layout1).getVisibility());
		assertEquals("做名片的人", ((TextView) card.findViewById(R.id.card_info_describe)).getText().toString());
		click(card, R.id.card_info_rotate_img);
		assertEquals(View.VISIBLE, card.findViewById(R.id.card_info_card_img2).getVisibility());
		click(card, R.id.card_info_bottom_layout_hello);
		Intent greet = forResult(card);
		assertEquals(GreetActivity.class.getName(), greet.getComponent().getClassName());
		assertEquals(wang.get("uid"), greet.getStringExtra("uid"));
		CardInfoActivity friend = openCard("赵强");
		waitFor("friend bar", () -> friend.findViewById(R.id.card_info_bottom_layout1).getVisibility() == View.VISIBLE);
		click(friend, R.id.card_info_bottom_layout_phone);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertTrue(dial.getDataString().endsWith(people.get("赵强").get("cellphone")));
		click(friend, R.id.card_info_bottom_layout_chat);
		assertEquals("赵强", next(InfoChatActivity.class).getIntent().getStringExtra("to_user_name"));
	}

	// 37
	@Test
	public void favorites() {
		startWithFriends();
		pushed("王芳");
		CardInfoActivity card = openCard("王芳");
		waitFor("stranger bar", () -> card.findViewById(R.id.card_info_bottom_layout2).getVisibility() == View.VISIBLE);
		click(card, R.id.card_info_bottom_layout_favorites2);
		waitForLoading("收藏成功");
		assertEquals(View.VISIBLE, card.findViewById(R.id.card_info_bottom_layout_recommon2).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.card_info_bottom_layout_favorites2).getVisibility());
		groupList().performItemClick(null, groupList().getFlatListPosition(XExpandableListView.getPackedPositionForChild(0, 2)), 0);
		CardFavoritesActivity fav = next(CardFavoritesActivity.class);
		TextView title = (TextView) fav.findViewById(R.id.common_title_text);
		waitFor("favorites", () -> "名片收藏(1)".equals(title.getText().toString()));
		AbsListView list = (AbsListView) fav.findViewById(R.id.group_collection_info_lv);
		assertTrue(rows(list), rows(list).startsWith("王芳"));
		tapRow(list, 0);
		next(CardInfoListActivity.class);
		longPressRow(list, 0);
		assertEquals("确认删除王芳该收藏名片？", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForLoading("删除成功");
		waitClosed();
		assertEquals("名片收藏", title.getText().toString());
		assertEquals(-2.0, post(U + "User/getFavorites", "id", me.get("uid"), "key", me.get("key")).get("result"));
	}

	// 38
	@Test
	public void recommendCardToFriends() {
		startWithFriends("赵强");
		Map<String, String> zhao = people.get("赵强");
		pushed("王芳");
		CardInfoActivity card = openCard("王芳");
		waitFor("stranger bar", () -> card.findViewById(R.id.card_info_bottom_layout2).getVisibility() == View.VISIBLE);
		click(card, R.id.card_info_bottom_layout_favorites2);
		waitForLoading("收藏成功");
		click(card, R.id.card_info_bottom_layout_recommon2);
		RecommendActivity rec = next(RecommendActivity.class);
		click(rec, R.id.common_title_imageBtn);
		assertEquals("请选择要推荐的好友!", ShadowToast.getTextOfLatestToast());
		AbsListView list = (AbsListView) rec.findViewById(R.id.recommend_listview);
		assertTrue(rows(list).contains("赵强"));
		tapRow(list, 0);
		click(rec, R.id.common_title_imageBtn);
		waitForLoading("推荐成功!");
		String inbox = String.valueOf(post("http://api.contacts.example/Chat/getMessage", "id", zhao.get("uid"), "key", zhao.get("key")).get("data"));
		assertTrue(inbox, inbox.contains("msgShareCard") && inbox.contains("分享了 王芳 的名片"));
	}

	// 39
	@Test
	public void reportUser() {
		startWithFriends();
		pushed("王芳");
		CardInfoActivity card = openCard("王芳");
		waitFor("stranger bar", () -> card.findViewById(R.id.card_info_bottom_layout2).getVisibility() == View.VISIBLE);
		click(card, R.id.card_info_bottom_layout_report);
		ReportActivity report = next(ReportActivity.class);
		assertEquals(View.VISIBLE, report.findViewById(R.id.main_report_select_img1).getVisibility());
		click(report, R.id.main_report_reason_layout2);
		assertEquals(View.VISIBLE, report.findViewById(R.id.main_report_select_img2).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.main_report_select_img1).getVisibility());
		click(report, R.id.common_title_imageBtn);
		waitForLoading("提交成功!");
		waitFor("report closed", report::isFinishing);
	}
	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** the tile of the named person on the exchange screen */
	static View tile(Activity a, String name) {
		for (int id : new int[] { R.id.change_card_content_layout1, R.id.change_card_content_layout2, R.id.change_card_content_layout3 }) {
			ViewGroup col = (ViewGroup) a.findViewById(id);
			for (int i = 0; i < col.getChildCount(); i++)
				if (texts(col.getChildAt(i)).equals(name))
					return col.getChildAt(i);
		}
		return null;
	}

	// 40: two phones hold the button at the same time
	@Test
	public void exchangeCards() throws Exception {
		start2();
		Map<String, String> zhou = pushed("周杰");
		click(main, R.id.main_fragment_change_layout);
		ChangeCardActivity change = next(ChangeCardActivity.class);
		click(change, R.id.common_title_imageBtn);
		assertEquals("请选择交换的名片!", ShadowToast.getTextOfLatestToast());
		// 周杰's phone: holds its button too, and hears who else holds one
		MqttClient phone = new MqttClient("tcp://127.0.0.1:" + System.getProperty("stub.mqttPort"), "zhou" + System.nanoTime(), null);
		StringBuffer heard = new StringBuffer();
		phone.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage m) {
				heard.append(new String(m.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken t) {
			}

			public void connectionLost(Throwable t) {
			}
		});
		phone.connect();
		phone.subscribe("public/touch");
		String hello = "{\"uid\":\"" + zhou.get("uid") + "\",\"name\":\"周杰\",\"version\":\"1\",\"select\":false}";
		View button = change.findViewById(R.id.change_card_long_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		long[] sent = { 0 };
		waitFor("周杰's tile", () -> {
			if (System.currentTimeMillis() - sent[0] > 300) {
				try {
					phone.publish("public/touch", hello.getBytes(), 0, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				sent[0] = System.currentTimeMillis();
			}
			return tile(change, "周杰") != null && heard.indexOf(me.get("uid")) >= 0;
		});
		touch(button, MotionEvent.ACTION_UP);
		phone.disconnect();
		phone.close();
		// 周杰 taps my tile and finishes first
		post("http://api.friendapp.example/Friend/exchangeFriend", "id", zhou.get("uid"), "key", zhou.get("key"), "fuid", me.get("uid"),
				"comment", "周杰向你打招呼了!");
		tile(change, "周杰").performClick();
		click(change, R.id.common_title_imageBtn);
		waitForLoading("交换成功!");
		// the contacts tab was never opened
		waitFor("ok mark", () -> ((ImageView) tile(change, "周杰").findViewById(R.id.change_card_item_select_img)).getBackground()
				.getConstantState() == app.getResources().getDrawable(R.drawable.change_card_ok).getConstantState());
		assertTrue(friendsOf(zhou).contains(me.get("uid")));
		assertTrue(friendsOf(me).contains(zhou.get("uid")));
	}

	@SuppressWarnings("unchecked")
	static String friendsOf(Map<String, String> u) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> f : (List<Map<String, Object>>) post("http://api.friendapp.example/Friend/getFriendList", "id", u.get("uid"),
				"key", u.get("key")).get("data"))
			sb.append(f.get("fuid")).append(',');
		return sb.toString();
	}

	// 41: friend groups; nothing in the app opens CardGroupActivity, so it is started as the app would
	@Test
	public void friendGroups() {
		startWithFriends("赵强", "孙丽");
		ActivityController<CardGroupActivity> c = Robolectric.buildActivity(CardGroupActivity.class, new Intent(app, CardGroupActivity.class)).setup();
		CardGroupActivity groups = c.get();
		AbsListView list = (AbsListView) groups.findViewById(R.id.group_cardgroup_list_lv);
		assertEquals("默认(2张)|", rows(list));
		// create 同事 with 赵强
		click(groups, R.id.common_title_imageBtn);
		CardGroupAddEditActivity create = next(CardGroupAddEditActivity.class);
		assertEquals("创建分组", ((TextView) create.findViewById(R.id.common_title_text)).getText().toString());
		type(create, R.id.group_cardgroup_name_edit, "同事");
		click(create, R.id.common_title_imageBtn);
		pickFriends(next(CardFriendSelectActivity.class), "赵强");
		c.pause().resume();
		assertEquals("默认(1张)|同事(1张)|", rows(list));
		// open it, add 孙丽, rename it
		tapRow(list, 1);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CardGroupInfoActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<CardGroupInfoActivity> ci = Robolectric.buildActivity(CardGroupInfoActivity.class, open).setup();
		CardGroupInfoActivity info = ci.get();
		AbsListView members = (AbsListView) info.findViewById(R.id.group_cardgroup_info_lv);
		assertTrue(rows(members).startsWith("赵强"));
		click(info, R.id.common_title_imageBtn);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.group_cardgroup_popup_addlayout).performClick();
		pickFriends(next(CardFriendSelectActivity.class), "孙丽");
		ci.pause().resume();
		assertEquals(2, members.getAdapter().getCount());
		click(info, R.id.common_title_imageBtn);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.group_cardgroup_popup_editlayout).performClick();
		CardGroupAddEditActivity rename = next(CardGroupAddEditActivity.class);
		type(rename, R.id.group_cardgroup_name_edit, "伙伴");
		click(rename, R.id.common_title_imageBtn);
		waitForLoading("修改成功");
		shadowOf(info).receiveResult(forResult(info), shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
		assertEquals("伙伴", ((TextView) info.findViewById(R.id.common_title_text)).getText().toString());
		assertEquals(2, members.getAdapter().getCount());
		// remove one member from it
		longPressRow(members, 1);
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForLoading("移除成功");
		assertEquals(1, members.getAdapter().getCount());
		c.pause().resume();
		assertEquals("默认(1张)|伙伴(1张)|", rows(list));
		// the whole group back to 默认
		longPressRow(list, 1);
		assertEquals("是否移除该分组成员?", dialogText(R.id.common_dialog_txt_tv));
		clickInDialog(R.id.common_dialog_sure_btn);
		waitForLoading("移除成功");
		assertEquals("默认(2张)|", rows(list));
	}

	/** ticks the named friends and confirms: "添加成功" and the picker closes */
	void pickFriends(CardFriendSelectActivity pick, String... names) {
		AbsListView friends = (AbsListView) pick.findViewById(R.id.friend_listview);
		for (String n : names) {
			String[] r = rows(friends).split("\\|");
			int i = 0;
			while (!r[i].contains(n))
				i++;
			tapRow(friends, i);
		}
		click(pick, R.id.common_title_imageBtn);
		waitForLoading("添加成功");
		waitFor("picker closed", pick::isFinishing);
	}

	// 42
	@Test
	public void businessOpportunities() {
		start2();
		for (int i = 1; i <= 12; i++)
			post("http://api.cardservice.example/debug/biz", "title", "商机" + i, "shuoming", "说明" + i, "pic1", "");
		click(main, R.id.main_fragment_business_layout);
		GetBusinssOppActivity biz = next(GetBusinssOppActivity.class);
		waitForLoading("获取成功");
		AbsListView list = (AbsListView) biz.findViewById(R.id.businss_opp_listview);
		// newest four on the banner, six in the list, then the footer
		assertEquals("商机12", ((TextView) biz.findViewById(R.id.businss_opp_title)).getText().toString());
		assertTrue(rows(list), rows(list).startsWith("商机8 说明8|商机7 说明7|商机6 说明6|商机5 说明5|商机4 说明4|商机3 说明3|点击加载更多|"));
		click(biz, R.id.main_fragment_search_footer_layout);
		waitFor("page 2", () -> rows(list).contains("商机1 说明1"));
		assertTrue(rows(list), rows(list).startsWith("商机8 说明8|商机7 说明7|商机6 说明6|商机5 说明5|商机4 说明4|商机3 说明3|商机2 说明2|商机1 说明1|"));
		tapRow(list, 0);
		BusinessDetailActivity detail = next(BusinessDetailActivity.class);
		assertEquals("商机8", ((TextView) detail.findViewById(R.id.common_title_text)).getText().toString());
		String url = shadowOf((WebView) detail.findViewById(R.id.businss_opp_detail_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://public.namecard.example/Sundry/commerce/id/"));
		click(detail, R.id.common_title_imageBtn);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(url + " 商机8", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}

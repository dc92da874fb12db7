package net.miralio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.login.RegisterActivity;
import net.miralio.view.login.SelectZoneActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.more.AboutActivity;
import net.miralio.view.more.AccountActivity;
import net.miralio.view.more.BindAccountActivity;
import net.miralio.view.more.BindCheckActivity;
import net.miralio.view.more.BlackListActivity;
import net.miralio.view.more.FeedBackActivity;
import net.miralio.view.more.SettingActivity;
import net.miralio.view.more.SettingSafeActivity;
import net.miralio.view.more.UpdateKqNoActivity;
import net.miralio.view.more.UserInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-26: settings, privacy, blacklist, cache, updates, feedback, account binding, profile. */
public class SettingsJobsTest extends JobTest {

	private static final String API = "http://api3.namecard.example/";
	private static final String PW = "secret1";
	private String phone;
	private MainActivity main;

	/** A new account, logged in from the launcher. */
	private MainActivity loginNew() {
		phone = newPhone();
		register(phone, "设置甲", PW);
		return main = login(phone, PW);
	}

	/** Taps a row of the left drawer; the screen it opens. */
	private <T extends Activity> T drawer(int row, Class<T> cls) {
		ListView list = main.findViewById(R.id.main_left_listview);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return next(cls);
	}

	private SettingActivity settings() {
		return drawer(2, SettingActivity.class);
	}

	private SettingSafeActivity safe() {
		click(settings(), R.id.setting_safe_layout);
		return next(SettingSafeActivity.class);
	}

	private AccountActivity account() {
		click(drawer(0, UserInfoActivity.class), R.id.user_info_myaccount_layout);
		return next(AccountActivity.class);
	}

	/** The shown dialog holding view id. */
	private static Dialog dialogWith(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		return null;
	}

	private boolean on(Activity a, int id) {
		return a.findViewById(id).getBackground().getConstantState() == a.getResources().getDrawable(R.drawable.setting_on_icon)
				.getConstantState();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	// 16
	@Test
	public void preferencesPersistAndSwitchOffSound() {
		loginNew();
		SettingActivity s = settings();
		assertTrue(on(s, R.id.more_setting_new_msg));
		click(s, R.id.more_setting_new_msg);
		click(s, R.id.more_setting_msg_voice);
		click(s, R.id.more_setting_auto_send);
		assertFalse(on(s, R.id.more_setting_new_msg));
		s.finish();

		SettingActivity again = settings();
		assertFalse(on(again, R.id.more_setting_new_msg));
		assertTrue(on(again, R.id.more_setting_card_voice));
		assertFalse(on(again, R.id.more_setting_msg_voice));
		assertTrue(on(again, R.id.more_setting_auto_play));
		assertFalse(on(again, R.id.more_setting_auto_send));
		assertFalse(MessageManager.instance(app).getAutoMvoice());
		assertFalse(MessageManager.instance(app).getAutoNotifacation());

		// leaving the app: no "running in the background" notice now
		pause(main);
		sleep(800);
		advance(100);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	// 17
	@Test
	public void clearCache() throws Exception {
		loginNew();
		File cached = new File(FileUtil.getRootDirPath() + "down/old.apk");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		click(settings(), R.id.setting_clear_layout);
		assertEquals("确定清除缓存?", dialogText(R.id.register_dialog_phone_no));
		clickInDialog(R.id.register_dialog_sure);
		waitForLoading("清除成功!");
		assertFalse(cached.exists());
	}

	@Test
	public void clearCacheWithoutSdCard() {
		loginNew();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(settings(), R.id.setting_clear_layout);
		assertEquals("无SD卡，不能进行此操作!", ShadowToast.getTextOfLatestToast());
	}

	// 18
	@Test
	public void privacySwitchesSavedOnLeaving() {
		loginNew();
		SettingSafeActivity s = safe();
		int[] ids = { R.id.more_safe_agree, R.id.more_safe_add, R.id.more_safe_is_visible, R.id.more_safe_is_look,
				R.id.more_safe_is_search, R.id.more_safe_update_wran };
		boolean[] before = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			before[i] = on(s, ids[i]);
			click(s, ids[i]);
		}
		String look = app.userinfo.getIscanbelook();
		click(s, R.id.common_layout_backBtn);
		waitFor("settings saved", () -> !look.equals(app.userinfo.getIscanbelook()));
		assertEquals("1", app.userinfo.getIsautoaccept());

		SettingSafeActivity again = safe();
		for (int i = 0; i < ids.length; i++)
			assertEquals(!before[i], on(again, ids[i]));
	}

	// 19
	@Test
	public void unblockContact() {
		String bPhone = newPhone();
		Map<String, String> b = register(bPhone, "黑名单乙", PW);
		phone = newPhone();
		Map<String, String> a = register(phone, "设置甲", PW);
		post(API + "Friend/addFriend", "id", a.get("uid"), "key", b.get("key"), "fuid", a.get("uid"), "comment", "你好");
		post(API + "Friend/acceptFriend", "id", b.get("uid"), "key", a.get("key"), "fuid", b.get("uid"));
		post(API + "Friend/changeFriendStatus", "id", a.get("uid"), "key", a.get("key"), "fuids", b.get("uid"), "field",
				"isreject", "value", "1");
		main = login(phone, PW);

		click(safe(), R.id.setting_safe_black_layout);
		BlackListActivity black = next(BlackListActivity.class);
		ListView list = black.findViewById(R.id.black_list_listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("黑名单乙", text(row.findViewById(R.id.recommend_listitem_name)));
		list.performItemClick(row, 0, 0);
		click(black, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		waitFor("list reloads", () -> list.getAdapter().getCount() == 0);
	}

	// 20
	@Test
	public void wipeLocalData() {
		loginNew();
		click(safe(), R.id.more_safe_clear_layout);
		clickInDialog(R.id.register_dialog_sure);
		waitForLoading("清除成功!");
		waitForNext(LoginNewActivity.class);
		assertEquals("", app.sp.getString("login_name", null));
	}

	// 21
	@Test
	public void checkForUpdates() {
		loginNew();
		click(settings(), R.id.setting_about_layout);
		AboutActivity about = next(AboutActivity.class);
		click(about, R.id.about_update_version_btn);
		waitForToast("当前已是最新版本!");

		String uid = app.userinfo.getUid();
		post(API + "debug/version", "version", "9.0.0", "updatelog", "修复问题", "url",
				"http://file.miralio.net/user_code_" + uid + ".png");
		try {
			click(about, R.id.about_update_version_btn);
			waitFor("update dialog", () -> dialogWith(R.id.version_dialog_code_txt) != null);
			Dialog d = dialogWith(R.id.version_dialog_code_txt);
			assertEquals("9.0.0", text(d.findViewById(R.id.version_dialog_code_txt)));
			d.findViewById(R.id.version_dialog_update_btn).performClick();
			waitFor("download", () -> text(d.findViewById(R.id.version_dialog_load_btn)).contains("100%"));
		} finally {
			post(API + "debug/version", "version", "1.0.0", "url", "http://file.miralio.net/miralio.apk");
		}
	}

	// 22
	@Test
	public void startupUpdatePrompt() {
		post(API + "debug/version", "version", "9.0.0", "updatelog", "新版本");
		try {
			loginNew();
			waitFor("update dialog", () -> dialogWith(R.id.version_dialog_cancel_btn) != null);
			Dialog d = dialogWith(R.id.version_dialog_cancel_btn);
			assertTrue(d.isShowing());
			d.findViewById(R.id.version_dialog_cancel_btn).performClick();
			assertFalse(d.isShowing());
			// each drawer row its own icon; the new-version mark on 设置
			ListView left = main.findViewById(R.id.main_left_listview);
			int[] icons = { R.drawable.user_info_account_icon, R.drawable.main_left_near_shake_icon, R.drawable.main_left_near_setting_icon };
			for (int row = 0; row < 3; row++)
				assertEquals(app.getResources().getDrawable(icons[row]).getConstantState(),
						left.getAdapter().getView(row, null, left).findViewById(R.id.main_left_listitem_img).getBackground().getConstantState());
			assertEquals(View.VISIBLE, left.getAdapter().getView(2, null, left).findViewById(R.id.main_left_listitem_warn_txt).getVisibility());
		} finally {
			post(API + "debug/version", "version", "1.0.0", "url", "http://file.miralio.net/miralio.apk");
		}
	}

	// 23
	@Test
	public void sendFeedback() {
		loginNew();
		click(settings(), R.id.setting_about_layout);
		click(next(AboutActivity.class), R.id.about_feed_back_btn);
		FeedBackActivity fb = next(FeedBackActivity.class);
		click(fb, R.id.common_title_imageBtn);
		assertEquals("吐槽内容不能为空", text(fb, R.id.feed_back_warn_txt));
		type(fb, R.id.feed_back_content_edit, "希望支持夜间模式");
		String key = app.userinfo.getKey();
		app.userinfo.setKey("expired");
		click(fb, R.id.common_title_imageBtn);
		waitForLoading("发送失败!");
		waitFor("dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
		app.userinfo.setKey(key);
		click(fb, R.id.common_title_imageBtn);
		waitForLoading("发送成功!");
		waitFor("feedback closes", fb::isFinishing);
	}

	// 24
	@Test
	public void bindNewPhone() {
		loginNew();
		AccountActivity acc = account();
		assertEquals(phone, text(acc, R.id.account_phone_tag_txt));
		click(acc, R.id.account_phone_layout);
		BindAccountActivity bind = next(BindAccountActivity.class);
		String other = newPhone();
		type(bind, R.id.bind_account_content_edit, other);
		type(bind, R.id.bind_account_pw_edit, PW);
		click(bind, R.id.bind_account_bind_btn);
		BindCheckActivity check = waitForNext(BindCheckActivity.class);
		assertEquals(other, text(check, R.id.bind_check_content_txt));
		type(check, R.id.bind_check_content_edit, "000000".equals(code(other)) ? "111111" : "000000");
		click(check, R.id.bind_check_sure_btn);
		waitForLoading("绑定失败!");
		waitFor("dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
		type(check, R.id.bind_check_content_edit, code(other));
		click(check, R.id.bind_check_sure_btn);
		waitForLoading("绑定成功!");
		waitFor("bind screens close", () -> check.isFinishing() && bind.isFinishing());
		assertEquals(other, text(acc, R.id.account_phone_tag_txt));
	}

	@Test
	public void bindChecksInput() {
		loginNew();
		AccountActivity acc = account();
		click(acc, R.id.account_email_layout);
		BindAccountActivity bind = next(BindAccountActivity.class);
		type(bind, R.id.bind_account_content_edit, "not-a-mail");
		click(bind, R.id.bind_account_bind_btn);
		assertEquals("请输入正确的邮箱地址", text(bind, R.id.bind_account_warn_txt1));
		type(bind, R.id.bind_account_content_edit, "jia@mail.example.com");
		type(bind, R.id.bind_account_pw_edit, "wrong12");
		click(bind, R.id.bind_account_bind_btn);
		waitForToast("密码错误");
	}

	// 25
	@Test
	public void switchAccountAndRegisterAnother() {
		String bPhone = newPhone();
		Map<String, String> b = register(bPhone, "另一个号", PW);
		loginNew();
		AccountActivity acc = account();
		click(acc, R.id.account_add_btn);
		clickInDialog(R.id.account_dialog_register);
		next(RegisterActivity.class);
		click(acc, R.id.account_add_btn);
		clickInDialog(R.id.account_dialog_change);
		LoginNewActivity login = next(LoginNewActivity.class);
		type(login, R.id.login_new_account_edit, bPhone);
		type(login, R.id.login_new_pw_edit, PW);
		click(login, R.id.login_new_login_btn);
		waitFor("second account", () -> login.isFinishing() && "另一个号".equals(text(main, R.id.main_left_name_txt)));
		assertFriendTextShows(b);
	}

	// 26
	@Test
	public void changeAccountNumberAndPickZone() {
		loginNew();
		AccountActivity acc = account();
		click(acc, R.id.account_kq_layout);
		UpdateKqNoActivity kq = next(UpdateKqNoActivity.class);
		click(kq, R.id.common_title_imageBtn);
		assertEquals("圈乎号不能为空", text(kq, R.id.update_kqno_warn_txt));
		String no = "kq" + phone;
		type(kq, R.id.update_kqno_no_edit, no);
		click(kq, R.id.common_title_imageBtn);
		waitForLoading("修改成功!");
		waitFor("number saved", kq::isFinishing);
		shadowOf(acc).receiveResult(new Intent(acc, UpdateKqNoActivity.class), Activity.RESULT_OK,
				shadowOf(kq).getResultIntent());
		assertEquals(no, text(acc, R.id.account_account_tag_txt));

		click(acc, R.id.account_add_btn);
		clickInDialog(R.id.account_dialog_register);
		RegisterActivity reg = next(RegisterActivity.class);
		click(reg, R.id.register_zone_layout);
		SelectZoneActivity zone = next(SelectZoneActivity.class);
		ListView list = zone.findViewById(R.id.select_zone_listview);
		int row = 0;
		while (!"日本".equals(((net.miralio.model.other.SortModel) list.getAdapter().getItem(row)).getName()))
			row++;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		assertTrue(zone.isFinishing());
		shadowOf(reg).receiveResult(new Intent(reg, SelectZoneActivity.class), Activity.RESULT_OK, shadowOf(zone).getResultIntent());
		assertEquals("+81日本", text(reg, R.id.register_zone_txt));
	}
}

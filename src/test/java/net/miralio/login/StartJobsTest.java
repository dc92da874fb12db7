package net.miralio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.view.diyview.RejectDialog;
import net.miralio.view.login.FirstActivity;
import net.miralio.view.login.GuideActivity;
import net.miralio.view.login.HelpActivity;
import net.miralio.view.login.IdentifyActivity;
import net.miralio.view.login.InputInfoActivity;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.login.LoginOldActivity;
import net.miralio.view.login.PwEmailActivity;
import net.miralio.view.login.PwPhoneActivity;
import net.miralio.view.login.PwUpdateActivity;
import net.miralio.view.login.RegisterActivity;
import net.miralio.view.login.WelcomeActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.more.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-15: first-run guide, register, log in, reset the password, quit and log out. */
public class StartJobsTest extends JobTest {

	private static final String API = "http://api3.namecard.example/";

	// ---- helpers ----

	/** Launch on a new phone: the guide, its last page's "next", FirstActivity. */
	private FirstActivity first() {
		launch();
		GuideActivity guide = next(GuideActivity.class);
		((ViewPager) guide.findViewById(R.id.guide_paper)).setCurrentItem(4);
		advance(500);
		click(guide, R.id.guide_middle_next_img);
		return next(FirstActivity.class);
	}

	/** After log-in or registration: the main screen with its 4 tabs and my name in the drawer. */
	private void assertMainUi(String name) {
		MainActivity main = MainActivity.self;
		waitFor("main UI", () -> MainActivity.mApp_init && main.pager.getAdapter() != null);
		assertEquals(4, main.pager.getAdapter().getCount());
		assertEquals("名片", text(main, R.id.main_middle_bottom_txt1));
		assertEquals("信息", text(main, R.id.main_middle_bottom_txt2));
		assertEquals("名片录", text(main, R.id.main_middle_bottom_txt3));
		assertEquals("搜索", text(main, R.id.main_middle_bottom_txt4));
		assertNotNull(main.findViewById(R.id.main_fragment_change_layout));
		assertEquals(name, text(main, R.id.main_left_name_txt));
	}

	private RegisterActivity typePhone(FirstActivity first, String phone) {
		click(first, R.id.first_register_btn);
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.register_phone_edit, phone);
		click(reg, R.id.register_send_btn);
		return reg;
	}

	/** Register: phone and its confirm dialog, "发送成功", IdentifyActivity. */
	private IdentifyActivity sendCode(FirstActivity first, String phone) {
		typePhone(first, phone);
		assertEquals(phone, dialogText(R.id.register_dialog_phone_no));
		clickInDialog(R.id.register_dialog_sure);
		waitForLoading("发送成功");
		IdentifyActivity id = waitForNext(IdentifyActivity.class);
		assertEquals(phone, text(id, R.id.identity_no_txt));
		return id;
	}

	private InputInfoActivity verify(IdentifyActivity id, String phone) {
		type(id, R.id.identify_code_edit, code(phone));
		click(id, R.id.identify_send_btn);
		waitForLoading("验证成功!");
		return waitForNext(InputInfoActivity.class);
	}

	/** Launch on a phone past its guide: Welcome, its animation, then the screen it routes to. */
	private <T extends Activity> T welcome(Class<T> cls) {
		app.sp.edit().putBoolean("is_first_user", false).commit();
		launch();
		next(WelcomeActivity.class);
		advance(2000);
		return cls == null ? null : next(cls);
	}

	private LoginNewActivity welcomeToLoginNew() {
		return welcome(LoginNewActivity.class);
	}

	/** A user logged in once, then logged out (login_name cleared): the launcher shows LoginOldActivity. */
	private LoginOldActivity returning(String phone, String pw) {
		login(phone, pw);
		app.sp.edit().putString("login_name", "").commit();
		app.is_login = false;
		MainActivity.mApp_init = false;
		return welcome(LoginOldActivity.class);
	}

	// ---- jobs ----

	/** Job 1: first launch shows the 5-page guide; "next" on the last page opens FirstActivity; relaunch goes to Welcome. */
	@Test
	public void job01_firstRunGuide() {
		launch();
		GuideActivity guide = next(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_paper);
		assertEquals(5, pager.getAdapter().getCount());
		for (int i = 1; i < 5; i++) {
			pager.setCurrentItem(i);
			advance(500);
		}
		View last = pager.getAdapter() instanceof android.support.v4.app.FragmentPagerAdapter
				? ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(4).getView() : null;
		ImageView nextImg = (ImageView) last.findViewById(R.id.guide_middle_next_img);
		assertEquals(View.VISIBLE, nextImg.getVisibility());
		nextImg.performClick();
		FirstActivity first = next(FirstActivity.class);
		assertTrue(guide.isFinishing());
		assertEquals("登录", text(first, R.id.first_login_btn));
		assertEquals("注册", text(first, R.id.first_register_btn));
		launch();
		next(WelcomeActivity.class);
	}

	/** Job 2: register by phone, verify the code, name and password: the main UI with 4 tabs. */
	@Test
	public void job02_registerByPhone() {
		String phone = newPhone();
		IdentifyActivity id = sendCode(first(), phone);
		InputInfoActivity info = verify(id, phone);
		type(info, R.id.input_info_account_edit, "张三");
		type(info, R.id.input_info_pw_edit, "secret1");
		click(info, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		waitFor("registration screens closed", info::isFinishing);
		assertEquals(phone, app.userinfo.getCellphone());
		assertMainUi("张三");
		MainActivity main = MainActivity.self;
		int[] tabs = { R.id.main_middle_bottom_layout2, R.id.main_middle_bottom_layout3, R.id.main_middle_bottom_layout4 };
		int[] shown = { R.id.info_fragment_title_text, R.id.group_exlistview, R.id.search_fragment_search_edit };
		for (int i = 0; i < 3; i++) {
			click(main, tabs[i]);
			advance(500);
			assertEquals(i + 1, main.pager.getCurrentItem());
			assertTrue(main.findViewById(tabs[i]).isSelected());
			assertNotNull(main.findViewById(shown[i]));
		}
	}

	/** Job 3: registration input errors show inline warnings and go nowhere. */
	@Test
	public void job03_registrationErrors() {
		String used = newPhone();
		register(used, "李四", "secret1");
		FirstActivity first = first();
		RegisterActivity reg = typePhone(first, "");
		assertEquals("手机号码不能为空", text(reg, R.id.register_warn_txt));
		type(reg, R.id.register_phone_edit, "12345");
		click(reg, R.id.register_send_btn);
		assertEquals("手机号码格式不对", text(reg, R.id.register_warn_txt));
		click(reg, R.id.register_is_protocol_img);
		assertFalse(reg.findViewById(R.id.register_send_btn).isEnabled());
		click(reg, R.id.register_is_protocol_txt);
		assertTrue(reg.findViewById(R.id.register_send_btn).isEnabled());
		type(reg, R.id.register_phone_edit, used);
		click(reg, R.id.register_send_btn);
		clickInDialog(R.id.register_dialog_sure);
		waitForLoading("号码已被使用");
		advance(100);
		assertNull(shadowOf(app).peekNextStartedActivity());

		String phone = newPhone();
		type(reg, R.id.register_phone_edit, phone);
		click(reg, R.id.register_send_btn);
		clickInDialog(R.id.register_dialog_sure);
		waitForLoading("发送成功");
		IdentifyActivity id = waitForNext(IdentifyActivity.class);
		click(id, R.id.identify_send_btn);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(id, R.id.identify_code_edit, "000000".equals(code(phone)) ? "111111" : "000000");
		click(id, R.id.identify_send_btn);
		waitForLoading("验证失败!");
		assertNull(shadowOf(app).peekNextStartedActivity());

		InputInfoActivity info = verify(id, phone);
		click(info, R.id.common_title_imageBtn);
		assertEquals("姓名不能为空", text(info, R.id.input_info_warn_txt));
		type(info, R.id.input_info_account_edit, "王五");
		click(info, R.id.common_title_imageBtn);
		assertEquals("密码不能为空", text(info, R.id.input_info_warn_txt));
		type(info, R.id.input_info_pw_edit, "12345");
		click(info, R.id.common_title_imageBtn);
		assertEquals("密码不能少于6位", text(info, R.id.input_info_warn_txt));
		assertFalse(info.isFinishing());
	}

	/** Job 4: avatar while registering: camera, crop, round preview, uploaded with the account. */
	@Test
	public void job04_avatarWhileRegistering() throws Exception {
		String phone = newPhone();
		InputInfoActivity info = verify(sendCode(first(), phone), phone);
		click(info, R.id.input_info_head_img);
		clickInDialog(R.id.input_info_dialog_ptack);
		Intent cam = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		shadowOf(info).receiveResult(cam, Activity.RESULT_OK, null);
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ImageView head = (ImageView) info.findViewById(R.id.input_info_head_img);
		assertEquals(photo, ((BitmapDrawable) head.getDrawable()).getBitmap());

		type(info, R.id.input_info_account_edit, "赵六");
		type(info, R.id.input_info_pw_edit, "secret1");
		click(info, R.id.common_title_imageBtn);
		waitForLoading("保存成功!");
		String uid = app.userinfo.getUid();
		HttpURLConnection c = (HttpURLConnection) new URL("http://files.example/user/" + uid + "/m_user_" + uid + ".jpg").openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	/** Job 5: after the countdown the code is sent again ("重发成功!") and the countdown restarts. */
	@Test
	public void job05_resendCode() throws Exception {
		IdentifyActivity id = sendCode(first(), newPhone());
		TextView resend = (TextView) id.findViewById(R.id.identity_resend_btn);
		assertFalse(resend.isEnabled());
		java.lang.reflect.Field time = IdentifyActivity.class.getDeclaredField("int_time");
		time.setAccessible(true);
		time.setInt(id, 1); // the 180 s countdown, run on to its end
		waitFor("resend enabled", resend::isEnabled);
		assertEquals("重新发送", resend.getText().toString());
		resend.performClick();
		waitForLoading("重发成功!");
		waitFor("countdown restarted", () -> !resend.isEnabled() && resend.getText().toString().endsWith("秒后重新发送"));
	}

	/** Job 6: help, service agreement and privacy pages open from RegisterActivity in HelpActivity's WebView. */
	@Test
	public void job06_helpPages() {
		FirstActivity first = first();
		click(first, R.id.first_register_btn);
		RegisterActivity reg = next(RegisterActivity.class);
		int[] ids = { R.id.common_title_imageBtn, R.id.register_protocol_txt, R.id.register_policy_txt };
		String[] titles = { "帮助", "服务协议", "隐私政策" };
		String[] pages = { "help", "service", "privacy" };
		for (int i = 0; i < 3; i++) {
			click(reg, ids[i]);
			HelpActivity help = next(HelpActivity.class);
			assertEquals(titles[i], text(help, R.id.common_title_text));
			WebView web = (WebView) help.findViewById(R.id.help_webView);
			assertEquals("http://www.site.example/pages/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
		}
	}

	/** Job 7: log in from FirstActivity; a wrong password and an empty field go nowhere. */
	@Test
	public void job07_loginNewUser() {
		String phone = newPhone();
		register(phone, "孙七", "secret1");
		FirstActivity first = first();
		click(first, R.id.first_login_btn);
		LoginNewActivity login = next(LoginNewActivity.class);
		type(login, R.id.login_new_account_edit, phone);
		click(login, R.id.login_new_login_btn);
		assertNull(ShadowDialog.getLatestDialog());
		type(login, R.id.login_new_pw_edit, "wrong99");
		httpDown(() -> { // account and password go over https alone
			click(login, R.id.login_new_login_btn);
			waitForLoading("用户名或者密码错误，请重试!");
		});
		waitFor("login button back", () -> login.findViewById(R.id.login_new_login_btn).isEnabled());
		type(login, R.id.login_new_pw_edit, "secret1");
		click(login, R.id.login_new_login_btn);
		waitForLoading("登录成功!");
		waitFor("login screens closed", () -> login.isFinishing() && first.isFinishing());
		assertMainUi("孙七");
	}

	/** Job 8: with no network, a phone used before logs in against kqcard.db. */
	@Test
	public void job08_offlineLogin() {
		String phone = newPhone();
		register(phone, "周八", "secret1");
		LoginOldActivity old = returning(phone, "secret1");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(old, R.id.login_old_change_user);
		LoginNewActivity login = next(LoginNewActivity.class);
		type(login, R.id.login_new_account_edit, phone);
		type(login, R.id.login_new_pw_edit, "wrong99");
		click(login, R.id.login_new_login_btn);
		waitForLoading("用户名或者密码错误，请重试!");
		type(login, R.id.login_new_pw_edit, "secret1");
		click(login, R.id.login_new_login_btn);
		waitForLoading("登录成功!");
		waitFor("login screens closed", () -> login.isFinishing() && old.isFinishing());
		assertMainUi("周八");
	}

	/** Job 9: returning user: password only; its checks; "change user" and the register link. */
	@Test
	public void job09_returningUser() {
		String phone = newPhone();
		Map<String, String> u = register(phone, "吴九", "secret1");
		LoginOldActivity old = returning(phone, "secret1");
		assertEquals(phone, text(old, R.id.login_old_account_txt));
		click(old, R.id.login_old_login_btn);
		assertEquals("密码不能为空", text(old, R.id.login_old_warn_txt));
		type(old, R.id.login_old_pw_edit, "123");
		click(old, R.id.login_old_login_btn);
		assertEquals("密码长度不能低于6位", text(old, R.id.login_old_warn_txt));
		click(old, R.id.login_old_change_user);
		assertEquals("old", next(LoginNewActivity.class).getIntent().getStringExtra("type"));
		click(old, R.id.login_old_register_txt);
		next(RegisterActivity.class);
		type(old, R.id.login_old_pw_edit, "secret1");
		click(old, R.id.login_old_login_btn);
		waitForLoading("登录成功");
		waitFor("LoginOld closed", old::isFinishing);
		assertMainUi("吴九");
		// log out and in again on the built main UI: live messages still arrive
		((ListView) MainActivity.self.findViewById(R.id.main_left_listview)).performItemClick(null, 2, 2);
		click(next(SettingActivity.class), R.id.setting_quit_btn);
		LoginOldActivity again = next(LoginOldActivity.class);
		type(again, R.id.login_old_pw_edit, "secret1");
		click(again, R.id.login_old_login_btn);
		waitFor("LoginOld closed", again::isFinishing);
		assertFriendTextShows(u);
	}

	/** Job 10: relaunch with a stored login_name goes from Welcome straight to the main UI and logs in behind. */
	@Test
	public void job10_autoLogin() {
		String phone = newPhone();
		register(phone, "郑十", "secret1");
		login(phone, "secret1");
		app.is_login = false;
		MainActivity.mApp_init = false;
		welcome(null);
		assertMainUi("郑十");
		assertNull(shadowOf(app).peekNextStartedActivity());
		waitFor("background Index/login", () -> app.is_login);
	}

	/** Job 11: forgot password by phone: code, new password "修改成功!", and the new password works. */
	@Test
	public void job11_forgotPasswordByPhone() {
		String phone = newPhone();
		register(phone, "钱一", "secret1");
		LoginNewActivity login = welcomeToLoginNew();
		click(login, R.id.login_new_forget_pw_txt);
		PwPhoneActivity pw = next(PwPhoneActivity.class);
		click(pw, R.id.pw_phone_next_btn);
		assertEquals("手机号码不能为空", text(pw, R.id.pw_phone_warn_txt));
		type(pw, R.id.pw_phone_phone_edit, phone);
		click(pw, R.id.pw_phone_next_btn);
		waitForLoading("发送成功!");
		IdentifyActivity id = waitForNext(IdentifyActivity.class);
		assertEquals("1", id.getIntent().getStringExtra("type"));
		type(id, R.id.identify_code_edit, code(phone));
		click(id, R.id.identify_send_btn);
		waitForLoading("验证成功!");
		PwUpdateActivity up = waitForNext(PwUpdateActivity.class);
		type(up, R.id.pw_update_new_edit, "newpass1");
		type(up, R.id.pw_update_rnew_edit, "newpass2");
		click(up, R.id.common_title_imageBtn);
		assertEquals("新密码与重复密码不一致", text(up, R.id.pw_update_warn_txt));
		type(up, R.id.pw_update_rnew_edit, "newpass1");
		click(up, R.id.common_title_imageBtn);
		waitForLoading("修改成功!");
		waitFor("PwUpdate closed", up::isFinishing);
		type(login, R.id.login_new_account_edit, phone);
		type(login, R.id.login_new_pw_edit, "newpass1");
		click(login, R.id.login_new_login_btn);
		waitForLoading("登录成功!");
		assertMainUi("钱一");
	}

	/** Job 12: forgot password by e-mail: send the code, verify it, set the new password. */
	@Test
	public void job12_forgotPasswordByEmail() {
		String phone = newPhone(), email = "u" + phone + "@mail.example";
		Map<String, String> u = register(phone, "李二", "secret1");
		post(API + "User/bindAccount", "id", phone, "key", u.get("key"), "account", email, "password", "secret1");
		post(API + "User/checkBindCode", "id", phone, "key", u.get("key"), "account", email, "code", code(email));
		LoginNewActivity login = welcomeToLoginNew();
		click(login, R.id.login_new_forget_pw_txt);
		click(next(PwPhoneActivity.class), R.id.pw_phone_email_txt);
		PwEmailActivity pe = next(PwEmailActivity.class);
		click(pe, R.id.common_title_imageBtn);
		assertEquals("请先发送验证码", text(pe, R.id.pw_email_warn_txt2));
		type(pe, R.id.pw_email_address_edit, "not-an-email");
		click(pe, R.id.pw_email_send_btn);
		assertEquals("邮箱地址格式不正确", text(pe, R.id.pw_email_warn_txt));
		type(pe, R.id.pw_email_address_edit, email);
		click(pe, R.id.pw_email_send_btn);
		waitForLoading("发送成功!");
		waitFor("e-mail field locked", () -> !pe.findViewById(R.id.pw_email_address_edit).isEnabled());
		type(pe, R.id.pw_email_code_edit, code(email));
		click(pe, R.id.common_title_imageBtn);
		waitForLoading("验证成功!");
		PwUpdateActivity up = waitForNext(PwUpdateActivity.class);
		assertEquals("email", up.getIntent().getStringExtra("type"));
		type(up, R.id.pw_update_new_edit, "mailpass1");
		type(up, R.id.pw_update_rnew_edit, "mailpass1");
		click(up, R.id.common_title_imageBtn);
		waitForLoading("修改成功!");
		assertEquals(1.0, post(API + "Index/login", "account", email, "password", "mailpass1", "deviceNo", "123456789").get("result"));
	}

	/** Job 13: back on FirstActivity and LoginOldActivity asks "确定退出软件?" (its OK calls System.exit, not pressed here). */
	@Test
	public void job13_quitDialog() {
		FirstActivity first = first();
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出软件?", dialogText(R.id.register_dialog_phone_no));
		assertEquals("提示", dialogText(R.id.register_dialog_title));
		Dialog d = ShadowDialog.getLatestDialog();
		clickInDialog(R.id.register_dialog_cancel);
		assertFalse(d.isShowing());
		assertFalse(first.isFinishing());

		String phone = newPhone();
		register(phone, "陈三", "secret1");
		LoginOldActivity old = returning(phone, "secret1");
		old.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出软件?", dialogText(R.id.register_dialog_phone_no));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Job 14: a login on another device kicks this one off: RejectDialog, then LoginOldActivity. */
	@Test
	public void job14_kickedOff() {
		String phone = newPhone();
		register(phone, "林四", "secret1");
		login(phone, "secret1");
		long end = System.currentTimeMillis() + 30000;
		for (int i = 0; shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end; i++) {
			post(API + "Index/login", "account", phone, "password", "secret1", "deviceNo", "pad-" + i, "client_type", "iPad");
			long wait = System.currentTimeMillis() + 3000;
			while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < wait) {
				waitFor("a moment", () -> true);
				sleep(50);
			}
		}
		RejectDialog reject = waitForNext(RejectDialog.class);
		assertEquals("该账号已经在另外一台iPad设备上登录，请重新登录", text(reject, R.id.reject_dialog_txt));
		assertEquals("", app.sp.getString("login_name", "x"));
		click(reject, R.id.reject_dialog_btn);
		next(LoginOldActivity.class);
		assertTrue(reject.isFinishing());
	}

	/** Job 15: log out from the left drawer's settings: LoginOldActivity, login_name cleared. */
	@Test
	public void job15_logout() {
		String phone = newPhone();
		register(phone, "黄五", "secret1");
		MainActivity main = login(phone, "secret1");
		ListView left = (ListView) main.findViewById(R.id.main_left_listview);
		assertEquals("设置", left.getAdapter().getItem(2));
		left.performItemClick(null, 2, 2);
		SettingActivity setting = next(SettingActivity.class);
		click(setting, R.id.setting_quit_btn);
		next(LoginOldActivity.class);
		assertEquals("", app.sp.getString("login_name", "x"));
		assertTrue(setting.isFinishing());
	}
}

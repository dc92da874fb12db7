package net.miralio.search;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.login.WelcomeActivity;
import net.miralio.view.main.MainActivity;

import org.robolectric.shadows.ShadowDialog;

/** What the search area's job tests share. */
abstract class AreaTest extends JobTest {

	/**
	 * JobTest.login as of now skips Welcome: the launcher starts WelcomeActivity, whose animation opens LoginNew;
	 * and the user an earlier test logged in (and MainActivity's static "initialised" flag) is still remembered.
	 */
	@Override
	protected MainActivity login(String account, String password) {
		app.sp.edit().putBoolean("is_first_user", false).commit();
		app.userinfo = null;
		MainActivity.mApp_init = false;
		MainActivity main = launch();
		next(WelcomeActivity.class);
		advance(5000);
		Activity login = next(LoginNewActivity.class);
		type(login, R.id.login_new_account_edit, account);
		type(login, R.id.login_new_pw_edit, password);
		click(login, R.id.login_new_login_btn);
		waitFor("login", () -> app.userinfo != null && app.is_login && login.isFinishing());
		return main;
	}

	/** A new user, logged in from the launcher. */
	protected MainActivity signIn(String name) {
		String phone = newPhone();
		register(phone, name, "123456");
		return login(phone, "123456");
	}

	/** The text of the last LoadingDialog ("正在…", then "…成功"/"…失败"). */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.common_loading_msg);
		return t == null ? "" : t.getText().toString();
	}
}
